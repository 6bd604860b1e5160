/*
 * Shows the current playlist's track titles in a list and, on a tap, fetches that track's info and
 * shows it in a dialog. At start it registers for the playlist manager's local broadcasts. It then
 * either shows the playlist that is already current or starts a load. A not-loaded broadcast leads
 * to expanding a new playlist, and the other two broadcasts lead to showing it. A tap starts a
 * TrackInfoRequest whose main-thread answer goes through answerTrackInfo to a helper class, which
 * fills the shared info fields and shows dialog 2, or shows a toast on failure.
 */
package com.dormevan.songs.safouanee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The playlist screen: a header image above the playlist's track titles. A tap on a track shows
 * its info in dialog 2, with dialog 3 up while the info is fetched.
 */
public class Audio573050 extends Activity
{
  /**
   * Passed as the file name both to the load intent and to the expand intent, so both work on the
   * same stored playlist.
   */
  static final String PLAYLIST_FILE = "playlist";
  static final String AUDIO_CACHE_FILE = "audio_cache";
  static final String EXTRA_PREFIX = "com.dormevan.songs.safouanee.PlaylistManager.extra.";

  /**
   * These info fields are shared state: the helper classes write them, and writeInfoText and
   * onCreateDialog(2) read them.
   */
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoYear;
  String infoComment;
  String infoDescription;
  /**
   * Set only by TrackInfoCallback.onError for HTTP and I/O codes, and cleared when info is shown.
   */
  String infoError;
  String infoText;
  /**
   * False from a tap until dialog 2's text is written; the Launch test waits on it.
   */
  boolean infoReady;

  /**
   * List positions index into this playlist's tracks, so it must be the playlist whose titles the
   * adapter holds.
   */
  Playlist playlist;
  ArrayAdapter<String> titles;

  final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // The filter admits only three actions, so every other action here is PLAYLIST_LOADED or
      // PLAYLIST_EXPANDED.
      if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
      {
        expandPlaylist();
      }
      else
      {
        showPlaylist();
      }
    }
  };

  final ServiceConnection cacheConnection = new ServiceConnection()
  {
    @SuppressWarnings("unchecked")
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
      ((ServiceBinder<AudioCacheService>) binder).getService().setCurrentFile(AUDIO_CACHE_FILE, false);
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio573050);

    // ConnectionChecker keeps the application context, not this activity.
    ConnectionChecker.setContext(this);

    this.titles = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
    ListView list = (ListView) findViewById(R.id.tracks);
    list.setAdapter(this.titles);
    // The position maps onto playlist.tracks because showPlaylist fills the titles from that same
    // list in order.
    list.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(this.playlist.tracks.get(position)));

    String prefix = Audio573050_PlaylistManager.getActionPrefix() + "broadcast.";
    IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
    filter.addAction(prefix + "PLAYLIST_EXPANDED");
    filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered before the load service is started below, since a local broadcast sent with no
    // receiver is lost.
    LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);

    if (Audio573050_PlaylistManager.getCurrentPlaylist() != null)
    {
      showPlaylist();
    }
    else
    {
      // The load service answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver
      // takes over from there.
      startService(Audio573050_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy()
  {
    // Undoes the registration and the bind made in onCreate.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
    unbindService(this.cacheConnection);
    super.onDestroy();
  }

  void showPlaylist()
  {
    this.playlist = Audio573050_PlaylistManager.getCurrentPlaylist();
    // Clearing first keeps repeated broadcasts from adding titles twice; for example, LOADED
    // followed by EXPANDED still leaves one title per track.
    this.titles.clear();
    for (AudioItem item : this.playlist.tracks)
    {
      this.titles.add(item.title);
    }
  }

  /**
   * No playlist file yet: a new playlist is expanded from the app's track arrays and saved, so the
   * next start loads it.
   */
  void expandPlaylist()
  {
    // The new playlist is made current before the service starts, so a later showPlaylist finds
    // it.
    Audio573050_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("songs", getString(R.string.app_name)).build());

    Intent intent = new Intent(Audio573050_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio573050_PlaylistManager.class);
    intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
    intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
    intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
    intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
    intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILE);
    intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
    startService(intent);
  }

  void showTrackInfo(AudioItem item)
  {
    // Reset before the progress dialog so a waiter cannot see the previous track's result.
    this.infoReady = false;
    showDialog(3);
    new TrackInfoRequest(item, new TrackInfoCallback(this, item)).start();
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    if (id == 2)
    {
      // A managed dialog is built once and then reused, which is why removeInfoDialog runs before
      // each new showDialog(2).
      return new AlertDialog.Builder(this)
        .setTitle(this.infoTitle)
        .setMessage(this.infoText)
        .setPositiveButton(android.R.string.ok, null)
        .create();
    }
    if (id == 3)
    {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      // Not cancelable: only removeDialog(3) in InfoWithTags, InfoWithoutTags or InfoFailure
      // closes it.
      dialog.setCancelable(false);
      return dialog;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Answers a track info request: no info -> InfoFailure, an MP3 -> its tags -> InfoWithTags,
   * anything else -> InfoWithoutTags.
   */
  static void answerTrackInfo(Audio573050 activity, AudioItem item, TrackInfo info)
  {
    // Null comes from TrackInfoRequest when the HEAD request failed or returned a status of 400 or
    // above.
    if (info == null)
    {
      new InfoFailure(activity).run();
    }
    else if ((info.contentType != null) && (info.contentType.startsWith("audio/mpeg")))
    {
      TrackTags.read(item.url, new InfoWithTags(activity, item));
    }
    else
    {
      new InfoWithoutTags(activity, item).run();
    }
  }

  /**
   * Writes dialog 2's text from the info fields, leaving out the empty ones.
   */
  static void writeInfoText(Audio573050 activity)
  {
    // Labels are matched to values by index in the order artist, album, year, comment. For
    // example, if only the artist is "X", the text is label 0 + ": X\n" followed by the
    // description.
    String[] labels = activity.getResources().getStringArray(R.array.info_labels);
    String[] values = { activity.infoArtist, activity.infoAlbum, activity.infoYear, activity.infoComment };
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < values.length; i++)
    {
      if ((values[i] != null) && (values[i].length() > 0))
      {
        text.append(labels[i]).append(": ").append(values[i]).append('\n');
      }
    }
    activity.infoText = text.append(activity.infoDescription).toString();
  }

  /**
   * Drops an earlier dialog 2, so that it is built again with the new info.
   */
  static void removeInfoDialog(Audio573050 activity)
  {
    activity.removeDialog(2);
  }

  /**
   * The info was had, so no error stands.
   */
  static void clearInfoError(Audio573050 activity)
  {
    activity.infoError = null;
  }

  static final class TrackInfoCallback
    implements TrackInfoRequest.Callback
  {
    final Audio573050 activity;
    final AudioItem item;

    TrackInfoCallback(Audio573050 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
      Audio573050.answerTrackInfo(this.activity, this.item, info);
    }

    @Override
    public final void onError(String message, int code)
    {
      // Only ERROR_IO and ERROR_HTTP store the message in infoError; any other code is dropped.
      switch (code)
      {
      // onError always runs before onTrackInfo(null), so the message is stored before InfoFailure
      // runs.
      case TrackInfoRequest.ERROR_HTTP:
      case TrackInfoRequest.ERROR_IO:
        this.activity.infoError = message;
      }
    }
  }

  static final class InfoWithTags
    implements TrackTagsListener
  {
    final Audio573050 activity;
    final AudioItem item;

    InfoWithTags(Audio573050 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags tags)
    {
      // Closes the progress dialog and drops the old dialog 2. The text is written before
      // infoReady is set and before showDialog, so the rebuilt dialog reads the finished text.
      this.activity.removeDialog(3);
      Audio573050.removeInfoDialog(this.activity);
      this.activity.infoTitle = this.item.title;
      if (tags != null)
      {
        this.activity.infoArtist = tags.artist;
        this.activity.infoAlbum = tags.album;
        this.activity.infoYear = tags.year;
      }
      else
      {
        // Empty values make writeInfoText skip these lines and keep an earlier track's tags from
        // lingering.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
      }
      // TrackTags does not read the ID3 comment, so this line never appears.
      this.activity.infoComment = "";
      this.activity.infoDescription = this.item.description;
      Audio573050.writeInfoText(this.activity);
      this.activity.infoReady = true;
      Audio573050.clearInfoError(this.activity);
      this.activity.showDialog(2);
    }
  }

  static final class InfoWithoutTags
    implements Runnable
  {
    final Audio573050 activity;
    final AudioItem item;

    InfoWithoutTags(Audio573050 activity, AudioItem item)
    {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run()
    {
      // Same sequence as InfoWithTags, but with every tag field blank, so only the description
      // remains.
      this.activity.removeDialog(3);
      Audio573050.removeInfoDialog(this.activity);
      Audio573050.clearInfoError(this.activity);
      this.activity.infoTitle = this.item.title;
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
      this.activity.infoComment = "";
      this.activity.infoDescription = this.item.description;
      Audio573050.writeInfoText(this.activity);
      this.activity.infoReady = true;
      this.activity.showDialog(2);
    }
  }

  static final class InfoFailure
    implements Runnable
  {
    final Audio573050 activity;

    InfoFailure(Audio573050 activity)
    {
      this.activity = activity;
    }

    @Override
    public final void run()
    {
      this.activity.removeDialog(3);
      // A failure leaves infoReady false and shows no dialog 2.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
