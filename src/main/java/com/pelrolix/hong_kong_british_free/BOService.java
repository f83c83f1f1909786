package com.pelrolix.hong_kong_british_free;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;

/**
 * Listens to the microphone while it runs and keeps the current loudness as the blow level: 0 for
 * silence, 10 for a full-scale signal. Speech stays at 6 or below; blowing into the microphone goes
 * above it.
 */
public class BOService extends Service {
	private static final int SAMPLE_RATE = 8000;
	private static volatile double blowLevel;
	private AudioRecord recorder;
	private Thread reader;
	private volatile boolean listening;

	public static double getBlowLevel() {
		return blowLevel;
	}

	/**
	 * The samples' RMS level in dB below full scale, mapped so that -40 dB gives 0 and 0 dB gives 10:
	 * -16 dB (loud speech close by) gives 6.
	 */
	static double level(short[] samples, int count) {
		double sum = 0;
		for (int i = 0; i < count; i++)
			sum += (double) samples[i] * samples[i];
		double rms = Math.sqrt(sum / Math.max(count, 1));
		if (rms < 1)
			return 0;
		double db = 20 * Math.log10(rms / 32768.0);
		return Math.max(0, (db + 40) / 4);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (recorder != null)
			return START_STICKY;
		try {
			final int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 1024);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
			recorder.startRecording();
			listening = true;
			reader = new Thread(new Runnable() {
				@Override
				public void run() {
					short[] buffer = new short[size / 2];
					while (listening) {
						int n = recorder.read(buffer, 0, buffer.length);
						if (n > 0)
							blowLevel = level(buffer, n);
					}
				}
			});
			reader.start();
		} catch (Exception e) {
			// no microphone, or RECORD_AUDIO not granted
			release();
			stopSelf();
		}
		return START_STICKY;
	}

	private void release() {
		listening = false;
		if (reader != null) {
			try {
				reader.join(1000);
			} catch (InterruptedException e) {
			}
			reader = null;
		}
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (Exception e) {
			}
			recorder.release();
			recorder = null;
		}
		blowLevel = 0;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}
}
