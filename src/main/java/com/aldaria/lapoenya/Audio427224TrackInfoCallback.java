/*
 * Callback for the track info lookup of one AudioItem; title and description always come from the
 * item, and artist, album and year from the TrackInfo when one arrives.
 */
package com.aldaria.lapoenya;

final class Audio427224TrackInfoCallback implements TrackInfoCallback {
   final Audio427224 activity;
   final AudioItem item;

   Audio427224TrackInfoCallback(Audio427224 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
      activity.removeDialog(3);
      Audio427224.hideTrackInfoProgress(activity);
      activity.trackInfoTitle = item.title;
      if (info != null) {
         activity.trackInfoArtist = info.artist;
         activity.trackInfoAlbum = info.album;
         activity.trackInfoYear = info.year;
      } else {
         // A null TrackInfo leaves artist, album and year as empty strings rather than null.
         activity.trackInfoYear = activity.trackInfoAlbum = activity.trackInfoArtist = "";
      }
      // The shoutcast field is blanked on both paths.
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio427224.updateTrackInfoViews(activity);
      activity.showingTrackInfo = true;
      // Called after updateTrackInfoViews and showingTrackInfo, whereas the ShowTrackTask calls it
      // before filling the fields.
      Audio427224.refreshTrackInfoDisplay(activity);
      // Shown last, after every field and showingTrackInfo are set.
      activity.showDialog(2);
   }
}
