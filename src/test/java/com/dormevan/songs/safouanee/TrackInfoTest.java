/*
 * Tests what tapping a track on the screen does. A progress dialog shows while the info is
 * fetched, then comes a dialog with the ID3v1 artist, album and year for a tagged MP3, title and
 * description alone for other tracks, or a toast when the request fails. setUp serves a 1128-byte
 * MP3 ending in a 128-byte tag, an untagged MP3 and a WAV, and adds a 404 path and a port with
 * nothing listening. Its playlist is set before the screen starts.
 */
package com.dormevan.songs.safouanee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
  HttpServer server;
  Audio573050 activity;

  @Before
  public void setUp() throws Exception
  {
    Host.reset();
    // 3 + 30 + 30 + 30 + 4 + 31 = 128 bytes; the last 31 cover the comment and the genre byte.
    byte[] tag = ("TAG" + pad("Tag Title", 30) + pad("An Artist", 30) + pad("An Album", 30) + "1999" + pad("", 31)).getBytes("ISO-8859-1");
    // 1000 zero bytes padded to 1128, and the tag is copied into bytes 1000 to 1127, the file's
    // last 128.
    byte[] tagged = Arrays.copyOf(new byte[1000], 1128);
    System.arraycopy(tag, 0, tagged, 1000, 128);
    this.server = Host.serve("/tagged.mp3", "audio/mpeg", tagged, "/plain.mp3", "audio/mpeg", new byte[1000], "/sound.wav", "audio/x-wav", new byte[1000]);
    // Opening and then closing a socket yields a port with nothing listening, so a request there
    // cannot connect.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    String[] urls = { Host.url(this.server, "/tagged.mp3"), Host.url(this.server, "/plain.mp3"), Host.url(this.server, "/sound.wav"),
      Host.url(this.server, "/missing.mp3"), "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3" };
    String[] titles = { "Tagged", "Plain", "Sound", "Missing", "Gone" };
    // The titles array also fills the other three per-track arrays, which is why each dialog's
    // message ends with the title.
    Audio573050_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("test", "Test").addTracks(urls, titles, titles, titles).build());
    this.activity = Host.start().get();
  }

  @After
  public void tearDown()
  {
    this.server.stop(0);
  }

  static String pad(String text, int length)
  {
    // Appends length NUL chars and cuts to length, e.g. pad("An Album", 30) is 8 letters plus 22
    // NULs; longer text is truncated.
    return (text + new String(new char[length])).substring(0, length);
  }

  /** Taps a track: dialog 3 shows until the info is had, then the last dialog is returned. */
  Dialog tap(int position) throws Exception
  {
    ((ListView) this.activity.findViewById(R.id.tracks)).performItemClick(null, position, position);
    final Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress instanceof ProgressDialog);
    assertTrue(progress.isShowing());
    // Dialog 3 is the progress dialog; its removal marks the end of the request.
    Host.await(() -> shadowOf(this.activity).getDialogById(3) == null);
    return ShadowDialog.getLatestDialog();
  }

  static String text(Dialog dialog)
  {
    return shadowOf((AlertDialog) dialog).getTitle() + "|" + shadowOf((AlertDialog) dialog).getMessage();
  }

  @Test
  public void taggedMp3ShowsItsTags() throws Exception
  {
    // The message lists artist, album and year, then the description.
    assertEquals("Tagged|Artist: An Artist\nAlbum: An Album\nYear: 1999\nTagged", text(tap(0)));
  }

  @Test
  public void mp3WithoutTagShowsEmptyTagsInANewDialog() throws Exception
  {
    tap(0);
    // Tapping the untagged file after the tagged one checks that the first file's tags do not
    // carry over into a new dialog.
    Dialog dialog = tap(1);

    assertEquals("Plain|Plain", text(dialog));
    assertTrue(dialog.isShowing());
    assertEquals("", this.activity.infoArtist + this.activity.infoAlbum + this.activity.infoYear);
  }

  @Test
  public void otherTypesShowTitleAndDescription() throws Exception
  {
    assertEquals("Sound|Sound", text(tap(2)));
    assertTrue(this.activity.infoReady);
  }

  @Test
  public void failuresShowAToast() throws Exception
  {
    // A 404 leaves no info dialog, so the newest dialog is still the progress one and a toast is
    // shown instead.
    assertTrue(tap(3) instanceof ProgressDialog);
    assertEquals(this.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    // The error begins with the HTTP code, as in "404 Not Found".
    assertTrue(this.activity.infoError, this.activity.infoError.startsWith("404"));
    assertFalse(this.activity.infoReady);

    tap(4);
    assertEquals(2, ShadowToast.shownToastCount());
    // Nothing listens on the closed port, so the connection fails with an IOException whose text
    // contains "Connect".
    assertTrue(this.activity.infoError, this.activity.infoError.contains("Connect"));
  }
}
