/*
 * Runnable for one activity and AudioItem that closes dialog 3 and opens dialog 2 with only the
 * item's title and description; artist, album, year and shoutcast become empty strings, not null.
 */
package com.aldaria.lapoenya;

final class Audio427219ShowTrackTask implements Runnable {
  
  final Audio427219 audio;
  
  final AudioItem item;
  
  Audio427219ShowTrackTask(Audio427219 audio427219, AudioItem audioitem) {
    this.audio = audio427219;
    this.item = audioitem;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Audio427219.hideTrackInfoProgress(this.audio);
    // Runs before the fields are filled, where the track-info callback runs it after them.
    Audio427219.refreshTrackInfoDisplay(this.audio);
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio427219.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
