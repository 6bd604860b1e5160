package com.dormevan.songs.safouanee;

/**
 * One cached track: where its file is, whether it has been downloaded, and how its download goes.
 */
public class CacheItem
{
	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	boolean downloaded;
	CacheStatus status = CacheStatus.READY;
	int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
