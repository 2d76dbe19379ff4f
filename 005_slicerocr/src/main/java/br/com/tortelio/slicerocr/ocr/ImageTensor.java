/*
 * Turns an image into a float tensor of shape 1x3xHxW, scaling each byte to 0..1 and then applying
 * per-channel mean and std.
 */
package br.com.tortelio.slicerocr.ocr;

import ai.djl.modality.cv.Image;
import ai.djl.ndarray.NDArray;
import ai.djl.ndarray.NDManager;
import ai.djl.ndarray.types.Shape;

/** Converte os pixels da imagem em um tensor normalizado no formato NCHW. */
final class ImageTensor {

	private ImageTensor() {
	}

	static NDArray normalized(Image image, NDManager manager, float[] mean, float[] std) {
		byte[] pixels = image.toNDArray(manager, Image.Flag.COLOR).toByteArray();
		int width = image.getWidth();
		int height = image.getHeight();
		int plane = width * height;
		float[] tensor = new float[plane * 3];
		for (int pixel = 0; pixel < plane; pixel++) {
			int source = pixel * 3;
			for (int channel = 0; channel < 3; channel++) {
				float value = (pixels[source + channel] & 0xFF) / 255f;
				// Interleaved RGB input becomes planar output; a byte of 255 with mean 0.5 and std
				// 0.5 maps to 1.0.
				tensor[channel * plane + pixel] = (value - mean[channel]) / std[channel];
			}
		}
		return manager.create(tensor, new Shape(1, 3, height, width));
	}
}
