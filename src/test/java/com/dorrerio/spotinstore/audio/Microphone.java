package com.dorrerio.spotinstore.audio;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

/** Plays the microphone for ShadowAudioRecord: silence, a looped signal, an error code, or BUSY. */
public class Microphone implements ShadowAudioRecord.AudioRecordSourceProvider, ShadowAudioRecord.AudioRecordSource {
    /** As error: the recorder throws, as one whose microphone another app holds. */
    public static final int BUSY = Integer.MIN_VALUE;
    public volatile AudioRecord recorder;
    public volatile int reads;
    public volatile int error;
    private short[] signal = new short[1];
    private int position;

    public static Microphone install() {
        Microphone microphone = new Microphone();
        ShadowAudioRecord.setSourceProvider(microphone);
        return microphone;
    }

    public void play(short[] samples) {
        signal = samples;
    }

    @Override
    public ShadowAudioRecord.AudioRecordSource get(AudioRecord audioRecord) {
        recorder = audioRecord;
        return this;
    }

    @Override
    public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        reads++;
        if (error == BUSY) {
            throw new IllegalStateException("the microphone is busy");
        }
        if (error != 0) {
            return error;
        }
        for (int i = 0; i < size; i++) {
            audioData[offset + i] = signal[position++ % signal.length];
        }
        return size;
    }

    /** Waits until the recorder has been read count more times. */
    public void awaitReads(int count) throws InterruptedException {
        int target = reads + count;
        for (int i = 0; i < 500 && reads < target; i++) {
            Thread.sleep(10);
        }
        if (reads < target) {
            throw new AssertionError("the microphone is not being read");
        }
    }

    public boolean recording() {
        return recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED
                && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }
}
