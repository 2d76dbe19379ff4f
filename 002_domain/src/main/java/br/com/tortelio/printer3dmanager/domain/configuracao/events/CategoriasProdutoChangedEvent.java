/*
 * Immutable event record carrying only the UUID of a changed product category.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao.events;

import java.util.UUID;

public record CategoriasProdutoChangedEvent(UUID categoriaId) {}
