package com.dorrerio.spotinstore.audio;

import android.util.Log;

/**
 * implement the ReaderListener interface to make the
 * bridge between AudioReader and AbstractDetector
 * 
 */
class DetectorBridge implements AudioReader.ReaderListener {

	final AbstractDetector detector;

	/**
	 * Constructor to make the bridge between AudioReader and AbstractDetector
	 * 
	 * @param parent
	 *            the AbstractDetector instance
	 */
	DetectorBridge(AbstractDetector parent) {
		detector = parent;
	}

	/**
	 * Any reader error stops the detector, which also releases the recorder.
	 */
	public void onError(int code) {
		Log.i("AudioAnalyzer", "error " + code);
		detector.stop();
	}

	/**
	 * Buffers that arrive while the detector is inactive are dropped.
	 */
	public void onData(short[] buffer,int len) {
		if(detector.active)
            detector.process(buffer, len);
	}
}
