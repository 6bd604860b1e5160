/*
 * Immutable value for one track: its source URL, title, description and type, as read from a
 * playlist file or from the app's arrays.
 */
package com.dormevan.songs.safouanee;

/**
 * One track of a playlist.
 */
final class AudioItem
{
  final String url;
  final String title;
  final String description;
  final String type;

  AudioItem(String url, String title, String description, String type)
  {
    this.url = url;
    this.title = title;
    this.description = description;
    this.type = type;
  }
}
