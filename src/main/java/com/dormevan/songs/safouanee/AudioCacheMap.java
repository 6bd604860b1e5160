/*
 * Holds per-track cache state (file path, downloaded flag, status, progress) keyed by source URI
 * in a ConcurrentHashMap, and serializes it to and from a private file with Data streams. Setters
 * create an entry on first use through item(), while getItem falls back to a fresh default
 * CacheItem so callers never get null. Only status changes are reported to statusListener.
 * readFrom and writeTo must agree on one record layout: a count, then for each item its key, path,
 * downloaded flag, status name and progress.
 */
package com.dormevan.songs.safouanee;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached tracks, keyed by source URI. The saver, loader and updater keep it in a private file.
 */
public class AudioCacheMap
{
	interface MapDeleteListener
	{
		void onDeleteResult(String fromUri, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	AudioCacheApi.StatusListener statusListener;
	MapDeleteListener deleteListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(MapDeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Get-or-create, so setting any field for an unknown key adds that key to the map.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);

		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}

		return item;
	}

	public boolean hasItem(String key)
	{
		return (key != null) && items.containsKey(key);
	}

	public CacheItem getItem(String key)
	{
		CacheItem item = (key != null) ? items.get(key) : null;

		// A null or unknown key yields a new default item rather than null; changes made to that
		// item are not stored in the map.
		return (item != null) ? item : CacheItem.empty();
	}

	public void setItemFlag(String key, boolean flag)
	{
		item(key).downloaded = flag;
	}

	public void setItemStatus(String key, CacheItem.CacheStatus status)
	{
		item(key).status = status;

		if (statusListener != null) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public void setItemProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public void setItemPath(String key, String path)
	{
		item(key).path = path;
	}

	public boolean isFileCached(String key)
	{
		CacheItem item = getItem(key);

		// A key counts as cached only when downloaded is set and the path is non-empty; a default
		// item has path "" and downloaded false, so it never counts.
		return item.downloaded && (item.path != null) && (item.path.length() > 0);
	}

	public String getFilePath(String key)
	{
		String path = getItem(key).path;

		return (path != null) ? path : "";
	}

	/**
	 * Android points java.io.tmpdir at the app's cache directory.
	 */
	public String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	public String makeFilePath(String fromUri)
	{
		String name = Uri.parse(fromUri).getLastPathSegment();

		// The name is the hex hash of the whole URI plus "_" and the last path segment, inside
		// getDirectory(); for example a URI ending in /a/track.mp3 gives "<hex>_track.mp3", and a
		// URI with no path segment gets the hex hash alone.
		return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + ((name != null) ? "_" + name : "")).getPath();
	}

	/**
	 * Takes the other map's items that this one lacks or holds without a file.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String key = entry.getKey();

			// An entry is taken when this map lacks the key, or when this map has no cached file
			// for it and the other does; an entry already cached here is never replaced, and the
			// other map's CacheItem object itself is put in.
			if (!hasItem(key) || (!isFileCached(key) && other.isFileCached(key))) {
				items.put(key, entry.getValue());
			}
		}
	}

	void readFrom(Context context, String fileName) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));

		try {
			// A count of zero or less reads no items; a status name that is not a CacheStatus
			// constant makes valueOf throw IllegalArgumentException, which is not an IOException.
			for (int count = in.readInt(); count > 0; count--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();

				item.path = in.readUTF();
				item.downloaded = in.readBoolean();
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.progress = in.readInt();

				items.put(key, item);
			}
		} finally {
			in.close();
		}
	}

	void writeTo(Context context, String fileName) throws IOException
	{
		// The entries are copied first so that the count written matches the records that follow
		// even if another thread changes the map during the write.
		Map<String, CacheItem> snapshot = new HashMap<>(items);
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));

		try {
			out.writeInt(snapshot.size());

			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				CacheItem item = entry.getValue();

				out.writeUTF(entry.getKey());
				// A null path is written as "", which reads back as an empty path, so that item
				// loads as not cached.
				out.writeUTF((item.path != null) ? item.path : "");
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
	}
}
