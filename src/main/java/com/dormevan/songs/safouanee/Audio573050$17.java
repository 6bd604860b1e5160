package com.dormevan.songs.safouanee;

/**
 * Fills the info fields from the tags read for the item and then shows dialog 2.
 */
final class Audio573050$17
  implements TrackTagsListener
{
  final Audio573050 activity;
  final AudioItem item;

  Audio573050$17(Audio573050 paramAudio573050, AudioItem paramAudioItem)
  {
    this.activity = paramAudio573050;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTagsRead(TrackTags paramTrackTags)
  {
    this.activity.removeDialog(3);
    Audio573050.removeInfoDialog(this.activity);
    this.activity.infoTitle = this.item.title;
    // With no tags, artist, album and year become empty strings rather than keeping earlier
    // values.
    if (paramTrackTags != null)
    {
      this.activity.infoArtist = paramTrackTags.artist;
      this.activity.infoAlbum = paramTrackTags.album;
      this.activity.infoYear = paramTrackTags.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audio573050.writeInfoText(this.activity);
    // Every info field is assigned before dialog 2 is shown.
    this.activity.infoReady = true;
    Audio573050.clearInfoError(this.activity);
    this.activity.showDialog(2);
  }
}
