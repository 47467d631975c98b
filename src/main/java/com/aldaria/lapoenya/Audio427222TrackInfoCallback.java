/*
 * Callback run when a track info lookup for one AudioItem finishes, with or without a TrackInfo;
 * it fills the activity's trackInfo fields and hands over to dialog 2.
 */
package com.aldaria.lapoenya;

final class Audio427222TrackInfoCallback implements TrackInfoCallback {
final Audio427222 activity;

final AudioItem item;

Audio427222TrackInfoCallback(Audio427222 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is closed before dialog 2 is opened with this item's details.
    activity.removeDialog(3);
    Audio427222.hideTrackInfoProgress(activity);
    activity.trackInfoTitle = item.title;
    // With no info, artist, album and year are cleared so values from an earlier track are not
    // shown.
    if (info != null) {
        activity.trackInfoArtist = info.artist;
        activity.trackInfoAlbum = info.album;
        activity.trackInfoYear = info.year;
    }
    else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
    }
    // Blanked on this path whether or not info is present.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio427222.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    // Called after every field and showingTrackInfo are set, right before dialog 2 opens.
    Audio427222.refreshTrackInfoDisplay(activity);
    activity.showDialog(2);
}
}
