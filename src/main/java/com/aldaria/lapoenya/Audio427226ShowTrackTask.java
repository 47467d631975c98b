/*
 * Runnable that, on the activity, closes progress dialog 3 and calls its hide-progress and refresh
 * helpers. It then fills the track info fields from the item's title and description, leaving
 * artist, album, year and Shoutcast text empty, resets view state through updateTrackInfoViews,
 * and opens dialog 2.
 */
package com.aldaria.lapoenya;

final class Audio427226ShowTrackTask implements Runnable {
    final Audio427226 activity;
    final AudioItem item;

    Audio427226ShowTrackTask(Audio427226 audio427226, AudioItem audioItem) {
        this.activity = audio427226;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo, except refreshTrackInfoDisplay runs before the fields
        // are filled in.
        this.activity.removeDialog(3);
        Audio427226.hideTrackInfoProgress(this.activity);
        Audio427226.refreshTrackInfoDisplay(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Empty strings, not null, as when no track info came back.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio427226.updateTrackInfoViews(this.activity);
        // Raised only after every field is set, just before showDialog(2).
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
