package com.dormevan.songs.safouanee;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the track's server about its file on a background thread and answers on the main thread.
 * It always ends with onTrackInfo, given null when nothing could be had after onError said why.
 */
final class TrackInfoRequest
  implements Runnable
{
  interface Callback
  {
    void onTrackInfo(TrackInfo info);

    void onError(String message, int code);
  }

  static final int ERROR_IO = -1;
  static final int ERROR_HTTP = -3;

  private final AudioItem item;
  private final Callback callback;
  private final Handler handler = new Handler(Looper.getMainLooper());

  TrackInfoRequest(AudioItem item, Callback callback)
  {
    this.item = item;
    this.callback = callback;
  }

  void start()
  {
    new Thread(this).start();
  }

  @Override
  public void run()
  {
    TrackInfo info = null;
    try
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(this.item.url).openConnection();
      connection.setRequestMethod("HEAD");
      int code = connection.getResponseCode();
      if (code >= 400)
      {
        error(code + " " + connection.getResponseMessage(), ERROR_HTTP);
      }
      else
      {
        info = new TrackInfo(connection.getContentType());
      }
      connection.disconnect();
    } catch (IOException e)
    {
      error(e.toString(), ERROR_IO);
    }
    final TrackInfo result = info;
    this.handler.post(() -> this.callback.onTrackInfo(result));
  }

  private void error(String message, int code)
  {
    this.handler.post(() -> this.callback.onError(message, code));
  }
}
