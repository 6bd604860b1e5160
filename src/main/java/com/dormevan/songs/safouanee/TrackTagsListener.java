/*
 * Receives the result of TrackTags.read on the main thread, where null means the file had no
 * readable tag.
 */
package com.dormevan.songs.safouanee;

interface TrackTagsListener
{
  void onTagsRead(TrackTags tags);
}
