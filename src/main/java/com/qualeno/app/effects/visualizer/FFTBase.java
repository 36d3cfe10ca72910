package com.qualeno.app.effects.visualizer;

import timber.log.Timber;

/**
 * In-place radix-2 FFT over 16-bit input, returning interleaved real/imaginary values.
 */
public class FFTBase {

	/**
	 * real and imag must be the same power-of-two length and are only read. The result interleaves
	 * real and imaginary parts, so it has 2n values.
	 */
	public static double[] fft(final short[] real, final short[] imag,
							   double[] outFFT, boolean inverse) {
		final int numElements = real.length; // Tamaño del arreglo de entrada
		final int logNumElements = (int) (Math.log(numElements) / Math.log(2)); // Número de etapas

		// Verifica que el tamaño sea potencia de 2...
		double n = Math.log(numElements) / Math.log(2);
		// A length that is not a power of two is logged and yields null.
		if (n - (int) n != 0) {
			Timber.d("The number of elements (%d) is not a power of 2", numElements);
			return null;
		}

		final double[] real_ = new double[numElements];
		final double[] imag_ = new double[numElements];
		// The inverse transform differs only by the sign of the rotation angle.
		final double PI2 = inverse ? -2 * Math.PI : 2 * Math.PI;

		for (int i = 0; i < numElements; i++) {
			real_[i] = real[i];
			imag_[i] = imag[i];
		}

		// Shifting i by this amount gives the twiddle index for the current stage. It drops by one
		// each stage as pair spacing halves.
		int denominator = logNumElements - 1;
		// Número de pares de eventos en una etapa
		int numMinorEvents = numElements / 2;
		int i = 0;
		for (int stage = 1; stage <= logNumElements; stage++) {
			while (i < numElements) {
				for (int majorEventId = 1; majorEventId <= numMinorEvents; majorEventId++) {

					// Calcula el ángulo
					double angle = PI2 * reverseBits(i >> denominator, logNumElements) / (double) numElements;

					// Aplicar formula de rotación
					double Z = real_[i + numMinorEvents] * Math.cos(angle)
							+ imag_[i + numMinorEvents] * Math.sin(angle);
					double W = real_[i + numMinorEvents] * -Math.sin(angle)
							+ imag_[i + numMinorEvents] * Math.cos(angle);

					// Calcular y0 = x0 + TX; y1 = x0 - TX;
					double y0_r = real_[i] + Z;
					double y0_i = imag_[i] + W;
					double y1_r = real_[i] - Z;
					double y1_i = imag_[i] - W;

					real_[i + numMinorEvents] = y1_r;
					imag_[i + numMinorEvents] = y1_i;
					real_[i] = y0_r;
					imag_[i] = y0_i;

					i++;
				}
				i += numMinorEvents;
			}
			i = 0;
			denominator--;
			// En la etapa n+1 = el número de pares de eventos se reduce a la mitad de la etapa n
			numMinorEvents /= 2;
		}

		// Organiza los resultados para revertir los bits...
		for (i = 0; i < numElements; i++) {
			int tmp = reverseBits(i, logNumElements);
			if (tmp > i) {
				double tmp_r = real_[i];
				double tmp_i = imag_[i];
				real_[i] = real_[tmp];
				imag_[i] = imag_[tmp];
				real_[tmp] = tmp_r;
				imag_[tmp] = tmp_i;
			}
		}

		// outFFT is reused only when it already has 2n entries. Otherwise a new array is returned.
		if (outFFT == null || outFFT.length != real_.length * 2) {
			outFFT = new double[real_.length * 2];
		}

		// Organiza el resultado de acuerdo al tamaño de entrada/número de valores
		double ratio = 1 / Math.sqrt(numElements);
		for (i = 0; i < outFFT.length; i += 2) {
			int j = i / 2;
			outFFT[i] = ratio * real_[j];
			outFFT[i + 1] = ratio * imag_[j];
		}
		return outFFT;

	}

	/**
	 * Reverses the low n bits of index. For example, with n = 3, 1 (001) becomes 4 (100).
	 */
	private static int reverseBits(int index, int n) {
		int bitsN = 0;

		for (int i = 1; i <= n; i++) {
			int bitsN1 = index / 2;
			bitsN = bitsN * 2 + index - bitsN1 * 2;
			index = bitsN1;
		}

		return bitsN;
	}
}
