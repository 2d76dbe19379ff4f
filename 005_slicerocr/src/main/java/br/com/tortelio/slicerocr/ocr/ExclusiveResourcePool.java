/*
 * Lends a fixed set of closeable items, one caller at a time. withResource takes an idle item from
 * a blocking queue, waits while all items are lent out, runs the operation and then puts the item
 * back. Every created item is also kept in a list, so close releases even the ones on loan.
 */
package br.com.tortelio.slicerocr.ocr;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.Supplier;

/** Pool de posse exclusiva: cada item nunca e compartilhado entre requisicoes simultaneas. */
final class ExclusiveResourcePool<T extends AutoCloseable> implements AutoCloseable {

	private final ArrayBlockingQueue<T> available;
	private final List<T> resources;
	private boolean closed;

	/**
	 * Creates all items eagerly; if the factory throws, the items already made are closed and the
	 * error is rethrown.
	 */
	ExclusiveResourcePool(int size, Supplier<T> factory) {
		this.available = new ArrayBlockingQueue<>(size);
		this.resources = new ArrayList<>(size);
		try {
			for (int i = 0; i < size; i++) {
				T resource = factory.get();
				resources.add(resource);
				available.add(resource);
			}
		} catch (RuntimeException e) {
			try {
				close();
			} catch (RuntimeException closeFailure) {
				e.addSuppressed(closeFailure);
			}
			throw e;
		}
	}

	<R, E extends Exception> R withResource(ThrowingFunction<T, R, E> operation)
		throws E, InterruptedException {
		synchronized (this) {
			if (closed) throw new IllegalStateException("Pool de predictors fechado.");
		}
		// Taken outside the monitor, so a waiting caller does not block returns from other threads
		// or close.
		T resource = available.take();
		synchronized (this) {
			if (closed) {
				// Passes the item on so that other waiting callers also wake up and fail.
				available.offer(resource);
				throw new IllegalStateException("Pool de predictors fechado.");
			}
		}
		try {
			return operation.apply(resource);
		} finally {
			synchronized (this) {
				// After close the item is re-queued only to wake waiting callers; close has already
				// closed it through the resources list.
				available.offer(resource);
			}
		}
	}

	@Override
	public synchronized void close() {
		if (closed) return;
		closed = true;
		available.clear();
		RuntimeException failure = null;
		for (T resource : resources) {
			try {
				resource.close();
			} catch (Exception e) {
				if (failure == null) {
					failure = new IllegalStateException("Falha ao fechar predictor.", e);
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		resources.clear();
		if (failure != null) throw failure;
	}

	@FunctionalInterface
	interface ThrowingFunction<T, R, E extends Exception> {
		/**
		 * Lets a checked exception of the operation, such as a predictor's TranslateException,
		 * pass through as E.
		 */
		R apply(T resource) throws E;
	}
}
