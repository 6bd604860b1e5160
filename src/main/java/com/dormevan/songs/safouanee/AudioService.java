package com.dormevan.songs.safouanee;

/**
 * Keeps the playlist that the playlist manager last handed over. Playback is not part of this app.
 */
final class AudioService
{
  static volatile Playlist playlist;

  static void playlistLoaded(Playlist playlist)
  {
    AudioService.playlist = playlist;
  }

  static void playlistExpanded(Playlist playlist)
  {
    AudioService.playlist = playlist;
  }
}
