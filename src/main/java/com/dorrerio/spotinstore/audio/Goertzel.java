package com.dorrerio.spotinstore.audio;

/**
 * Goertzel filter measuring the magnitude of a single frequency
 * over blocks of samples.
 */
public class Goertzel {
	private double coefficient;
	private double[] window = null;
	public int position;
	private double s1;
	private double s2;
	private WindowType windowType;
	private float frequency;
	private float sampleRate;
	public int size;

	public Goertzel(float f, float s, int n, WindowType w) {
		frequency = f;
		sampleRate = s;
		size = n;
		windowType = w;
		// Recurrence factor 2cos(2πf/fs). The frequency must stay below half the sample rate.
		coefficient = 2.0 * Math.cos((2.0 * Math.PI * frequency / sampleRate));
		if (windowType != WindowType.GOERTZEL_WINDOW_NONE) {
			window = new double[size];
		}

		switch (windowType) {
		case GOERTZEL_WINDOW_FLATTOP:
			double pi = Math.PI, n1, n2, n3, weight;
			for (int i = 0; i < size; i++) {
				n1 = (float) i / size * pi * 2.0;
				n2 = n1 * 2.0;
				n3 = n1 * 3.0;
				weight = 1.0 - 1.93 * Math.cos(n1) + 1.29 * Math.cos(n2) - 0.388
						* Math.cos(n3) + 0.032 * Math.cos(n1 * 4.0);
				window[i] = weight;
			}
			break;

		case GOERTZEL_WINDOW_HAMMING:
		// Hanning uses the Hamming window as well
		case GOERTZEL_WINDOW_HANNING:
			// Symmetric Hamming window over size points: 0.08 at both ends, close to 1.0 in the
			// middle.
			double step = 2.0 * Math.PI / (size - 1);
			for (int i = 0; i < size; i++) {
				window[i] = 0.54 - 0.46 * Math.cos(step * i);
			}
			break;

		case GOERTZEL_WINDOW_NONE:
			break;
		default:
			break;

		}
	}

	/**
	 * Call before each block. position then tells callers whether the block filled.
	 */
	public void reset() {
		s1 = s2 = 0.0;
		position = 0;
	}

	public void process(short[] data, int start, int length) {
		double sample = 0.0f;
		double s0s1 = s1, s0s2 = s2;
		// Stops at size; extra samples are ignored until reset().
		int len = Math.min(size - position, length);
		for (int i = 0; i < len; ++i) {
			sample = data[start + i];
			if (windowType != WindowType.GOERTZEL_WINDOW_NONE) {
				sample *= window[position + i];
			}
			s0s1 = sample + (coefficient * s1) - s2;
			s0s2 = s1;
			s2 = s1;
			s1 = s0s1;
		}
		position += len;
		s1 = s0s1;
		s2 = s0s2;
	}

	public double magnitude() {
		// sqrt(s1² + s2² − c·s1·s2) gives the amplitude at the target frequency.
		return Math.sqrt((s1 * s1) + (s2 * s2) - coefficient * s1 * s2);
	}

	public enum WindowType {
		GOERTZEL_WINDOW_NONE, GOERTZEL_WINDOW_FLATTOP, GOERTZEL_WINDOW_HAMMING, GOERTZEL_WINDOW_HANNING,
	};
}
