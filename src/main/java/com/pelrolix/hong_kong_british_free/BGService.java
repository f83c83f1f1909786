package com.pelrolix.hong_kong_british_free;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the music file chosen in SetMusic (Settings.readMusicFile) in a loop while it runs. A
 * missing or unreadable file ends the service.
 */
public class BGService extends Service {
	private static boolean running;
	private MediaPlayer player;

	/** True from a successful start until the service stops; fireworks sound only then. */
	public static boolean isRunning() {
		return running;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (player == null) {
			player = new MediaPlayer();
			try {
				player.setDataSource(Settings.readMusicFile(this));
				player.setLooping(true);
				player.prepare();
				player.start();
				running = true;
			} catch (Exception e) {
				stopSelf();
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}
}
