/*
 * Holds a playlist's metadata and an unmodifiable copy of its tracks, built only from a Storage,
 * which is the mutable form. Storage.load reads the binary layout that Storage.write produces: a
 * timestamp, six strings, a track count and four strings per track. Expander fills a Storage from
 * parallel string arrays through addTracks and turns it into a Playlist with build. Both helpers
 * keep a volatile state so another thread can see or end a load or expansion in progress.
 */
package com.dormevan.songs.safouanee;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks. Storage reads and writes it as a private file; Expander builds it from
 * the app's string arrays.
 */
final class Playlist
{
  final String id;
  final String name;
  final String description;
  final String genre;
  final String author;
  final String coverArt;
  final List<AudioItem> tracks;

  /**
   * The ctx argument is not read; Expander passes null.
   */
  Playlist(Storage storage, Context ctx)
  {
    this.id = storage.id;
    this.name = storage.name;
    this.description = storage.description;
    this.genre = storage.genre;
    this.author = storage.author;
    this.coverArt = storage.coverArt;
    // Copying before wrapping keeps later changes to the Storage's list from reaching this
    // playlist.
    this.tracks = Collections.unmodifiableList(new ArrayList<>(storage.tracks));
  }

  static final class Storage
  {
    enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    volatile State state = State.PENDING;
    long timestamp;
    String id = "";
    String name = "";
    String description = "";
    String genre = "";
    String author = "";
    String coverArt = "";
    final List<AudioItem> tracks = new ArrayList<>();

    Storage()
    {
    }

    Storage(Playlist playlist)
    {
      this.id = playlist.id;
      this.name = playlist.name;
      this.description = playlist.description;
      this.genre = playlist.genre;
      this.author = playlist.author;
      this.coverArt = playlist.coverArt;
      this.tracks.addAll(playlist.tracks);
    }

    boolean isCancelled()
    {
      return this.state == State.CANCELLED;
    }

    void load(Context ctx, String filename) throws IOException
    {
      this.state = State.RUNNING;
      DataInputStream in = null;
      try
      {
        in = new DataInputStream(new BufferedInputStream(ctx.openFileInput(filename)));
        this.timestamp = in.readLong();
        this.id = in.readUTF();
        this.name = in.readUTF();
        this.description = in.readUTF();
        this.genre = in.readUTF();
        this.author = in.readUTF();
        this.coverArt = in.readUTF();
        // If another thread sets state to CANCELLED, the loop stops early, leaving a partial track
        // list, and the state stays CANCELLED instead of becoming DONE.
        for (int count = in.readInt(); (count > 0) && (!isCancelled()); count--)
        {
          // Java evaluates arguments left to right, so the strings are read as url, title,
          // description, type, the same order write uses.
          this.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
        }
        if (!isCancelled())
        {
          this.state = State.DONE;
        }
      } catch (IOException e)
      {
        // Any read failure, including a missing file (FileNotFoundException) or a file cut short
        // (EOFException), marks FAILED and is rethrown.
        this.state = State.FAILED;
        throw e;
      } finally
      {
        if (in != null) {
          in.close();
        }
      }
    }

    /**
     * Stamps the current time as it writes; out is not closed here, so the caller must close it.
     */
    void write(DataOutputStream out) throws IOException
    {
      this.timestamp = System.currentTimeMillis();
      out.writeLong(this.timestamp);
      for (String s : new String[] { this.id, this.name, this.description, this.genre, this.author, this.coverArt })
      {
        // Null fields are written as "", so they load back as empty strings rather than null.
        out.writeUTF(text(s));
      }
      out.writeInt(this.tracks.size());
      for (AudioItem item : this.tracks)
      {
        out.writeUTF(text(item.url));
        out.writeUTF(text(item.title));
        out.writeUTF(text(item.description));
        out.writeUTF(text(item.type));
      }
    }

    private static String text(String s)
    {
      return (s == null) ? "" : s;
    }
  }

  static final class Expander
  {
    enum State { PENDING, RUNNING, DONE, CANCELLED }

    volatile State state = State.PENDING;
    String description;
    String genre;
    String author;
    String coverArt;
    private final Storage storage = new Storage();

    Expander(String id, String name)
    {
      this.storage.id = id;
      this.storage.name = name;
    }

    void cancel()
    {
      this.state = State.CANCELLED;
    }

    boolean isCancelled()
    {
      return this.state == State.CANCELLED;
    }

    /**
     * The four arrays run in parallel: entry i of each describes track i.
     */
    Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
    {
      if (this.state == State.PENDING)
      {
        this.state = State.RUNNING;
      }
      // The loop runs over files.length, so the other three arrays must be at least as long or
      // indexing throws; calling addTracks again appends more tracks.
      for (int i = 0; (i < files.length) && (!isCancelled()); i++)
      {
        this.storage.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
      }
      return this;
    }

    Playlist build()
    {
      if (isCancelled())
      {
        // A cancelled expander yields null instead of a playlist.
        return null;
      }
      // These four fields stay null unless set before build, and so replace Storage's "" defaults;
      // write still stores them as "".
      this.storage.description = this.description;
      this.storage.genre = this.genre;
      this.storage.author = this.author;
      this.storage.coverArt = this.coverArt;
      this.state = State.DONE;
      return new Playlist(this.storage, null);
    }
  }
}
