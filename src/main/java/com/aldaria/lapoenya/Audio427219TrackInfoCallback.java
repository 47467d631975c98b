/*
 * Callback for the track info lookup of one AudioItem; on any result it closes dialog 3, copies
 * title and description from the item and artist, album and year from the TrackInfo, then opens
 * dialog 2.
 */
package com.aldaria.lapoenya;

final class Audio427219TrackInfoCallback implements TrackInfoCallback {
  
  final Audio427219 audio;
  
  final AudioItem item;
  
  Audio427219TrackInfoCallback(Audio427219 audio427219, AudioItem audioitem) {
    this.audio = audio427219;
    this.item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    Audio427219.hideTrackInfoProgress(this.audio);
    this.audio.trackTitle = this.item.title;
    if (trackInfo != null) {
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackYear = trackInfo.year;
    }
    else {
      // A null TrackInfo blanks these three so values from an earlier item are not shown.
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    Audio427219.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    Audio427219.refreshTrackInfoDisplay(this.audio);
    this.audio.showDialog(2);
  }
}
