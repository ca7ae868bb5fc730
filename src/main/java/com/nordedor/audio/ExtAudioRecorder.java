/*
 * Records microphone PCM into a WAV file through a fixed order of calls: setOutputFile while
 * INITIALIZING, then prepare, start and stop. prepare opens the AudioRecord and writes a 44-byte
 * header whose two length fields are zero. start runs a thread that appends raw samples while the
 * state stays RECORDING. stop ends that loop, joins the thread and patches both lengths. A call
 * made in the wrong state moves the recorder to ERROR instead of throwing.
 */
package com.nordedor.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the microphone to an uncompressed PCM WAV file: prepare() writes the RIFF header,
 * start() records on a worker thread, stop() fills in the data length.
 */
public class ExtAudioRecorder {

	/**
	 * ERROR is terminal: every method that changes state sends a wrong starting state to ERROR,
	 * and none leaves it, so the recorder must be replaced.
	 */
	public enum State { INITIALIZING, READY, RECORDING, ERROR, STOPPED }

	private static final int SAMPLE_RATE = 22050;

	private final int audioSource;
	private final int sampleRate;
	private final int channelConfig;
	private final int audioFormat;
	// read by the recording thread, set by stop() on the caller's thread
	private volatile State state = State.INITIALIZING;
	private String filePath = null;
	private AudioRecord audioRecorder = null;
	private RandomAccessFile randomAccessWriter = null;
	private Thread recordThread = null;
	/**
	 * Written only by the recording thread; stop reads it after joining that thread, so the header
	 * gets the final count.
	 */
	private volatile int payloadSize = 0;

	/**
	 * Only uncompressed recording is done, so compressed=true gives a recorder in ERROR.
	 */
	public static ExtAudioRecorder getInstanse(boolean compressed) {
		return new ExtAudioRecorder(!compressed, MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	}

	public ExtAudioRecorder(boolean uncompressed, int audioSource, int sampleRate, int channelConfig, int audioFormat) {
		this.audioSource = audioSource;
		this.sampleRate = sampleRate;
		this.channelConfig = channelConfig;
		this.audioFormat = audioFormat;
		if (!uncompressed)
			state = State.ERROR;
	}

	public State getState() {
		return state;
	}

	public void setOutputFile(String path) {
		if (state == State.INITIALIZING)
			filePath = path;
	}

	/**
	 * Any channel config other than CHANNEL_IN_STEREO counts as one channel, and in bitsPerSample
	 * any encoding other than 8-bit PCM is written as 16 bits.
	 */
	private short channels() {
		return (short) (channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1);
	}

	private short bitsPerSample() {
		return (short) (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16);
	}

	public void prepare() throws IOException {
		if (state != State.INITIALIZING || filePath == null) {
			state = State.ERROR;
			return;
		}
		// Never below 4096 bytes, the size of each read in start.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat), 4096);
		audioRecorder = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize);
		randomAccessWriter = new RandomAccessFile(filePath, "rw");
		// Truncates an existing file so no bytes from an older, longer recording remain after the
		// new data.
		randomAccessWriter.setLength(0);
		// For the defaults: 22050 × 1 × 16 / 8 = 44100 bytes per second.
		int byteRate = sampleRate * channels() * bitsPerSample() / 8;
		randomAccessWriter.writeBytes("RIFF");
		randomAccessWriter.writeInt(0); // file length - 8, set by stop()
		randomAccessWriter.writeBytes("WAVEfmt ");
		// RandomAccessFile writes big-endian and WAV fields are little-endian, hence each
		// reverseBytes; 16 is the fmt chunk size.
		randomAccessWriter.writeInt(Integer.reverseBytes(16));
		randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // PCM
		randomAccessWriter.writeShort(Short.reverseBytes(channels()));
		randomAccessWriter.writeInt(Integer.reverseBytes(sampleRate));
		randomAccessWriter.writeInt(Integer.reverseBytes(byteRate));
		randomAccessWriter.writeShort(Short.reverseBytes((short) (channels() * bitsPerSample() / 8)));
		randomAccessWriter.writeShort(Short.reverseBytes(bitsPerSample()));
		randomAccessWriter.writeBytes("data");
		// This field sits at offset 40; the header ends at 44, where the sample data starts.
		randomAccessWriter.writeInt(0); // data length, set by stop()
		payloadSize = 0;
		state = State.READY;
	}

	public void start() {
		if (state != State.READY) {
			state = State.ERROR;
			return;
		}
		audioRecorder.startRecording();
		state = State.RECORDING;
		final byte[] buffer = new byte[4096];
		recordThread = new Thread(new Runnable() {
			public void run() {
				// The volatile state is read on each pass, so stop's write of STOPPED, or a write
				// error, ends the loop after the current read.
				while (state == State.RECORDING) {
					int read = audioRecorder.read(buffer, 0, buffer.length);
					if (read > 0) {
						try {
							randomAccessWriter.write(buffer, 0, read);
							payloadSize += read;
						} catch (IOException e) {
							state = State.ERROR;
						}
					}
				}
			}
		});
		recordThread.start();
	}

	public void stop() {
		if (state != State.RECORDING) {
			state = State.ERROR;
			return;
		}
		// Set before join so the loop can see it and exit; joining first would wait forever.
		state = State.STOPPED;
		try {
			recordThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		audioRecorder.stop();
		try {
			randomAccessWriter.seek(4);
			// The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the
			// data. One second of default audio gives 44100 + 36 = 44136.
			randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
			randomAccessWriter.seek(40);
			randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
			randomAccessWriter.close();
			randomAccessWriter = null;
		} catch (IOException e) {
			state = State.ERROR;
		}
	}

	/**
	 * Stops a running recording first so its header is patched before the file is closed.
	 */
	public void release() {
		if (state == State.RECORDING)
			stop();
		if (audioRecorder != null) {
			audioRecorder.release();
			audioRecorder = null;
		}
		if (randomAccessWriter != null) {
			try {
				randomAccessWriter.close();
			} catch (IOException e) {
				// nothing more to release
			}
			randomAccessWriter = null;
		}
	}
}
