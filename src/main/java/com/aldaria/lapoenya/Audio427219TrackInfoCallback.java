package com.aldaria.lapoenya;

final class Audio427219TrackInfoCallback implements TrackInfoCallback {
  
  final Audio427219 this$0;
  
  final AudioItem val$item;
  
  Audio427219TrackInfoCallback(Audio427219 audio427219, AudioItem audioitem) {
    this.this$0 = audio427219;
    this.val$item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    Audio427219.hideTrackInfoProgress(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    if (trackInfo != null) {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackYear = trackInfo.year;
    }
    else {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$item.description;
    Audio427219.updateTrackInfoViews(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio427219.refreshTrackInfoDisplay(this.this$0);
    this.this$0.showDialog(2);
  }
}
