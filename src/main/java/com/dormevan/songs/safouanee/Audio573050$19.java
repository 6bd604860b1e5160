package com.dormevan.songs.safouanee;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio573050$19
  implements Runnable
{
  final Audio573050 activity;

  Audio573050$19(Audio573050 paramAudio573050)
  {
    this.activity = paramAudio573050;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
