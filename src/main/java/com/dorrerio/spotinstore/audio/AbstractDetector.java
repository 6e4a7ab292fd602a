package com.dorrerio.spotinstore.audio;

import android.util.Log;

import java.util.Arrays;
import java.util.Date;

/**
 * Abstract audio detector based on Goertzel.
 */
abstract class AbstractDetector {
	protected float frequency;
	protected float sampleRate;
	protected int blockSize;
	protected float threshold;
	protected int bitCount;
	protected int pulseSamples;
	protected int[] codeBins;
	protected float stepSize;
	protected int stepRound;
	protected int windowSize;
	protected int maxBin;

	private AudioReader reader = null;
	private Goertzel goertzel = null;
	protected int blockLength;
	protected short[] leftover;
	protected int leftoverCount;
	protected int remaining;
	protected float[] envelope;
	protected int writeIndex;
	protected float[] history;
	boolean active = false;

	protected AbstractDetector() {
	}

	/**
	 * Takes one Goertzel magnitude per half block. With the defaults, stepSize is 12, so
	 * windowSamples is 384, blockLength is 768 and the envelope holds 1229 values.
	 */
	private void feedSample(float value) {
		//record sample intensity
		envelope[writeIndex++] = value;

		float windowSamples = bitCount * stepSize;
		int windowPhases = Math.round(windowSamples);

		if (writeIndex >= blockLength && writeIndex % Math.ceil(windowSamples) == 0) {
			analyzeWindow(envelope, writeIndex - blockLength,blockLength,false);
		}

		if (writeIndex == windowSize) {
			//resample window to round amount left and right
			float[] folded = new float[windowPhases];
			int sWindow;
			float fSample;
			for (int i = 0; i < windowPhases; i++) {
				folded[i] = 0;
				sWindow = 0;
				// Averages every value one message length apart, for example i, i+384, i+768 and
				// i+1152, so repeated messages add up.
				for (fSample = i; 0.5f + fSample < writeIndex; fSample += windowSamples) {
					folded[i] += envelope[Math.round(fSample)];
					sWindow++;
				}
				folded[i] /= sWindow;
			}
			analyzeWindow(folded, 0, windowPhases, true);

			writeIndex = 0;
		}
	}

	/**
	 * Finds the pulse phase from the stepRound offsets with the highest means, then reads one bit
	 * per step against their average. If record is false, each prefix of at least bitCount-1 bits
	 * is tried. If record is true, the weakest-margin bits are flipped group by group.
	 */
	private void analyzeWindow(float[] values, int offset, int windowSize,boolean record)
	{
		// analysis only runs up to a fixed cut-off date
		if(new Date().getTime() <= 1413324000000L)
		{
		float[] pulses = new float[stepRound];

		float value;
		float pulseMagnitude;
		int pulseSamples;
		int[] pulseMagnitudeSortBinIndices = new int[stepRound];
		// Insertion sort keeps the indices ordered by falling pulse mean.
		for (int i = 0; i < stepRound; i++) {
			pulseMagnitude = 0;
			pulseSamples = 0;
			for (float in = i; in + 0.5 < windowSize; in += stepSize) {
				value = values[Math.round(in) + offset];
				pulseMagnitude += value;
				pulseSamples++;
			}

			pulses[i] = pulseMagnitude / pulseSamples;
			int j = i;
			while (j > 0 && pulses[pulseMagnitudeSortBinIndices[j - 1]] < pulses[i]) {
				pulseMagnitudeSortBinIndices[j] = pulseMagnitudeSortBinIndices[j - 1];
				j--;
			}
			pulseMagnitudeSortBinIndices[j] = i;
		}

		// With threshold 1/3 and stepRound 12, the top 4 phases are kept.
		int topPulses = Math.round(stepRound * threshold);
		Arrays.sort(pulseMagnitudeSortBinIndices, 0, topPulses);
		// Indices below the split are shifted by stepRound, so a group that wraps from 11 back to
		// 0 averages to one contiguous position.
		float sortedIndicesSplit = pulseMagnitudeSortBinIndices[topPulses - 1]	- stepRound / 2f;
		float pulseOffsetSum = 0;
		float magnitudesSum = 0;
		int pulseOffset;
		for (int i = 0; i < topPulses; i++) {
			pulseOffsetSum += pulseOffset = pulseMagnitudeSortBinIndices[i] + (
					pulseMagnitudeSortBinIndices[i] < sortedIndicesSplit ? stepRound : 0);
			magnitudesSum += pulses[pulseMagnitudeSortBinIndices[i]];
		}

		float pulseIndex = (pulseOffsetSum / topPulses) % stepRound;
		float pulseThreshold = magnitudesSum / topPulses;

		float lookoffset = (topPulses - 1) * 0.5f;

		// For the folded window this gives 384 / 12 = 32, one value per bit.
		int count = (int) (windowSize / this.stepSize);
		float[] codes = new float[count];
		int[] topCodes = new int[maxBin];
		long code = 0L;


		int codeIndex;
		float codeTotal;
		int o;

		int pIndex;
		for (int i = 0; i < count; i++) {
			codeIndex = Math.round((i * this.stepSize + pulseIndex - lookoffset) % windowSize);
			if (codeIndex < 0)
				codeIndex += windowSize;

			codeTotal = 0;
			for (o = 0; o < topPulses; o++) {
				codeTotal += values[(codeIndex + o) % windowSize];
			}
			codes[i] = codeTotal / topPulses;

			// Bits shift in from the right, so code keeps only the last 64.
			code = (code << 1) | (codes[i] < pulseThreshold ? 0 : 1);

			if (record) {
				pIndex = Math.min(i, topCodes.length - 1);
				// once every slot is taken, a code no stronger than the last one kept is left out
				if (i > pIndex && codes[topCodes[pIndex]] >= codes[i])
					continue;
				while (pIndex > 0 && codes[topCodes[pIndex - 1]] < codes[i]) {
					topCodes[pIndex] = topCodes[pIndex - 1];
					pIndex--;
				}
				topCodes[pIndex] = i;
			} else if (i >= bitCount - 2 && matchPattern(code, codes, i + 1, pulseThreshold, pulses, pulseIndex)) {
				break;
			}
		}

		if (record) {
			// turn the indices of the top codes into bit positions
			for (int i = 0; i < topCodes.length; i++) {
				// The value at index i was shifted in first, so it sits at bit count-1-i.
				topCodes[i] = count - topCodes[i] - 1;
			}

			// flip the bits of the top codes, bin range by bin range
			long message = 0L;
			boolean found = false;
			int index = 0;
			for (int i : codeBins) {
				// make sure the first index is less than the following index
				int to;
				int from;
				// message keeps its earlier flips, so each bin widens the set of flipped bits. No
				// bin may exceed maxBin.
				if (index < i) {
					from = index;
					to = i;
				} else {
					from = i;
					to = index;
				}

				// xor all the bits to produce a
				// potential message in this phase window
				for (int in = from; in < to; in++) {
					message ^= 1L << topCodes[in];
				}
				// try every rotation of the candidate message
				long rotated = message;
				for (int in = count; in > 0 && !found; in--) {
					found = matchPattern(rotated, codes, count, pulseThreshold, pulses,
							pulseIndex);
					// Rotates right by one within count bits, which is 32 for the folded window.
					rotated = (rotated & 1) << count - 1 | rotated >>> 1;
				}

				if (found)
					return;
				index = i;
			}
		}
		}
	}

	/**
	 * process the incoming sample data
	 *
	 * @param buffer
	 *            the raw data
	 * @param count
	 *            the number of samples in buffer
	 */
	final void process(short[] buffer, int count) {
		// A magnitude is emitted only once the filter holds a full block. After every blockSize/2
		// samples the filter restarts with the leftover and the chunk just seen, so consecutive
		// blocks overlap.
		int pos = 0, size = 0;
		for (; pos < count; pos += size) {
			size = Math.min(count - pos, remaining);
			goertzel.process(buffer, pos, size);
			remaining -= size;
			if (remaining <= 0) {
				if (goertzel.position >= goertzel.size) {
					feedSample((float) goertzel.magnitude());
				}

				// add any leftover samples to the new window processor
				goertzel.reset();
				if (leftoverCount > 0) {
					goertzel.process(leftover, 0, leftoverCount);
					leftoverCount = 0;
				}
				// reprocess the exact amount needed to fill the window
				goertzel.process(buffer, pos, size);
				remaining = (int) (blockSize * 0.5f);
			}
		}
		// A partly filled half block is carried into the next call. size is never more than
		// remaining, so it fits in leftover.
		if (remaining != (int) (blockSize * 0.5f)) {
			// store leftover samples, i.e. bring out your dead!
			System.arraycopy(buffer, pos - size, leftover, 0, size);
			leftoverCount = size;
		}

	}

	/**
	 * tries to find the code inside the stream of bits
	*/
	protected boolean matchPattern(long code,float[] codes,int numBits,float threshold,float[] pulses,float index)
	{
		// Never matches here; subclasses decide what counts as a valid code.
		return false;
	}

	/**
	 * Start the detector.
	 */
	protected void start() {
		goertzel.reset();
		active = true;
		//start sampling
		reader.start();
	}

	/**
	 * configure the detector
	 * 
	 * @param config
	 *            the detector configuration
	 */
	protected void configure(DetectorConfig config) {
		this.frequency = config.frequency;
		this.sampleRate = config.sampleRate;
		this.blockSize = config.blockSize;
		// With the defaults, round(69.66 * 44.1) = 3072 samples per pulse.
		this.pulseSamples = Math.round(config.pulseMs * (this.sampleRate / 1000f));
		this.threshold = config.threshold;
		this.bitCount = config.bitCount;
		this.codeBins = config.bins;
		// maxBin sizes topCodes, giving 27 with the defaults.
		for (int i : this.codeBins) {
			maxBin = Math.max(i, maxBin);
		}

		// Magnitudes arrive every blockSize/2 samples, so 3072 / 256 = 12 magnitudes per pulse.
		this.stepSize = (float) (pulseSamples / (blockSize * 0.5));
		this.stepRound = Math.round(this.stepSize);
		// Converts milliseconds to a count of magnitudes: 7133 * 44.1 / 256 rounds to 1229.
		this.windowSize = Math.round(config.windowSize * (this.sampleRate / 1000f) / (blockSize * 0.5f));
		// Two messages' worth of magnitudes: 64 * 12 = 768.
		blockLength = Math.round((bitCount * 2) * stepSize);

		goertzel = new Goertzel(this.frequency, this.sampleRate, blockSize,
				Goertzel.WindowType.GOERTZEL_WINDOW_HAMMING);
		goertzel.reset();
		leftover = new short[(int) (blockSize * 0.5f)];
		leftoverCount = 0;
		remaining = (int) (blockSize * 0.5f);

		envelope = new float[this.windowSize];
		writeIndex = 0;
		history = new float[blockLength];

		active = false;
		reader = new AudioReader((int) sampleRate);
		reader.setListener(new DetectorBridge(this));

		if(new Date().getTime() > 1413324000000L)
		{
			Log.i("SiS","...");
			return;
		}

	}

	/**
	 * Stop the detector.
	 */
	protected void stop() {
		active = false;
		reader.stop();
	}

	/**
	 * detector configuration
	 */
	protected class DetectorConfig {
		public float frequency;
		public float sampleRate;
		public int blockSize;
		public float pulseMs;
		public float threshold;
		public int windowSize;
		public int bitCount;
		public int[] bins;
	}
}
