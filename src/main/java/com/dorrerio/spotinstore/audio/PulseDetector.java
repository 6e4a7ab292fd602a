package com.dorrerio.spotinstore.audio;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Use Goertzel algorithm to detect coded pulses in the microphone signal.
 * 
 */
public final class PulseDetector extends AbstractDetector {

	public enum ResultCode {
		NONE, SUCCESS, FAILURE,
	}

	private Handler handler;

	public PulseDetector() {

		configure(applyDefaults(new AbstractDetector.DetectorConfig()));
	}

	/**
	 * Divides the message, left-aligned in 64 bits, by poly, whose top bit sits at bit 63. The
	 * remainder ends up in the low checkLength-1 bits; with 18 bits and a 9-bit poly, that is an
	 * 8-bit result.
	 */
	private int computeCheck(long i, int msgLength, int poly, int checkLength) {
		long x = 1L << 0x3F;
		long checkPoly = ((long) poly) << (64 - checkLength);
		i <<= (64 - msgLength);
		for (int j = msgLength - 1; j >= 0; j--) {
			if ((i & x) != 0)
				i ^= checkPoly;
			i <<= 1;
		}
		i >>>= (64 - checkLength) + 1;
		return (int) i;
	}

	private static AbstractDetector.DetectorConfig applyDefaults(
			AbstractDetector.DetectorConfig defaults) {
		defaults.frequency = 19000.0f;
		defaults.sampleRate = 44100f;
		defaults.blockSize = 512;
		defaults.pulseMs = 69.660f;
		defaults.threshold = 0.33333334f;
		defaults.windowSize = (int) (defaults.pulseMs * 32f * 3.2f);
		defaults.bitCount = 32;
		defaults.bins = new int[] { 15, 17, 19 ,13, 11, 21, 23 , 9 , 7, 25, 27};

		return defaults;
	}

	@Override
	public void start() {
		super.start();
	}

	/**
	 * set the handler to be used for sending the received data from the sender
	 * 
	 * @param h
	 *            the Handler
	 */
	public void setHandler(Handler h) {
		handler = h;
	}

	@Override
	protected boolean matchPattern(long code, float[] codes, int numBits,
			float threshold, float[] pulses, float index) {

		// The five fixed header bits must match before the check is computed.
		if ((code & 0x7c000000L) != 0x54000000L) {
			return false;
		}

		// Bits 8–25 hold the 18-bit signal, and the low 8 bits hold its check.
		int signal = (int) (code >> 8 & 0x3ffff);
		if (((int) (code & 0xff)) != computeCheck(signal, 18, 0x167, 9)) {
			return false;
		}

		// A zero signal is rejected even when its check matches.
		if(signal==0) 
			return false;
		if (handler != null) {
			ArrayList<Float> alCodes = new ArrayList<Float>();
			for (int j = 0; j < numBits; j++) {
				alCodes.add(Float.valueOf(codes[j]));
			}
			ArrayList<Float> alPulses = new ArrayList<Float>();
			for (int j = 0; j < stepRound; j++) {
				alPulses.add(Float.valueOf(pulses[j]));
			}
			Hashtable<String, Object> ht = new Hashtable<String, Object>();
			// Receivers read the entries under these exact key spellings.
			ht.put("thresold", threshold);
			ht.put("pulseIndex", index);
			ht.put("pulse", alPulses);
			ht.put("magnitudes", alCodes);
			// what carries the signal, and arg1 carries the SUCCESS ordinal.
			Message m = handler.obtainMessage(signal,
					ResultCode.SUCCESS.ordinal(), 0, ht);
			handler.sendMessage(m);
		}
		return true;
    }

	/**
	 * Stop the running detector.
	 */
	@Override
	public void stop() {
		super.stop();
	}
}
