/*
 * Callback for a non-stream track's info lookup. It closes progress dialog 3, clears the lookup
 * through hideTrackInfoProgress, and copies the item's title and description plus the result's
 * artist, album and year into the activity's fields. It then resets view state, sets
 * showingTrackInfo, calls refreshTrackInfoDisplay and opens dialog 2, in that order.
 */
package com.aldaria.lapoenya;

final class Audio427226TrackInfoCallback implements TrackInfoCallback {
    final Audio427226 activity;
    final AudioItem item;

    Audio427226TrackInfoCallback(Audio427226 audio427226, AudioItem audioItem) {
        this.activity = audio427226;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed before dialog 2 opens with the collected details.
        this.activity.removeDialog(3);
        Audio427226.hideTrackInfoProgress(this.activity);
        // The title, like the description below, always comes from the playlist item, not from the
        // lookup result.
        this.activity.trackInfoTitle = this.item.title;
        // Without track info, fields become empty strings, not null, so later code never reads a
        // null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Always cleared here, so old Shoutcast text never shows with this item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio427226.updateTrackInfoViews(this.activity);
        // Set before showDialog(2) so the dialog sees the flag.
        this.activity.showingTrackInfo = true;
        Audio427226.refreshTrackInfoDisplay(this.activity);
        this.activity.showDialog(2);
    }
}
