/*
 * Runnable holding one activity and AudioItem; run closes dialog 3, calls the activity's static
 * progress and display helpers, takes title and description from the item and opens dialog 2.
 */
package com.aldaria.lapoenya;

/**
 * Fills the same fields as a null TrackInfo does, but calls refreshTrackInfoDisplay before setting them.
 */
final class Audio427222ShowTrackTask implements Runnable {
final Audio427222 activity;

final AudioItem item;

Audio427222ShowTrackTask(Audio427222 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
}

@Override
public final void run() {
    activity.removeDialog(3);
    Audio427222.hideTrackInfoProgress(activity);
    Audio427222.refreshTrackInfoDisplay(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    // Shoutcast is blanked too, so no stream status from an earlier track remains.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio427222.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
}
}
