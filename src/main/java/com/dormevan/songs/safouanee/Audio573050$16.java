package com.dormevan.songs.safouanee;

/**
 * Receives the result of a track info request for one item.
 */
final class Audio573050$16
  implements TrackInfoRequest.Callback
{
  final Audio573050 activity;
  final AudioItem item;

  Audio573050$16(Audio573050 paramAudio573050, AudioItem paramAudioItem)
  {
    this.activity = paramAudio573050;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    Audio573050.answerTrackInfo(this.activity, this.item, paramTrackInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -1 and -3 store the message in infoError; any other code is dropped.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    for (;;)
    {
      this.activity.infoError = paramString;
      return;
    }
  }
}
