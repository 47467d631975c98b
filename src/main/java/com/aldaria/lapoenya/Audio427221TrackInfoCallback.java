/*
 * Callback for the track info lookup of one AudioItem; title and description always come from the
 * item, while artist, album and year come from the TrackInfo when one is given.
 */
package com.aldaria.lapoenya;

final class Audio427221TrackInfoCallback implements TrackInfoCallback {
   final Audio427221 audio;
   final AudioItem item;

   Audio427221TrackInfoCallback(Audio427221 audio, AudioItem audioItem) {
      this.audio = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown. Null info leaves artist, album and year
      // empty, and the shoutcast field is always cleared.
      this.audio.removeDialog(3);
      Audio427221.hideTrackInfoProgress(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      // The description comes from the playlist item even when info is present.
      this.audio.trackInfoDescription = this.item.description;
      Audio427221.updateTrackInfoViews(this.audio);
      this.audio.showingTrackInfo = true;
      // Runs after the fields, updateTrackInfoViews and showingTrackInfo are set, just before
      // dialog 2 opens.
      Audio427221.refreshTrackInfoDisplay(this.audio);
      this.audio.showDialog(2);
   }
}
