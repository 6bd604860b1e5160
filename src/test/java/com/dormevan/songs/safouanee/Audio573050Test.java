/*
 * Robolectric tests of the Audio573050 screen, driven through Host. On a first start the screen
 * lists the three titles from the resource arrays and saves the playlist file. A second start with
 * that file on disk sends a LOAD action instead, and the stored status ends as FRESH rather than
 * SAVED. The last test checks the header's measured size against the root view. setUp clears the
 * statics first so that no test inherits a playlist or cache map from another.
 */
package com.dormevan.songs.safouanee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio573050Test
{
  /**
   * Expected list contents in order; assertEquals on two lists also compares their order.
   */
  static final List<String> TITLES = Arrays.asList("First Song", "Second Song", "Third Song");

  @Before
  public void setUp() throws Exception
  {
    // Without this, a current playlist or cache map left by an earlier test would let a "first"
    // start skip expansion.
    Host.reset();
  }

  /**
   * Reads the items the list's adapter holds rather than the views on screen, so rows that were
   * never laid out still count; each item must be a String or the cast throws.
   */
  static List<String> titles(Audio573050 activity)
  {
    ListView list = (ListView) activity.findViewById(R.id.tracks);
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++)
    {
      titles.add((String) list.getItemAtPosition(i));
    }
    return titles;
  }

  @Test
  public void firstStartListsTheArraysAndSavesThePlaylist() throws Exception
  {
    Audio573050 activity = Host.start().get();
    // Runs the playlist and cache services the activity started, so the list is filled and the
    // file written before the asserts.
    Host.runStarted();

    assertEquals(TITLES, titles(activity));
    assertTrue(activity.getFileStreamPath(Audio573050.PLAYLIST_FILE).exists());
    assertEquals(PlaylistStatus.SAVED, Audio573050_PlaylistManager.getStoredStatus(activity));
    assertNotNull("the cache file is the bound cache's current one", AudioCacheService.getMap(Audio573050.AUDIO_CACHE_FILE));
    assertTrue(ConnectionChecker.isConnected());
  }

  @Test
  public void startWithASavedFileLoadsIt() throws Exception
  {
    Host.start();
    Host.runStarted();
    // Drops the in-memory playlist but leaves the saved file on disk, so the second start has to
    // load it.
    Host.reset();

    Audio573050 activity = Host.start().get();
    // Peek rather than get, so that runStarted below still finds and runs the LOAD intent.
    Intent load = shadowOf(Host.app()).peekNextStartedService();
    assertEquals(Audio573050_PlaylistManager.getActionPrefix() + "action.LOAD", load.getAction());
    Host.runStarted();

    assertEquals(TITLES, titles(activity));
    assertEquals(PlaylistStatus.FRESH, Audio573050_PlaylistManager.getStoredStatus(activity));
  }

  @Test
  public void headerKeepsItsDrawablesRatioWithinTheCap()
  {
    Audio573050 activity = Host.start().get();
    View root = activity.findViewById(R.id.root);
    View header = activity.findViewById(R.id.header);
    // The layout pass only runs when the main looper idles, so the sizes are read after idle().
    header.requestLayout();
    Host.idle();

    // A one-pixel tolerance absorbs rounding: for a root 800 high the header is 200 high, give or
    // take one pixel.
    assertEquals(root.getMeasuredHeight() * 0.25, header.getMeasuredHeight(), 1);
    assertEquals(2 * header.getMeasuredHeight(), header.getMeasuredWidth(), 1);
    assertTrue(header.getMeasuredWidth() < root.getMeasuredWidth());
  }
}
