/*
 * Tests Audio573050_PlaylistManager by handing each action straight to onHandleIntent. They cover
 * expanding the resource arrays into a playlist and saving it, loading a saved file, including
 * missing, empty-named and stale files, saving the current playlist, cancelling, and the status
 * kept in shared preferences. Broadcasts are recorded after Host.reset(), and last() prints the
 * newest as its action without the prefix plus its STATUS extra. expandAndSave gives the tests
 * that need a saved file a known playlist.
 */
package com.dormevan.songs.safouanee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
  /**
   * Actions are built as PREFIX + "action.NAME" and broadcasts arrive as PREFIX +
   * "broadcast.NAME".
   */
  static final String PREFIX = Audio573050_PlaylistManager.getActionPrefix();
  static final String EXTRA = Audio573050.EXTRA_PREFIX;

  Audio573050_PlaylistManager manager;
  List<Intent> got;

  @Before
  public void setUp() throws Exception
  {
    Host.reset();
    this.manager = Robolectric.buildService(Audio573050_PlaylistManager.class).create().get();
    // Recorded after reset() so the receiver sits on the LocalBroadcastManager instance that the
    // manager will use.
    this.got = Host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
  }

  Intent intent(String action, String filename)
  {
    return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
  }

  void handle(Intent intent)
  {
    // The work runs synchronously on the test thread, but local broadcasts arrive through the main
    // looper, so idle() delivers them before any assertion.
    this.manager.onHandleIntent(intent);
    Host.idle();
  }

  String last()
  {
    Intent intent = this.got.get(this.got.size() - 1);
    // A broadcast without STATUS prints as "null", e.g. "broadcast.PLAYLIST_SAVED null".
    return intent.getAction().substring(PREFIX.length()) + " " + intent.getStringExtra(EXTRA + "STATUS");
  }

  PlaylistStatus status()
  {
    return Audio573050_PlaylistManager.getStoredStatus(Host.app());
  }

  void expandAndSave(String filename)
  {
    // An empty playlist with id "songs" and name "Songs"; EXPAND fills its tracks from the four
    // resource arrays.
    Audio573050_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("songs", "Songs").build());
    handle(intent("EXPAND", filename)
      .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
      .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
      .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
      .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
      .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
  }

  @Test
  public void expandBuildsTracksFromTheArraysAndSaves()
  {
    expandAndSave("list");

    // The first broadcast is EXPANDED and the last is SAVED, because SAVE_AFTER_EXPANDING is set.
    assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", this.got.get(0).getAction());
    assertEquals("broadcast.PLAYLIST_SAVED null", last());
    assertEquals(PlaylistStatus.SAVED, status());
    assertTrue(Host.app().getFileStreamPath("list").exists());
    Playlist playlist = Audio573050_PlaylistManager.getCurrentPlaylist();
    assertEquals(3, playlist.tracks.size());
    // The manager hands AudioService the very same instance, not a copy.
    assertSame(playlist, AudioService.playlist);
    assertEquals("Third Song", playlist.tracks.get(2).title);
    assertEquals("http://127.0.0.1:8765/third.wav", playlist.tracks.get(2).url);
  }

  @Test
  public void expandWithoutPlaylistFails()
  {
    // After reset() there is no current playlist to expand into, so the manager reports
    // ERROR_EXPANDING.
    handle(intent("EXPAND", "list"));

    assertEquals("broadcast.ERROR ERROR_EXPANDING", last());
  }

  @Test
  public void loadReadsTheSavedFile()
  {
    expandAndSave("list");
    // Clearing the current playlist makes the LOAD below rebuild it from the file.
    Audio573050_PlaylistManager.setCurrentPlaylist(null);

    handle(Audio573050_PlaylistManager.createLoadIntent(Host.app(), "list"));

    assertEquals("broadcast.PLAYLIST_LOADED null", last());
    assertEquals("songs", this.got.get(this.got.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist playlist = Audio573050_PlaylistManager.getCurrentPlaylist();
    assertSame(playlist, AudioService.playlist);
    assertEquals("Songs", playlist.name);
    assertEquals("An MP3 of silence without tags", playlist.tracks.get(1).description);
    assertEquals("audio/x-wav", playlist.tracks.get(2).type);
    assertEquals(PlaylistStatus.FRESH, status());
  }

  @Test
  public void loadFailures() throws Exception
  {
    handle(Audio573050_PlaylistManager.createLoadIntent(Host.app(), "none"));
    // A missing file is reported as NOT_LOADED, while an empty filename below is reported as an
    // ERROR.
    assertEquals("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", last());

    handle(Audio573050_PlaylistManager.createLoadIntent(Host.app(), ""));
    assertEquals("broadcast.ERROR ERROR_LOADING", last());

    expandAndSave("old");
    Thread.sleep(20);
    // The file is at least 20 ms old and the limit is 10 ms, so 20 > 10 and the load reports
    // STALE.
    handle(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    assertEquals("broadcast.PLAYLIST_NOT_LOADED STALE", last());
  }

  @Test
  public void saveWritesTheCurrentPlaylist()
  {
    // No current playlist after reset(), so there is nothing to save.
    handle(intent("SAVE", "list"));
    assertEquals("broadcast.ERROR ERROR_SAVING", last());

    Audio573050_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("songs", "Songs").build());
    handle(intent("SAVE", "list"));

    assertEquals("broadcast.PLAYLIST_SAVED null", last());
    assertTrue(Host.app().getFileStreamPath("list").exists());
  }

  @Test
  public void cancelStopsLoadAndExpansion()
  {
    expandAndSave("list");
    // CANCEL goes through onStartCommand, not onHandleIntent; both the LOAD and the EXPAND after
    // it report CANCELLED.
    this.manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

    handle(Audio573050_PlaylistManager.createLoadIntent(Host.app(), "list"));
    assertEquals("broadcast.ERROR CANCELLED_LOADING", last());

    handle(intent("EXPAND", "list"));
    assertEquals("broadcast.ERROR CANCELLED_EXPANDING", last());
  }

  @Test
  public void statusQueriesReadTheStoredStatus()
  {
    assertEquals(PlaylistStatus.UNKNOWN, status());
    // Writes the status straight into the preferences file that the manager reads; EXPANDING makes
    // all three queries true.
    Host.app().getSharedPreferences("com.dormevan.songs.safouanee.Audio573050.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();

    assertTrue(Audio573050_PlaylistManager.isExpanding(Host.app()));
    assertTrue(Audio573050_PlaylistManager.isLoading(Host.app()));
    assertTrue(Audio573050_PlaylistManager.isSaving(Host.app()));

    handle(intent("SAVE", "list"));
    // Handling a SAVE replaces the stored status, so isSaving no longer holds.
    assertFalse(Audio573050_PlaylistManager.isSaving(Host.app()));
  }
}
