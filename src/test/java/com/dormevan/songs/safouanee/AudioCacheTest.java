/*
 * Robolectric tests of AudioCacheService against a local HTTP server that serves a fake MP3 and an
 * HTML page. They cover download and cache hits, download errors and offline refusal, delete,
 * saving and loading the cache file, merging an old file, and a download recorded in the file that
 * was current when it started. Each test drives the service directly, runs what it started through
 * Host, and checks the local broadcasts that the got list collected. actions() reduces that list
 * to short names so that a whole sequence can be compared as one string.
 */
package com.dormevan.songs.safouanee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
  /**
   * Only the bytes matter, since the download test compares the saved file with them; the served
   * type comes from the server header, not from this content.
   */
  static final byte[] SONG = "ID3 not really a song".getBytes();

  HttpServer server;
  AudioCacheService service;
  List<Intent> got;
  String song;

  @Before
  public void setUp() throws Exception
  {
    // Triples of path, Content-Type and body; /page is served as text/html so that a download of
    // it fails.
    this.server = Host.serve("/song.mp3", "audio/mpeg", SONG, "/page", "text/html; charset=utf-8", "<html/>".getBytes());
    this.song = Host.url(this.server, "/song.mp3");
    // Runs after the server setup but before the service and the receivers are created, because it
    // nulls the shared LocalBroadcastManager and the cache maps these would otherwise use.
    Host.reset();
    // reset() nulls this context, so it must be set again before any connectivity check.
    ConnectionChecker.setContext(Host.app());
    this.service = Robolectric.buildService(AudioCacheService.class).create().get();
    // Registered after reset() on the new LocalBroadcastManager instance; a receiver on the old
    // one would miss every broadcast.
    this.got = Host.record(AudioCacheService.BC_DOWNLOADING, AudioCacheService.BC_DOWNLOADED, AudioCacheService.BC_ALREADY_IN_CACHE,
      AudioCacheService.BC_ERROR, AudioCacheService.BC_DELETED, AudioCacheService.BC_SAVED, AudioCacheService.BC_LOADED);
  }

  @After
  public void tearDown()
  {
    this.server.stop(0);
    // Removes the downloaded file at the path that an empty map makes for the song URL, so later
    // tests do not start with it cached.
    new File(AudioCacheMap.EMPTY.makeFilePath(this.song)).delete();
  }

  Intent action(String action, String fromUri)
  {
    return new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
  }

  String actions()
  {
    StringBuilder text = new StringBuilder();
    for (Intent intent : this.got)
    {
      // Keeps only the text after the last dot, so an action ending in ".DOWNLOADED" becomes
      // "DOWNLOADED".
      text.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)).append(' ');
    }
    // Trim drops the trailing space; an empty list gives "".
    return text.toString().trim();
  }

  void download() throws Exception
  {
    // Calls onStartCommand directly as the system would; runStarted then runs whatever services
    // that command started and delivers the main-thread posts.
    this.service.onStartCommand(action(AudioCacheService.ACTION_DOWNLOAD, this.song), 0, 1);
    Host.runStarted();
  }

  @Test
  public void downloadKeepsTheServedFile() throws Exception
  {
    final NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    final Notification[] shown = new Notification[1];
    IntentFilter progress = new IntentFilter(FileDownloader.BROADCAST + "PROGRESS");
    progress.addCategory(Intent.CATEGORY_DEFAULT);
    // Each PROGRESS broadcast overwrites shown[0], so after the download it holds the notification
    // as it stood at the last progress report.
    LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        shown[0] = shadowOf(notifications).getNotification(R.id.audio_download_notification);
      }
    }, progress);

    download();

    assertEquals("DOWNLOADING DOWNLOADED", actions());
    // Index 1 is the DOWNLOADED broadcast, which carries the path the file was written to.
    String path = this.got.get(1).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
    assertEquals(this.service.getFilePath(this.song), path);
    assertTrue(this.service.isFileCached(this.song));
    assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
    // The last progress value equals the whole body length, here the length of SONG.
    assertEquals(SONG.length, shown[0].extras.getInt(Notification.EXTRA_PROGRESS));

    download();
    // A second request for the same URL adds only ALREADY_IN_CACHE, with no new DOWNLOADING.
    assertEquals("DOWNLOADING DOWNLOADED ALREADY_IN_CACHE", actions());
    assertTrue("a cache hit leaves the foreground", shadowOf(this.service).isForegroundStopped());
  }

  @Test
  public void downloadErrors() throws Exception
  {
    String page = Host.url(this.server, "/page");
    this.service.onStartCommand(action(AudioCacheService.ACTION_DOWNLOAD, page), 0, 1);
    Host.runStarted();

    assertEquals("DOWNLOADING ERROR", actions());
    assertEquals(page, this.got.get(1).getStringExtra(AudioCacheService.EXTRA_FILE));
    // The error message names the unwanted content type that the server sent.
    assertTrue(this.got.get(1).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
    assertFalse(this.service.isFileCached(page));

    // With no active network, download returns false at once and starts no service.
    shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    assertFalse(this.service.download(this.song, false, false, null));
    assertNull(shadowOf(Host.app()).getNextStartedService());
    assertTrue(shadowOf(this.service).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheFile() throws Exception
  {
    download();
    File file = new File(this.service.getFilePath(this.song));

    this.service.onStartCommand(action(AudioCacheService.ACTION_DELETE, this.song), 0, 1);
    // The delete finishes off this thread, so await polls up to 500 times at 10 ms, about five
    // seconds, before it fails.
    Host.await(() -> actions().endsWith("DELETED"));

    assertFalse(file.exists());
    assertFalse(this.service.isFileCached(this.song));
  }

  @Test
  public void saveThenLoadOnAFreshService() throws Exception
  {
    // "cache" has not been written yet, so making it current reports ERROR.
    this.service.setCurrentFile("cache", false);
    Host.runStarted();
    assertEquals("a missing file", "ERROR", actions());

    this.service.setItemStatus("key", CacheItem.CacheStatus.DOWNLOADED);
    this.service.setItemFlag("key", true);
    this.service.cacheMap.setItemPath("key", "/music/key.mp3");
    // With EXTRA_ONLY_IF_CHANGED set, the save still happens because the status, flag and path
    // above changed the map.
    this.service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
    Host.runStarted();
    assertEquals("ERROR SAVED", actions());
    assertTrue(Host.app().getFileStreamPath("cache").exists());

    this.service.onDestroy();
    // Drops the in-memory map for "cache", so the fresh service must read the item back from the
    // file.
    AudioCacheService.registerMap("cache", null);
    AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
    fresh.setCurrentFile("cache", false);
    Host.runStarted();

    assertEquals("ERROR SAVED LOADED", actions());
    assertTrue(fresh.isFileCached("key"));
    assertEquals("/music/key.mp3", fresh.getFilePath("key"));
    assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.getItem("key").status);
  }

  @Test
  public void loadOfAnotherFileMakesItCurrent() throws Exception
  {
    AudioCacheMap other = new AudioCacheMap(null);
    other.setItemPath("otherKey", "/music/other.mp3");
    other.setItemFlag("otherKey", true);
    // Writes a file unknown to the service, so the LOAD below has to read it from disk.
    other.writeTo(Host.app(), "other");
    Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "other");

    this.service.onStartCommand(load, 0, 1);
    Host.runStarted();
    assertEquals("LOADED", actions());
    assertTrue(this.service.isFileCached("otherKey"));

    this.service.onStartCommand(load, 0, 1);
    Host.runStarted();
    // Loading the file that is already current still loads it and broadcasts again.
    assertEquals("a second load is not blocked", "LOADED LOADED", actions());
  }

  @Test
  public void mergeTakesAnOldFileAndDeletesIt() throws Exception
  {
    AudioCacheMap old = new AudioCacheMap(null);
    old.setItemPath("oldKey", "/music/old.mp3");
    old.setItemFlag("oldKey", true);
    old.writeTo(Host.app(), "old");
    this.service.setCurrentFile("cache", false);
    this.service.setItemStatus("key", CacheItem.CacheStatus.READY);

    // Builds AudioCacheLoader directly; if it is an IntentService its work runs on this thread.
    Host.run(new Intent(Host.app(), AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "old").putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
    Host.await(() -> !Host.app().getFileStreamPath("old").exists());

    assertTrue(this.service.isFileCached("oldKey"));
    // The merge adds the old file's item and keeps the one already in the current map.
    assertTrue(this.service.containsItem("key"));
    assertTrue(AudioCacheService.isNotFound(Host.app(), "old"));
  }

  @Test
  public void downloadForAnotherFileIsRecordedThere() throws Exception
  {
    this.service.setCurrentFile("a", false);
    Host.runStarted();
    // No runStarted here, so the download runs only after "b" has become current.
    this.service.onStartCommand(action(AudioCacheService.ACTION_DOWNLOAD, this.song), 0, 1);
    this.service.setCurrentFile("b", false);
    Host.runStarted();

    // The result goes into file "a", where the download started; b's in-memory map stays without
    // it.
    assertEquals("two missing files, then the download and the save of b", "ERROR ERROR DOWNLOADED SAVED", actions());
    AudioCacheMap saved = new AudioCacheMap(null);
    // A separate map read from disk checks what was saved for "a" without touching the service.
    saved.readFrom(Host.app(), "a");
    assertTrue(saved.isFileCached(this.song));
    assertFalse(this.service.isFileCached(this.song));
  }
}
