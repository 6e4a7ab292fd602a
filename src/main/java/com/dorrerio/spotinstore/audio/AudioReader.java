package com.dorrerio.spotinstore.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.util.EventListener;

/**
 * Reads 16-bit mono PCM from the microphone on its own thread and passes each read to the
 * listener. The listener must be set before start(), because runReader calls it without a null
 * check.
 */
public final class AudioReader {
	private ReaderListener listener = null;
	private Thread readerThread;
	private AudioRecord recorder = null;
	private volatile boolean running;
	private int sampleRate;
	private int bufferSize;
	private short[] buffer;

	/**
	 * Initialize the recorder
	 * 
	 * @param sampleRate
	 *            the samplerate to be used for the recording
	 */
	public AudioReader(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * Body of the inner reader thread
	 */
	final void runReader() {
		try {
			int tries;
			// wait for the AudioRecord is ready
			for (tries = 3; recorder.getState() != AudioRecord.STATE_INITIALIZED && tries > 0; tries--) {
				Thread.sleep(200);
			}
			Log.i("readerRun", "(tries: " + tries + ")");
			recorder.startRecording();
			while (running) {
				int size = recorder.read(buffer, 0, bufferSize);
				boolean stop = false;
				// error codes passed to the listener: 1 invalid state or a failed read, 2 bad value
				switch (size) {
				case AudioRecord.ERROR_BAD_VALUE:
					running = false;
					listener.onError(2);
					break;
				case AudioRecord.ERROR:
				case AudioRecord.ERROR_DEAD_OBJECT:
				case AudioRecord.ERROR_INVALID_OPERATION:
					running = false;
					stop = true;
					listener.onError(1);
					break;
				default:
					break;
				}
				// running is already false here, so continue ends the loop without calling onData.
				if (stop)
					continue;
				// The same array is reused for every read, so the listener must use or copy it
				// before returning.
				listener.onData(buffer, size);
			}
		} catch (Exception e) {
			// a recorder that fails, such as a busy microphone whose startRecording throws, stops
			// the listener as a read error does
			Log.i("readerRun", e.toString());
			listener.onError(1);
		}
	}

	/**
	 * Start to read from microphone. if the reader is already initialized there
	 * is no effect
	 */
	public void start() {

		int state;
		// A recorder that is still initialized means a reader is already running, so a second
		// start() does nothing.
		if (recorder != null) {
			state = recorder.getState();
			Log.i("state", state + "");
			if (state == AudioRecord.STATE_INITIALIZED) {
				return;
			}
		}
		synchronized (this) {
			bufferSize = AudioRecord.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// getMinBufferSize returns a negative error code for an unsupported rate or format; in
			// that case no recorder or thread is created.
			if (bufferSize < 0) {
				Log.e("audio record", "invalid buffer");
			} else {
				buffer = new short[bufferSize];
				recorder = new AudioRecord(
						android.media.MediaRecorder.AudioSource.MIC,
						sampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, bufferSize);

				
				// running must be set before the thread starts, or the read loop would exit at
				// once.
				running = true;
				readerThread = new Thread(new ReaderRunnable(this),"Audio Reader");
				readerThread.start();
			}
		}
	}

	/**
	 * Set the listener of the reader, this listener will be used to send data
	 * on by one
	 * 
	 * @param l
	 *            the listener
	 */
	public void setListener(ReaderListener l) {
		listener = l;
	}

	/**
	 * Stop the inner running thread
	 */
	public void stop() {
		synchronized (this) {
			// The loop sees the cleared flag once its current read returns; join waits for that.
			running = false;
		}
		try {
			// wait for the thread to exit; a read error calls stop() from the reader thread itself,
			// whose loop ends once the listener returns, so it does not wait for itself
			if (readerThread != null && readerThread != Thread.currentThread())
				readerThread.join();
		} catch (InterruptedException e) {
		}
		readerThread = null;
		synchronized (this) {
			// The recorder is released only after the thread has ended, or from the thread itself
			// after its last read, so read() is never called on a released recorder.
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
		}
		Log.i("AudioReader", "Reader: Thread Stopped");
	}

	/**
	 * This interface should be implemented in order
	 * to use the AudioReader
	 */
	public interface ReaderListener extends EventListener {

		/**
		 * a function for receiving audio data
		 * 
		 * @param buffer
		 *            the data
		 * @param len
		 *            the size of data
		 */
		void onData(short[] buffer, int len);

		/**
		 * Notify if any error
		 * 
		 * @param what
		 *            the error code
		 */
		void onError(int what);
	}
}
