/*
 * Records mono 16-bit microphone audio at 44100 Hz and hands each filled buffer to a
 * BufferReciever from a background thread. initialize creates the AudioRecord and the buffer, and
 * startRecording initializes on demand and then starts capture. startThread loops, reading and
 * delivering buffers, and stopRecording ends both the loop and the capture. startThread needs a
 * successful initialize first; otherwise its thread exits at once and marks the sampler stopped.
 */
package com.qualeno.app.effects.visualizer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import timber.log.Timber;

public class Sampler {
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT,
            channelConfig = AudioFormat.CHANNEL_IN_MONO;

    private int samplesRead, bufferSize;
    private AudioRecord recorder;

    private BufferReciever listener;
    private Boolean stopped = false, active = true, paused = false;
    private Boolean initialized;

    /**
     * One static array is reused for every read, so listeners get the same array each time and
     * must copy any data they keep past the callback.
     */
    private static short[] buffer;

    private Thread thread;
    private boolean running;

    public Sampler(BufferReciever listener) {
        this.listener = listener;
        initialized = false;
    }

    public boolean initialize() throws Exception {
        try {
            if(!initialized) {
                int SAMPLE_RATE = 44100;
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        SAMPLE_RATE, channelConfig, audioFormat,
                        AudioRecord.getMinBufferSize(SAMPLE_RATE, channelConfig, audioFormat));

                int state = recorder.getState();
                // A recorder that failed to initialize is released and reported as false rather
                // than thrown.
                if (state != AudioRecord.STATE_INITIALIZED) {
                    recorder.release();
                    return false;
                } else {
                    Timber.d("State uninitialized!");
                }
            }

            bufferSize = AudioRecord.getMinBufferSize(44100, channelConfig, audioFormat);
            buffer = new short[bufferSize];

            initialized = true;
            Timber.d("State initialized");
            return true;
        } catch (Exception e) {
            Log.d("TE", e.getMessage());
            // The caught exception is logged and replaced by a new one with no message or cause.
            throw new Exception();
        }
    }

    public void readBuffer() {
        samplesRead = recorder.read(buffer, 0, bufferSize);
    }

    public void setPaused(Boolean val) {
        paused = val;
    }

    public void startRecording() {
        if(recorder != null && recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            recorder.startRecording();
        } else {
            try {
                if(!initialize()) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Once initialize succeeds, the recorder is in STATE_INITIALIZED, so this second call
            // takes the first branch and starts capture.
            startRecording();
        }
    }

    public void startThread() {
        running = true;

        thread = new Thread() {
            @Override
            public void run() {
                // The running flag is checked once per read, so after stopRecording the loop ends
                // once its current buffer is delivered.
                while (running) {
                    if(initialized) {
                        readBuffer();
                        listener.onBufferReady(buffer);
                    } else {
                        stopped = true;
                        active = false;
                        break;
                    }
                }
            }
        };

        thread.start();
    }

    public void stopRecording() {
        if(running) {
            running = false;
            try {
                // An IllegalStateException from stop is swallowed, so stopping still clears
                // running.
                recorder.stop();
            } catch (IllegalStateException e) {
            }
        }
    }

    public interface BufferReciever {
        void onBufferReady(short[] buffer);
    }
}
