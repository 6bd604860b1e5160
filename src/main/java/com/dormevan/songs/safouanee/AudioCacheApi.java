package com.dormevan.songs.safouanee;

/**
 * What the audio cache offers its clients.
 */
public interface AudioCacheApi
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}
}
