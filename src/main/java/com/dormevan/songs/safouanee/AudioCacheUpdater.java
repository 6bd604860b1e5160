package com.dormevan.songs.safouanee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one, and saves it.
 */
public class AudioCacheUpdater extends IntentService
{
	static final String BROADCAST = "com.dormevan.songs.safouanee.AudioCacheUpdater.broadcast.";

	private volatile boolean cancelled;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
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
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		AudioCacheMap map = AudioCacheService.getMap(fileName);
		String result = "ERROR";

		try {
			if (map == null) {
				map = new AudioCacheMap(null);

				try {
					map.readFrom(this, fileName);
				} catch (FileNotFoundException e) {
					// No such file yet: it is written below with this download alone.
				}
			}

			if (cancelled) {
				result = "CANCELLED";
			} else {
				map.setItemPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
				map.setItemFlag(key, true);
				map.setItemStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				map.writeTo(this, fileName);

				result = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The incoming extras hold the key, path and autoplay settings that the service reads.
		Intent bcIntent = new Intent(BROADCAST + result);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtras(intent);

		LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
	}
}
