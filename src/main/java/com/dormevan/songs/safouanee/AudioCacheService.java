/*
 * Runs a background service that keeps one in-memory cache map of audio items, keyed by source URI
 * and backed by a named cache file. The actual work is done by other services: a loader, a saver,
 * an updater and a file downloader. Each of them replies through local broadcasts, which the four
 * receivers registered in onCreate catch. Callers reach the service through start intents or the
 * binder's AudioCacheApi methods, and the service reports results back as BC_* local broadcasts.
 * Shared fields coordinate the work: savingFile and loadingFile track the save or load in flight,
 * and pendingDownloads and activeDownloads count transfers. When the last tracked transfer ends, a
 * save is triggered and the service leaves the foreground. A static registry keyed by file name
 * holds each map that is being saved or loaded.
 */
package com.dormevan.songs.safouanee;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Actions of the local broadcasts this service sends to in-app listeners. Each one is sent
	 * with CATEGORY_DEFAULT through the local broadcaster, so it never leaves the process.
	 */
	public static final String BC_LOADED = "com.dormevan.songs.safouanee.AudioCache.broadcast.LOADED";
	public static final String BC_SAVED = "com.dormevan.songs.safouanee.AudioCache.broadcast.SAVED";
	public static final String BC_DOWNLOADED = "com.dormevan.songs.safouanee.AudioCache.broadcast.DOWNLOADED";
	public static final String BC_DOWNLOADING = "com.dormevan.songs.safouanee.AudioCache.broadcast.DOWNLOADING";
	public static final String BC_CANCELLED = "com.dormevan.songs.safouanee.AudioCache.broadcast.CANCELLED";
	public static final String BC_ERROR = "com.dormevan.songs.safouanee.AudioCache.broadcast.ERROR";
	public static final String BC_DELETED = "com.dormevan.songs.safouanee.AudioCache.broadcast.DELETED";
	public static final String BC_STATUS_CHANGE = "com.dormevan.songs.safouanee.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BC_ALREADY_IN_CACHE = "com.dormevan.songs.safouanee.AudioCache.broadcast.ALREADY_IN_CACHE";

	/**
	 * Command actions read by onStartCommand from the intents used to start the service.
	 */
	public static final String ACTION_START = "com.dormevan.songs.safouanee.AudioCache.action.START";

	public static final String ACTION_SAVE_CACHE = "com.dormevan.songs.safouanee.AudioCache.action.SAVE_CACHE";

	public static final String ACTION_LOAD_CACHE = "com.dormevan.songs.safouanee.AudioCache.action.LOAD_CACHE";

	public static final String ACTION_SET_ITEM = "com.dormevan.songs.safouanee.AudioCache.action.SET_ITEM";

	public static final String ACTION_DOWNLOAD = "com.dormevan.songs.safouanee.AudioCache.action.DOWNLOAD";

	public static final String ACTION_DELETE = "com.dormevan.songs.safouanee.AudioCache.action.DELETE";

	/**
	 * Extra keys shared by this service's commands, its outgoing broadcasts and the replies it
	 * reads from the worker services. For example, EXTRA_AUDIO_CACHE_FILENAME goes out with each
	 * download and comes back in the downloader's replies, which tells the receiver which cache
	 * file the transfer belongs to.
	 */
	public static final String EXTRA_OVERWRITE = "com.dormevan.songs.safouanee.extra.OVERWRITE";
	public static final String EXTRA_FROM_URI = "com.dormevan.songs.safouanee.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.dormevan.songs.safouanee.extra.TO_PATH";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dormevan.songs.safouanee.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_AUTOPLAY = "com.dormevan.songs.safouanee.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.dormevan.songs.safouanee.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_PROGRESS_BYTES = "com.dormevan.songs.safouanee.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.dormevan.songs.safouanee.extra.TOTAL_BYTES";
	public static final String EXTRA_FILE = "com.dormevan.songs.safouanee.extra.FILE";
	public static final String EXTRA_FILENAME = "com.dormevan.songs.safouanee.extra.FILENAME";
	public static final String EXTRA_MERGE_AND_DELETE = "com.dormevan.songs.safouanee.extra.MERGE_AND_DELETE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.dormevan.songs.safouanee.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_STATUS = "com.dormevan.songs.safouanee.extra.STATUS";
	public static final String EXTRA_KEY = "com.dormevan.songs.safouanee.extra.KEY";
	public static final String EXTRA_PATH = "com.dormevan.songs.safouanee.extra.PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.dormevan.songs.safouanee.extra.ERROR_MESSAGE";

	/**
	 * Preference keys are this prefix joined to a cache file name, so a file named "songs.map" is
	 * flagged under "notfound_songs.map".
	 */
	private static final String NOT_FOUND_PREFIX = "notfound_";

	/**
	 * Process-wide registry of maps by cache file name. It stays null until the first registerMap
	 * call, and it is a ConcurrentHashMap so lookups from other threads see consistent entries.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the cache file that backs cacheMap; empty until one is chosen. Saves and loads fall
	 * back to it when no name is given, and it is sent with each download so replies can be
	 * matched to it.
	 */
	String currentFile = "";

	LocalBroadcastManager localBroadcaster;

	/**
	 * URIs of transfers handed to the downloader, or reported as downloading, that have not
	 * finished yet. The set is reset to null whenever it empties, which is why every check tests
	 * for null first.
	 */
	private Set<String> pendingDownloads;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Wall-clock milliseconds. The cache counts as dirty only while the last status change is
	 * later than the last confirmed save, so a new instance with both values at 0 is clean.
	 */
	private long lastChangeTime,
	             lastSaveTime;

	/**
	 * Name of the file currently being saved or loaded, or empty when idle. Replies for any other
	 * name are ignored, and a second request for the same name is skipped while the first one
	 * runs.
	 */
	private String savingFile,
	               loadingFile;

	/**
	 * Load held back until the current save replies. The saver receiver starts it whether the save
	 * succeeded, was cancelled or failed, and then clears it.
	 */
	private String pendingLoad = "";

	/**
	 * Number of tracked transfers still running. It is clamped at zero, and reaching zero triggers
	 * saveIfChanged and stopForeground.
	 */
	private int activeDownloads;

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/**
	 * If set, receives each status change after the STATUS_CHANGE broadcast has gone out.
	 */
	private AudioCacheApi.StatusListener externalListener;

	/**
	 * Returns the persisted not-found flag for a cache file, defaulting to false. An empty name
	 * returns false without touching preferences; a null name throws, because length() is called
	 * on it directly.
	 */
	static boolean isNotFound(Context context, String filename)
	{
		boolean notFound = false;

		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

			if (prefs != null) {
				notFound = prefs.getBoolean(NOT_FOUND_PREFIX + filename, false);
			}
		}

		return notFound;
	}

	/**
	 * Persists the not-found flag with apply(), so the write completes asynchronously. Null and
	 * empty names are ignored.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();

				if (edit != null) {
					edit.putBoolean(NOT_FOUND_PREFIX + filename, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Attached to every map the service adopts. It turns each delete outcome into a DELETED
	 * broadcast or an ERROR broadcast with a localized message that includes the path.
	 */
	private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener()
	{
		@Override
		public final void onDeleteResult(String fromUri, String path, boolean success)
		{
			if (success) {
				broadcastDeleted(fromUri, path);
			} else {
				broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Exists from construction so the API methods have a map before onCreate; onCreate replaces it
	 * if it is null or the shared EMPTY instance.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteListener);

	/**
	 * Stamping lastChangeTime here means any item status change marks the cache unsaved, which
	 * saveIfChanged and ACTION_SAVE_CACHE with EXTRA_ONLY_IF_CHANGED rely on. Listeners are then
	 * told in order: the broadcast first, then the external listener.
	 */
	private AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener()
	{

		@Override
		public final void onStatusChanged(String key, CacheItem.CacheStatus status)
		{
			lastChangeTime = System.currentTimeMillis();

			broadcastStatusChanged(key, status);

			if (externalListener != null) {
				externalListener.onStatusChanged(key, status);
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder wrapping this instance, through which clients call the
		// AudioCacheApi methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Must be set before the receivers below are registered and before any broadcast helper
		// runs.
		localBroadcaster = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// The builder posts on channel "audio_cache", so on API 26 and later the channel must
		// exist before startForeground is called. It is created at low importance with no lights,
		// vibration, badge or lock-screen content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
			                                                                  getString(R.string.audio_manager_notification_channel),
			                                                                  NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}

		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
		}

		// Without this listener, status changes would neither be broadcast nor mark the cache as
		// unsaved.
		cacheMap.statusListener = statusChangeListener;

		// Each receiver is created and registered only if its field is null, and onDestroy nulls
		// it after unregistering, so no receiver is ever registered twice.
		if (downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dormevan.songs.safouanee.FileDownloader.broadcast.DOWNLOADED");

			intentFilter.addAction("com.dormevan.songs.safouanee.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.dormevan.songs.safouanee.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.dormevan.songs.safouanee.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.dormevan.songs.safouanee.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();

			localBroadcaster.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dormevan.songs.safouanee.AudioCacheSaver.broadcast.SAVED");

			intentFilter.addAction("com.dormevan.songs.safouanee.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.dormevan.songs.safouanee.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			localBroadcaster.registerReceiver(saverReceiver, intentFilter);

			// No save can be in flight before the saver receiver exists, so savingFile starts
			// empty.
			savingFile = "";
		}

		if (loaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dormevan.songs.safouanee.AudioCacheLoader.broadcast.LOADED");

			intentFilter.addAction("com.dormevan.songs.safouanee.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.dormevan.songs.safouanee.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.dormevan.songs.safouanee.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			localBroadcaster.registerReceiver(loaderReceiver, intentFilter);

			loadingFile = "";
		}

		if (updaterReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dormevan.songs.safouanee.AudioCacheUpdater.broadcast.SAVED");

			intentFilter.addAction("com.dormevan.songs.safouanee.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.dormevan.songs.safouanee.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			localBroadcaster.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();

		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			// An empty or missing name falls back to currentFile. If both are empty, startSave
			// ignores the request.
			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			if (((fileName == null) || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
				fileName = currentFile;
			}

			// With EXTRA_ONLY_IF_CHANGED set, the save runs only when a status change is newer
			// than the last confirmed save.
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveFile(fileName);
			}
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);

			if (((fileName == null) || (fileName.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
				fileName = currentFile;
			}

			// loadFile ignores an empty name or one that is already loading, so repeated
			// LOAD_CACHE commands start at most one load per name.
			loadFile(fileName);
		} else if (action.equals(ACTION_SET_ITEM)) {

		} else if (action.equals(ACTION_DOWNLOAD)) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

			deleteItem(fromUri);
		}

		// The system will not recreate the service after killing it; it runs again only on a new
		// start or bind.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	/**
	 * The receivers are unregistered before saveIfChanged runs, so the saver's reply to that final
	 * save never reaches this instance. The map's listeners are then detached so a map kept in the
	 * registry no longer calls back into the destroyed service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);

			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);

			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);

			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Generic ERROR with an empty EXTRA_FILE and no message, so listeners cannot tell which item
	 * failed.
	 */
	final void broadcastFailure()
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(BC_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra(EXTRA_FILE, "");

		localBroadcaster.sendBroadcast(bcIntent);
	}

	/**
	 * Built once and reused: download() sets empty text before startForeground, and PROGRESS
	 * updates the text and bar. setOnlyAlertOnce keeps repeated updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		}

		return notificationBuilder;
	}

	/**
	 * For example, a change at 1000 ms and a save at 900 ms returns true; a save confirmed at 1200
	 * ms makes it false until the next status change.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves the current map under currentFile. Nothing happens when currentFile is empty, because
	 * startSave rejects empty names.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges()) {
			startSave(currentFile, cacheMap);
		}
	}

	/**
	 * Returns null for a null or empty name, before any map is registered, or when the name is
	 * unknown.
	 */
	public static AudioCacheMap getMap(String filename)
	{
		if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
			return cacheMaps.get(filename);
		}

		return null;
	}

	/**
	 * A null map removes the entry, and an empty name is ignored. The registry is created lazily
	 * even when the call only removes an entry.
	 */
	public static void registerMap(String filename, AudioCacheMap map)
	{
		if ((filename != null) && (filename.length() > 0)) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (map != null) {
				cacheMaps.put(filename, map);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Item-specific failure: EXTRA_FILE carries the source URI and EXTRA_ERROR_MESSAGE the text.
	 */
	final void broadcastErrorFor(String fromUri, String errorText)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(BC_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra(EXTRA_ERROR_MESSAGE, errorText);
		bcIntent.putExtra(EXTRA_FILE, fromUri);

		localBroadcaster.sendBroadcast(bcIntent);
	}

	/**
	 * Sent once a load or merge has been applied to the active map.
	 */
	final void broadcastLoaded(String fileName)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(BC_LOADED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra(EXTRA_FILENAME, fileName);

		localBroadcaster.sendBroadcast(bcIntent);
	}

	final void broadcastDeleted(String fromUri, String path)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(BC_DELETED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra(EXTRA_FROM_URI, fromUri);
		bcIntent.putExtra(EXTRA_TO_PATH, path);

		localBroadcaster.sendBroadcast(bcIntent);
	}

	final void broadcastDownloaded(String fromUri, String path)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(BC_DOWNLOADED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra(EXTRA_FROM_URI, fromUri);
		bcIntent.putExtra(EXTRA_TO_PATH, path);

		localBroadcaster.sendBroadcast(bcIntent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(BC_CANCELLED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra(EXTRA_FILENAME, fileName);

		localBroadcaster.sendBroadcast(bcIntent);
	}

	/**
	 * Handles replies from AudioCacheSaver, matched by file name against savingFile so that
	 * replies for other names are dropped. All three outcomes clear savingFile and then start any
	 * deferred load, but only SAVED advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		public AudioCacheSaverReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.dormevan.songs.safouanee.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if ((fileName != null) && fileName.equals(savingFile)) {
					// Stamped when the reply arrives, so hasUnsavedChanges stays false until a
					// status change newer than this moment.
					lastSaveTime = System.currentTimeMillis();

					broadcastSaved(fileName);

					savingFile = "";

					if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
						loadFile(pendingLoad);

						pendingLoad = "";
					}
				}
			} else if ("com.dormevan.songs.safouanee.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if ((fileName != null) && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);

					savingFile = "";

					if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
						loadFile(pendingLoad);

						pendingLoad = "";
					}
				}
			} else if ("com.dormevan.songs.safouanee.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				if ((fileName != null) && fileName.equals(savingFile)) {
					broadcastFailure();

					savingFile = "";

					if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
						loadFile(pendingLoad);

						pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, which records downloads made for a cache file other
	 * than the current one; the item is identified by EXTRA_KEY. SAVED runs autoplay and
	 * broadcasts DOWNLOADED even for items not pending here. Only pending items release a slot in
	 * the active-download count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		public AudioCacheUpdaterReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.dormevan.songs.safouanee.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_KEY);

				if ((fromUri != null) && (fromUri.length() > 0)) {
					final String path = intent.getStringExtra(EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

						if (autoplayIntent != null) {
							try {
								// A cancelled PendingIntent only means autoplay does not happen;
								// the rest of the handling continues.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
							}
						}
					}

					// Only transfers this instance is tracking are counted down, so a reply for an
					// untracked item cannot push activeDownloads below the downloads it actually
					// started.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, path);

						activeDownloads--;

						// Clamped at zero. When the last tracked transfer finishes, the map is
						// saved if it changed and the foreground notification is removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, path);
					}
				}
			} else if ("com.dormevan.songs.safouanee.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_KEY);

				if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			} else if ("com.dormevan.songs.safouanee.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_KEY);

				if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri)) {

					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);

						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					activeDownloads--;

					if (activeDownloads <= 0) {
						activeDownloads = 0;

						saveIfChanged();

						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheLoader. With EXTRA_MERGE_AND_DELETE, another file's map is
	 * folded into the active cache and that file is removed. Without it, a LOADED reply is applied
	 * only when it names the current file or the file being loaded.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		public AudioCacheLoaderReceiver()
		{

		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.dormevan.songs.safouanee.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

				if ((fileName != null) && (fileName.length() > 0)) {
					boolean loaded = false;

					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

						// Merge the loaded map into the current one, then drop its file.
						if ((fileName != null) && (fileName.length() > 0) &&
								!fileName.equals(currentFile)) {
							// The map is looked up in the registry by file name. If none is
							// registered under that name, nothing is adopted and no LOADED
							// broadcast is sent.
							AudioCacheMap loadedMap = getMap(fileName);

							if (loadedMap != null) {
								loadedMap.deleteListener = mapDeleteListener;
								loadedMap.statusListener = statusChangeListener;

								// loadedMap.mergeFrom receives the current map, and loadedMap then
								// replaces it as the active map; the guard skips merging a map
								// into itself or from null.
								if ((loadedMap != cacheMap) && (cacheMap != null)) {
									loadedMap.mergeFrom(cacheMap);
								}

								cacheMap = loadedMap;

								// Registering the adopted map under currentFile means the next
								// save writes the merged contents to the current file. The source
								// file is then deleted, flagged as not found and dropped from the
								// registry.
								registerMap(currentFile, cacheMap);

								File fileToDelete = getFileStreamPath(fileName);
								String pathToDelete = fileToDelete.getAbsolutePath();

								if (fileToDelete.exists()) {
									// The delete outcome is not acted on; the not-found flag is
									// set regardless.
									DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback()
									{
										@Override
										public void onComplete(boolean success)
										{

										}
									});

									task.execute(pathToDelete);
								}

								markNotFound(AudioCacheService.this, fileName);

								if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
									cacheMaps.remove(fileName);
								}

								loaded = true;
							}
						}

						if (loaded) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else if (fileName.equals(currentFile) || fileName.equals(loadingFile)) {
						// If no map is registered under fileName, setCurrentFile creates an empty
						// one and calls loadFile. That call does nothing when fileName still
						// equals loadingFile, which is why loadingFile is cleared only after this
						// line. Clearing it first would start a second load of the same file.
						setCurrentFile(fileName, true);

						if (fileName.equals(pendingLoad)) {
							pendingLoad = "";
						}

						// Adopting a loaded map counts as a change, so the next saveIfChanged
						// writes it back.
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(fileName);

						loadingFile = "";
					}
				}
			} else if ("com.dormevan.songs.safouanee.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

				if ((fileName != null) && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);

					loadingFile = "";
				}
			} else if ("com.dormevan.songs.safouanee.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

				// In merge mode a missing file is only flagged as not found; no failure is
				// broadcast and loadingFile is left unchanged.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else if ((fileName != null) && fileName.equals(loadingFile)) {
					broadcastFailure();

					loadingFile = "";
				}
			} else if ("com.dormevan.songs.safouanee.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

				// Errors during a merge load are ignored.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					if ((fileName != null) && fileName.equals(loadingFile)) {
						broadcastFailure();

						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the downloader's replies. isCurrentFile compares the reply's cache file name with
	 * currentFile. An event updates the active map if it belongs to the current file or if the map
	 * already holds that URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{

		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

			final boolean isCurrentFile = (audioCacheFileName != null) && audioCacheFileName.equals(currentFile);

			// Marks the item as downloading and tracks it as pending. A transfer started elsewhere
			// for the current file is also tracked, but activeDownloads is not raised for it.
			if ("com.dormevan.songs.safouanee.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0) &&
						(isCurrentFile || cacheMap.hasItem(fromUri))) {
					final String path = intent.getStringExtra(EXTRA_TO_PATH);

					cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

					addPendingDownload(fromUri);

					broadcastDownloading(fromUri, path);
				}
			}

			if ("com.dormevan.songs.safouanee.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrentFile || cacheMap.hasItem(fromUri)) {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);

						cacheMap.setItemFlag(fromUri, true);

						cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}

						// Read before the URI is removed from the pending set, because removing it
						// makes isPending false.
						boolean wasTracked = isCurrentFile || isPending(fromUri);

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, path);

						if (wasTracked) {
							activeDownloads--;

							if (activeDownloads <= 0) {
								activeDownloads = 0;

								saveIfChanged();

								stopForeground(true);
							}
						}
					}

					// Downloads for another cache file are recorded by the updater service.
					if (!isCurrentFile) {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);

						if ((audioCacheFileName != null) && (audioCacheFileName.length() > 0) &&
								(fromUri != null) && (fromUri.length() > 0) &&
								(path != null) && (path.length() > 0)) {
							Intent workIntent = new Intent("com.dormevan.songs.safouanee.AudioCacheUpdater.action.SET_DOWNLOADED",
							                               null,
							                               getApplicationContext(),
							                               AudioCacheUpdater.class);

							workIntent.putExtras(intent.getExtras());

							workIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
							workIntent.putExtra(EXTRA_KEY, fromUri);
							workIntent.putExtra(EXTRA_PATH, path);

							ContextCompat.startForegroundService(AudioCacheService.this, workIntent);
						}
					}
				}
			} else if ("com.dormevan.songs.safouanee.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0) &&
						(isCurrentFile || cacheMap.hasItem(fromUri))) {
					// Both counts default to 0 and are cast to int for setProgress, so sizes must
					// stay below 2^31 bytes to display correctly.
					long bytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
					long max = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
					String path = intent.getStringExtra(EXTRA_TO_PATH);
					String fileName = "";

					if (path != null) {
						String baseName = path;

						// The notification shows only the base name: "/files/a/song.mp3" becomes
						// "song.mp3". The backslash is tried only when the path has no '/'.
						int sep = baseName.lastIndexOf('/');

						if (sep < 0) {
							sep = baseName.lastIndexOf('\\');
						}

						if (sep >= 0) {
							baseName = baseName.substring(sep + 1);
						}

						fileName = baseName;
					}

					Notification n = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) max, (int) bytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, n);
				}
			} else if ("com.dormevan.songs.safouanee.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0) &&
						(isCurrentFile || cacheMap.hasItem(fromUri))) {
					cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

					// Only tracked transfers release a slot, matching the increments made in
					// download().
					if (isCurrentFile || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			} else if ("com.dormevan.songs.safouanee.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

				if ((fromUri != null) && (fromUri.length() > 0) &&
						(isCurrentFile || cacheMap.hasItem(fromUri))) {
					cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);

					String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

					// A reply with a message produces an item-specific error; one without a
					// message produces the generic failure broadcast.
					if (error != null && error.length() > 0) {
						broadcastErrorFor(fromUri, error);
					} else {
						broadcastFailure();
					}

					if (isCurrentFile || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);

							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;

						if (activeDownloads <= 0) {
							activeDownloads = 0;

							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean downloadItem(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the item is already pending, already cached with its file on disk, or
	 * handed to the downloader. It returns false with nothing changed for an empty URI, a missing
	 * map, or no connection. A cached entry whose file is gone falls through and is downloaded
	 * again.
	 */
	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// If the item is already pending, report success.
		if (isPending(fromUri)) {
			return true;
		}

		Notification n = getNotificationBuilder().setContentText("").build();

		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
			if (!overwrite && cacheMap.isFileCached(fromUri)) {
				String path = cacheMap.getFilePath(fromUri);
				File file = new File(path);

				if (file.exists()) {
					cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);

					broadcastInCache(fromUri, path);

					return true;
				}
			}

			if (ConnectionChecker.isConnected()) {
				// The counter goes up and the service enters the foreground only for a download
				// that is handed on; the downloader's reply undoes both.
				activeDownloads++;

				startForeground(R.id.audio_download_notification, n);

				cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);

				//noinspection ResultOfMethodCallIgnored
				new File(cacheMap.getDirectory()).mkdirs();

				// The target path is assigned to the item and then read back through getFilePath
				// for EXTRA_TO_PATH.
				String toPath = cacheMap.makeFilePath(fromUri);

				cacheMap.setItemPath(fromUri, toPath);

				// Hand the transfer to the downloader service.
				Intent workIntent = new Intent(this, FileDownloader.class);

				workIntent.putExtra(EXTRA_FROM_URI, fromUri);
				workIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
				workIntent.putExtra("com.dormevan.songs.safouanee.extra.ACCEPT_HEADER", "audio/*");
				workIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				workIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				workIntent.putExtra("com.dormevan.songs.safouanee.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null) {
					workIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				}

				// The downloader is always told not to overwrite. The overwrite argument only
				// decides whether the in-cache check above is skipped.
				workIntent.putExtra(EXTRA_OVERWRITE, false);

				ArrayList<String> badTypes = new ArrayList<>();

				badTypes.add("text/html");

				workIntent.putStringArrayListExtra("com.dormevan.songs.safouanee.extra.UNACCEPTABLE_MIME_TYPES", badTypes);

				startService(workIntent);

				// Recorded as pending so a repeated request for the same URI returns at the top of
				// download() instead of starting a second transfer.
				addPendingDownload(fromUri);

				return true;
			}
		}

		return false;
	}

	/**
	 * Returns false when offline, when the URI is empty, or when the item is not cached. Otherwise
	 * it returns true. An existing file is deleted in the background and the outcome is broadcast.
	 * If the file is already missing, the item is reset to unflagged and READY at once, with no
	 * broadcast. An empty stored path leaves the item unchanged.
	 */
	public final boolean deleteItem(final String fromUri)
	{
		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0) && ConnectionChecker.isConnected()) {
			if (cacheMap.isFileCached(fromUri)) {
				// If the file isn't there, but we told it was, recover.
				String path = cacheMap.getFilePath(fromUri);

				if ((path != null) && (path.length() > 0)) {
					File file = new File(path);
					if (file.exists()) {
						// Attempt to delete the item.
						DeleteTask task = new DeleteTask(new DeleteTask.DeleteCallback()
						{
							@Override
							public void onComplete(boolean success)
							{
								if (success) {
									cacheMap.setItemFlag(fromUri, false);
									cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);

									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});

						task.execute(path);

						return true;
					} else {
						cacheMap.setItemFlag(fromUri, false);
						cacheMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);
					}
				}

				return true;
			}
		}

		return false;
	}

	/**
	 * These API methods delegate to the active map, with fallbacks when there is none: false, an
	 * empty path, CacheItem.empty(), or no action.
	 */
	public final boolean containsItem(String key)
	{
		if (cacheMap != null) {
			return cacheMap.hasItem(key);
		}

		return false;
	}

	public final String getFilePath(String key)
	{
		if (cacheMap != null) {
			return cacheMap.getFilePath(key);
		}

		return "";
	}

	public final boolean isFileCached(String key)
	{
		if (cacheMap != null) {
			return cacheMap.isFileCached(key);
		}

		return false;
	}

	public final CacheItem getItem(String key)
	{
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}

		return CacheItem.empty();
	}

	public final void setItemFlag(String key, boolean flag)
	{
		if (cacheMap != null) {
			cacheMap.setItemFlag(key, flag);
		}
	}

	public final void setItemProgress(String key, int progress)
	{
		if (cacheMap != null) {
			cacheMap.setItemProgress(key, progress);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheStatus status)
	{
		if (cacheMap != null) {
			cacheMap.setItemStatus(key, status);
		}
	}

	/**
	 * ArraySet keeps the usually small set compact; it is created on first use because the set is
	 * nulled whenever it empties.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}

		pendingDownloads.add(key);
	}

	/**
	 * Null-safe for both an absent set and a null key.
	 */
	final boolean isPending(String key)
	{
		return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
	}

	final void saveFile(String fileName)
	{
		startSave(fileName, cacheMap);
	}

	/**
	 * loadingFile is set before the loader starts so that the LOADED reply is accepted and a
	 * repeat request is skipped. If this name was the deferred load, the deferral is cleared.
	 */
	final void loadFile(String fileName)
	{
		if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFile)) {
			Intent workIntent = new Intent(this, AudioCacheLoader.class);

			workIntent.putExtra(EXTRA_FILENAME, fileName);

			loadingFile = fileName;

			startService(workIntent);

			if (fileName.equals(pendingLoad)) {
				pendingLoad = "";
			}
		}
	}

	/**
	 * Switches the active cache to fileName. If no map is registered under that name, a fresh
	 * empty map is registered and a load is started. Otherwise the registered map is adopted,
	 * optionally merging in the current map. The delete and status listeners are attached either
	 * way, and currentFile changes last.
	 */
	final void setCurrentFile(String fileName, boolean mergeWithCurrent)
	{
		AudioCacheMap newMap = getMap(fileName);

		if (newMap == null) {
			cacheMap = new AudioCacheMap(mapDeleteListener);
			cacheMap.statusListener = statusChangeListener;

			registerMap(fileName, cacheMap);

			loadFile(fileName);
		} else {
			newMap.deleteListener = mapDeleteListener;
			newMap.statusListener = statusChangeListener;

			if (mergeWithCurrent && (cacheMap != null) && (newMap != cacheMap)) {
				newMap.mergeFrom(cacheMap);
			}

			cacheMap = newMap;
		}

		currentFile = fileName;
	}

	/**
	 * The map is registered under the file name before the saver starts, which ties that name to
	 * the map being saved. A request for a name already being saved is skipped; a different name
	 * replaces savingFile, so the earlier save's reply will then be ignored.
	 */
	private void startSave(String fileName, AudioCacheMap mapToSave)
	{
		if ((fileName != null) && (fileName.length() > 0) && (mapToSave != null)) {
			if (!fileName.equals(savingFile)) {
				Intent workIntent = new Intent(this, AudioCacheSaver.class);

				registerMap(fileName, mapToSave);

				workIntent.putExtra(EXTRA_FILENAME, fileName);

				savingFile = fileName;

				ContextCompat.startForegroundService(this, workIntent);
			}
		}
	}

	final void broadcastDownloading(String fromUri, String path)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(BC_DOWNLOADING);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra(EXTRA_FROM_URI, fromUri);
		bcIntent.putExtra(EXTRA_TO_PATH, path);

		localBroadcaster.sendBroadcast(bcIntent);
	}

	/**
	 * Sent when download() finds the file already cached and on disk, instead of starting a
	 * transfer.
	 */
	final void broadcastInCache(String fromUri, String path)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(BC_ALREADY_IN_CACHE);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra(EXTRA_FROM_URI, fromUri);
		bcIntent.putExtra(EXTRA_TO_PATH, path);

		localBroadcaster.sendBroadcast(bcIntent);
	}

	final void broadcastStatusChanged(String fromUri, CacheItem.CacheStatus status)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(BC_STATUS_CHANGE);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status travels as its enum name, so status must not be null.
		bcIntent.putExtra(EXTRA_STATUS, status.name());
		bcIntent.putExtra(EXTRA_FILE, fromUri);

		localBroadcaster.sendBroadcast(bcIntent);
	}

	final void broadcastSaved(String fileName)
	{
		Intent bcIntent = new Intent();
		bcIntent.setAction(BC_SAVED);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);

		bcIntent.putExtra(EXTRA_FILENAME, fileName);

		localBroadcaster.sendBroadcast(bcIntent);
	}
}
