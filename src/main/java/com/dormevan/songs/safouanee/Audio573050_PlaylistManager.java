/*
 * Handles LOAD, EXPAND and SAVE requests for a playlist on the IntentService worker thread. Each
 * request stores its progress in SharedPreferences, which the static isLoading, isSaving and
 * isExpanding checks read back, and reports its outcome as a local broadcast. The static
 * currentPlaylist carries results between requests: a successful LOAD or EXPAND sets it, and
 * EXPAND and SAVE read it. CANCEL is acted on in onStartCommand on the main thread, which sets the
 * volatile flags and states that the worker checks after loading or expanding.
 */
package com.dormevan.songs.safouanee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573050_PlaylistManager extends IntentService
{
  static final String ACTION_PREFIX = "com.dormevan.songs.safouanee.Audio573050.PlaylistManager.";
  /**
   * Static, so it outlives a single service instance and is shared with other components through
   * the getter and setter.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcaster;
  /**
   * These are volatile because onStartCommand and onDestroy write them on the main thread while
   * onHandleIntent reads them on the worker.
   */
  private volatile Playlist.Storage loader;
  private volatile Playlist.Expander expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio573050_PlaylistManager()
  {
    super("Audio573050_PlaylistManager");
  }

  static Intent createLoadIntent(Context ctx, String filename)
  {
    Intent intent = new Intent("com.dormevan.songs.safouanee.Audio573050.PlaylistManager.action.LOAD", null, ctx, Audio573050_PlaylistManager.class);
    intent.putExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylist; the one-day default applies
    // only when this extra is missing.
    intent.putExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  /**
   * Returns null when loading fails, is cancelled or is stale. A cancelled or FAILED load leaves
   * the status at LOADING, and the caller reports that to receivers.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.Storage();
    try
    {
      // The time is taken before the load, so the age is measured from when the request began.
      long now = System.currentTimeMillis();

      this.loader.load(this, filename);

      if ((this.loader.isCancelled()) || (this.loader.state == Playlist.Storage.State.FAILED))
      {
    	  return playlist;
      }

      long age = now - this.loader.timestamp;

      // A timestamp in the future (negative age) counts as stale too. For example, a file saved 25
      // hours ago against the one-day default gives an age of 90000000, which is greater than
      // 86400000.
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        
        return playlist;
      }

      playlist = new Playlist(this.loader, this);

      setStatus(PlaylistStatus.FRESH);

      AudioService.playlistLoaded(playlist);
      
    } catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      
    } catch (IOException e)
    {
      e.printStackTrace();

      setStatus(PlaylistStatus.ERROR_LOADING);
    }
      
    return playlist;
  }

  static PlaylistStatus getStoredStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = ctx.getSharedPreferences("com.dormevan.songs.safouanee.Audio573050.PlaylistManager", Context.MODE_PRIVATE);

    if ((settings != null) && (settings.contains("STATUS"))) {
      // The status is stored as the enum name by setStatus; valueOf throws if the stored text is
      // not one of the constant names.
      status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  public static String getActionPrefix()
  {
	  return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist currentPlaylist)
  {
    Audio573050_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
      // A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
      // broadcast.
      if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
        setStatus(PlaylistStatus.SAVING);

        this.loader = new Playlist.Storage(playlist);

        try
        {
          this.loader.state = Playlist.Storage.State.RUNNING;

          DataOutputStream daos = null;
          
          // openFileOutput in MODE_PRIVATE replaces any earlier file of that name in the app's
          // private storage.
          try { daos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
              this.loader.write(daos);
              daos.flush();
              this.loader.state = Playlist.Storage.State.DONE;
            
          } catch (IOException ioe) {

            this.loader.state = Playlist.Storage.State.FAILED;

            // Rethrown after marking FAILED, so the outer catch reports the error; the finally
            // block still closes the stream, and a failure to close does not hide this one.
            throw ioe;
          } finally {
            if (daos != null) {
              try {
                daos.close();
              } catch (IOException closeError) {
                // A close failure is thrown only when the write itself succeeded, and the outer
                // catch turns it into ERROR_SAVING.
                if (this.loader.state != Playlist.Storage.State.FAILED) {
                  throw closeError;
                }
              }
            }
          }

          setStatus(PlaylistStatus.SAVED);

          Intent intent = new Intent();
          intent.setAction("com.dormevan.songs.safouanee.Audio573050.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.FILENAME", filename);

          this.broadcaster.sendBroadcast(intent);
          // Returning here skips the error path below, so the error path is reached only by the
          // rejected-input case or a caught IOException.
          return;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status) { this.status = status;

    SharedPreferences settings = getSharedPreferences("com.dormevan.songs.safouanee.Audio573050.PlaylistManager", Context.MODE_PRIVATE);

    if ((settings != null) ) {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so the static status checks see the new value as soon as
        // this returns.
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.dormevan.songs.safouanee.Audio573050.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The current status name tells receivers which step failed or was cancelled.
    intent.putExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    // EXPANDING counts as loading and as saving in the two checks below, since an expand may end
    // in a save.
    return getStoredStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper ctx) {
    PlaylistStatus status = getStoredStatus(ctx);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper ctx) {
    PlaylistStatus status = getStoredStatus(ctx);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader still running during a save is not marked cancelled, so a save in progress is not
    // flagged as cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.state == Playlist.Storage.State.PENDING) || (this.loader.state == Playlist.Storage.State.RUNNING)))
    {
  	  this.loader.state = Playlist.Storage.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.state == Playlist.Expander.State.PENDING) || (this.expander.state == Playlist.Expander.State.RUNNING)))
    {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      
      if ("com.dormevan.songs.safouanee.Audio573050.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.FILENAME");
        // 86400000 ms is one day; createLoadIntent always sends 0, which turns the check off.
        long maxAgeMillis = intent.getLongExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);

        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          
        } else {
          
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // This cancellation check comes before the result check, so a cancelled request reports
          // CANCELLED_LOADING even when a playlist was loaded.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          if (playlist != null)
          {
            Intent respIntent = new Intent();
            respIntent.setAction("com.dormevan.songs.safouanee.Audio573050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            respIntent.addCategory("android.intent.category.DEFAULT");

            // The field is set before the broadcast, so receivers that call getCurrentPlaylist get
            // the new playlist.
            currentPlaylist = playlist;
            respIntent.putExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.FILENAME", filename);
            respIntent.putExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

            this.broadcaster.sendBroadcast(respIntent);
            
          } else {
        	  
            Intent respIntent = new Intent();
            respIntent.setAction("com.dormevan.songs.safouanee.Audio573050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            respIntent.addCategory("android.intent.category.DEFAULT");
            // The status here may be STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a cancelled
            // or failed read.
            respIntent.putExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.STATUS", this.status.name());
            respIntent.putExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.FILENAME", filename);

            this.broadcaster.sendBroadcast(respIntent);
          }
        }
      } else if ("com.dormevan.songs.safouanee.Audio573050.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;

        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          
        } else {
          
          String playlistId = playlist.id;

          int filesResId = intent.getIntExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = intent.getBooleanExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          // Only an empty filename is rejected here; a null filename passes this test, and
          // savePlaylist rejects it later.
          saveAfterExpanding = (!"".equals(filename)) && (saveAfterExpanding);

          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            
          } else if (getResources() != null) {
            
            // The expanded playlist copies the current playlist's id, name and metadata, then adds
            // tracks from four resource arrays whose ids come from the intent extras.
            this.expander = new Playlist.Expander(playlist.id, playlist.name);

            String[] filenames = getResources().getStringArray(filesResId);
            String[] titles = getResources().getStringArray(titlesResId);
            String[] descriptions = getResources().getStringArray(descriptionsResId);
            String[] trackTypes = getResources().getStringArray(trackTypesResId);

            this.expander.description = playlist.description;
            this.expander.genre = playlist.genre;
            this.expander.author = playlist.author;
            this.expander.coverArt = playlist.coverArt;
            expandedPlaylist = this.expander.addTracks(filenames, titles, descriptions, trackTypes).build();
          }

          // Cancellation is checked before success, so a cancel during the build reports
          // CANCELLED_EXPANDING and the built playlist is not published.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          
          } else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            AudioService.playlistExpanded(expandedPlaylist);

            Intent respIntent = new Intent();
            respIntent.setAction("com.dormevan.songs.safouanee.Audio573050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            respIntent.addCategory("android.intent.category.DEFAULT");

            currentPlaylist = expandedPlaylist;
            respIntent.putExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

            this.broadcaster.sendBroadcast(respIntent);

            // The save runs after PLAYLIST_EXPANDED is sent, so receivers get that broadcast
            // before PLAYLIST_SAVED or the error.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        
      } else if ("com.dormevan.songs.safouanee.Audio573050.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        // If no playlist has been loaded or expanded yet, this is null and savePlaylist reports
        // ERROR_SAVING.
        Playlist playlist = currentPlaylist;

        String filename = intent.getStringExtra("com.dormevan.songs.safouanee.PlaylistManager.extra.FILENAME");

        savePlaylist(playlist, filename);
      } else {
    	  
        // A CANCEL that reaches the worker does nothing more, because its flags were already set
        // when it arrived.
        if (!("com.dormevan.songs.safouanee.Audio573050.PlaylistManager.action.CANCEL".equals(action)))
        	{
        		// unknown actions are ignored; cancelling is handled in onStartCommand
        	}     
      }
    }
  }
  
  

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread before the intent is queued, so a request already running on
    // the worker sees the cancel through the volatile fields.
    if ((intent != null) && ("com.dormevan.songs.safouanee.Audio573050.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;

      if (this.loader != null)
      {
        this.loader.state = Playlist.Storage.State.CANCELLED;
      }

      if (this.expander != null)
      {
        this.expander.cancel();
      }

      stopSelf();
    }

    // Even a CANCEL intent is passed on to super, which queues it for onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
