/*
 * A posted task that replaces dialog 3 with dialog 2 on an Audio427215, showing only the item's
 * title and description with artist, album, year and shoutcast blanked.
 */
package com.aldaria.lapoenya;

final class Audio427215ShowTrackTask implements Runnable {
   final Audio427215 audio;
   final AudioItem item;


   Audio427215ShowTrackTask(Audio427215 audio, AudioItem item) {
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
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      // Called only after every field following prepareTrackInfoView has been assigned.
      this.audio.refreshTrackInfoView();
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
