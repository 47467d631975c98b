package com.aldaria.lapoenya;

final class Audio427215$18 implements Runnable {
   final Audio427215 audio;
   final AudioItem item;


   Audio427215$18(Audio427215 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Unlike the TrackInfo listener, this prepares the view before the fields are set and shows
      // only the item's title and description.
      this.audio.removeDialog(3);
      this.audio.resetTrackInfo();
      this.audio.prepareTrackInfoView();
      this.audio.trackTitle = this.item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
      this.audio.trackShoutcast = "";
      this.audio.trackDescription = this.item.description;
      this.audio.refreshTrackInfoView();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
