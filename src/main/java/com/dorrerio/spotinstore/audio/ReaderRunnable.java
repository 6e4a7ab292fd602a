package com.dorrerio.spotinstore.audio;

/**
 * class to call AudioReader inner function
 */
class ReaderRunnable implements Runnable {
	final AudioReader reader;

	ReaderRunnable(AudioReader r) {
		reader = r;
	}

	/**
	 * Runs the read loop on the thread that AudioReader.start() creates.
	 */
	public void run() {
		reader.runReader();
	}

}
