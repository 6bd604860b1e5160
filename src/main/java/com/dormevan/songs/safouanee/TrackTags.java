package com.dormevan.songs.safouanee;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The ID3v1 tag of a track: the file's last 128 bytes, "TAG" + title 30 + artist 30 + album 30 +
 * year 4 + comment 30 + genre 1.
 */
final class TrackTags
{
  final String artist;
  final String album;
  final String year;

  private TrackTags(byte[] tag)
  {
    this.artist = field(tag, 33, 30);
    this.album = field(tag, 63, 30);
    this.year = field(tag, 93, 4);
  }

  private static String field(byte[] tag, int offset, int length)
  {
    String text = new String(tag, offset, length, StandardCharsets.ISO_8859_1);
    int end = text.indexOf('\0');
    return ((end >= 0) ? text.substring(0, end) : text).trim();
  }

  /**
   * Reads the tags of the file at url on a background thread and answers on the main thread, with
   * null when the file has none or they can't be read.
   */
  static void read(final String url, final TrackTagsListener listener)
  {
    final Handler handler = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      TrackTags tags = fetch(url);
      handler.post(() -> listener.onTagsRead(tags));
    }).start();
  }

  private static TrackTags fetch(String url)
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestProperty("Range", "bytes=-128");
      try
      {
        if (connection.getResponseCode() >= 400)
        {
          return null;
        }
        // A server that ignores the Range request sends the whole file: keep its last 128 bytes.
        byte[] last = new byte[128];
        byte[] buffer = new byte[8192];
        int kept = 0;
        InputStream in = connection.getInputStream();
        for (int n; (n = in.read(buffer)) > 0; )
        {
          int take = Math.min(n, 128);
          int keep = Math.min(kept, 128 - take);
          System.arraycopy(last, kept - keep, last, 0, keep);
          System.arraycopy(buffer, n - take, last, keep, take);
          kept = keep + take;
        }
        in.close();
        if ((kept < 128) || (!"TAG".equals(new String(Arrays.copyOf(last, 3), StandardCharsets.ISO_8859_1))))
        {
          return null;
        }
        return new TrackTags(last);
      } finally
      {
        connection.disconnect();
      }
    } catch (IOException e)
    {
      return null;
    }
  }
}
