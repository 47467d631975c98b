/*
 * Runnable holding one activity and AudioItem; run closes dialog 3, runs the activity's static
 * helpers, fills the trackInfo fields from the item alone and opens dialog 2.
 */
package com.aldaria.lapoenya;

final class Audio427224ShowTrackTask implements Runnable {
   final Audio427224 activity;
   final AudioItem item;

   Audio427224ShowTrackTask(Audio427224 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);

      // Same fields as a null TrackInfo, but refreshTrackInfoDisplay runs here before the fields are
      // filled, not after.
      Audio427224.hideTrackInfoProgress(activity);
      Audio427224.refreshTrackInfoDisplay(activity);

      activity.trackInfoTitle = item.title;
      // The chained assignment sets artist, album and year to the same empty string.
      activity.trackInfoYear = activity.trackInfoAlbum = activity.trackInfoArtist = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio427224.updateTrackInfoViews(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
