package com.dormevan.songs.safouanee;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here, with the song stub (stubs/serve.sh) running:
 * prints the track titles on the screen, then taps the first track and prints its info dialog.
 * The default test run leaves it out; README.md gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
  @Test
  public void start() throws Exception
  {
    final Audio573050 activity = Host.start().get();
    Host.runStarted();

    ListView list = (ListView) activity.findViewById(R.id.tracks);
    for (int i = 0; i < list.getCount(); i++)
    {
      System.out.println(list.getItemAtPosition(i));
    }

    list.performItemClick(null, 0, 0);
    Host.await(() -> activity.infoReady);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    System.out.println("\n" + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
  }
}
