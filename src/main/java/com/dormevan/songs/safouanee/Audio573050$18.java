package com.dormevan.songs.safouanee;

/**
 * Shows dialog 2 with only the item's title and description when no tags are used. Artist, album,
 * year and comment are set to empty strings.
 */
final class Audio573050$18
  implements Runnable
{
  final Audio573050 activity;
  final AudioItem item;

  Audio573050$18(Audio573050 paramAudio573050, AudioItem paramAudioItem)
  {
    this.activity = paramAudio573050;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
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
