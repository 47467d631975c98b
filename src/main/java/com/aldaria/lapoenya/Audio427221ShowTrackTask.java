/*
 * Runnable for one activity and AudioItem that closes dialog 3, runs the activity's static track
 * info helpers, fills its trackInfo fields and then opens dialog 2.
 */
package com.aldaria.lapoenya;

final class Audio427221ShowTrackTask implements Runnable {
   final Audio427221 audio;
   final AudioItem item;

   Audio427221ShowTrackTask(Audio427221 audio, AudioItem audioItem) {
      this.audio = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      // Fallback without track info: only the title and description come from the item, and every
      // other field is empty.
      this.audio.removeDialog(3);
      Audio427221.hideTrackInfoProgress(this.audio);
      // Called before the fields are filled; the track-info callback calls it after
      // updateTrackInfoViews instead.
      Audio427221.refreshTrackInfoDisplay(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio427221.updateTrackInfoViews(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
