/*
 * Takes the tag lookup result for one AudioItem on an Audio427215 screen and switches the screen
 * from dialog 3 to dialog 2. The title and description always come from the item, and artist,
 * album and year come from the result when there is one.
 */
package com.aldaria.lapoenya;

final class Audio427215TrackInfoCallback implements TrackInfoCallback {
   final Audio427215 audio;
   final AudioItem item;


   Audio427215TrackInfoCallback(Audio427215 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo it) {
      // Null track info blanks artist, album and year. The shoutcast field is always cleared, and
      // the description comes from the item.
      this.audio.removeDialog(3);
      // Called before any field is assigned, so each assignment below replaces whatever it leaves.
      this.audio.resetTrackInfo();
      this.audio.trackInfoTitle = this.item.title;
      if(it != null) {
         this.audio.trackInfoArtist = it.artist;
         this.audio.trackInfoAlbum = it.album;
         this.audio.trackInfoYear = it.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.refreshTrackInfoView();
      // Set before showDialog(2), after the view has been refreshed with the new fields.
      this.audio.showingTrackInfo = true;
      this.audio.prepareTrackInfoView();
      this.audio.showDialog(2);
   }
}
