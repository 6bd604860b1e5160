package com.dormevan.songs.safouanee;

/**
 * What a track info request learned of a track's file.
 */
final class TrackInfo
{
  final String contentType;

  TrackInfo(String contentType)
  {
    this.contentType = contentType;
  }
}
