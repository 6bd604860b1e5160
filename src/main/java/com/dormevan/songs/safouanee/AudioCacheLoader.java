/*
 * Loads a saved cache map from a private app file on the IntentService worker thread and reports
 * the outcome as a local broadcast whose action is BROADCAST followed by LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR. Only a fully read, uncancelled map is handed to
 * AudioCacheService.registerMap, and the broadcast echoes the file name and the caller's
 * merge-and-delete flag.
 */
package com.dormevan.songs.safouanee;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file EXTRA_FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService
{
	static final String BROADCAST = "com.dormevan.songs.safouanee.AudioCacheLoader.broadcast.";

	private volatile boolean cancelled;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy()
	{
		// Set on destroy so that a read finishing afterwards reports CANCELLED instead of
		// registering its map.
		cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;

		try {
			AudioCacheMap map = new AudioCacheMap(null);

			map.readFrom(this, fileName);

			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerMap(fileName, map);

				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();

			result = "ERROR";
		}

		Intent bcIntent = new Intent(BROADCAST + result);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		bcIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));

		LocalBroadcastManager.getInstance(this).sendBroadcast(bcIntent);
	}
}
