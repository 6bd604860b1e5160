/*
 * Writes the cache map that AudioCacheService holds under a file name to the private file of the
 * same name, running as a foreground IntentService. The result goes out as a local broadcast
 * carrying the file name: SAVED, CANCELLED, or ERROR, which covers both an unregistered name and a
 * failed write.
 */
package com.dormevan.songs.safouanee;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under EXTRA_FILENAME to that private file.
 */
public class AudioCacheSaver extends IntentService
{
	static final String BROADCAST = "com.dormevan.songs.safouanee.AudioCacheSaver.broadcast.";

	private volatile boolean cancelled;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The saver and the updater are started with startForegroundService, so they enter the
	 * foreground at once, on the channel that AudioCacheService creates.
	 */
	static Notification foregroundNotification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The updater starts its foreground state with this same notification id, so the two
		// services share one notification slot.
		startForeground(R.id.audio_cache_notification, foregroundNotification(this));
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getMap(fileName);
		String result = "ERROR";

		// Cancellation is checked once, before the write; a destroy during writeTo does not stop
		// it.
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				map.writeTo(this, fileName);

				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent bcIntent = new Intent(BROADCAST + result);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

		LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
	}
}
