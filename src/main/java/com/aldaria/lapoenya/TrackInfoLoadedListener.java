/*
 * Fills the track info fields from a TrackInfo lookup and then shows dialog 2. Title and
 * description always come from the AudioItem, and the Shoutcast field is always cleared. Artist,
 * album and year come from trackInfo, or become empty strings when it is null.
 */
package com.aldaria.lapoenya;

final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Audio427217 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio427217 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.hideTrackInfoProgress();
        audio.trackInfoTitle = item.title;
        if(trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Here the display is refreshed after the fields are filled, whereas
        // FallbackTrackInfoRunnable refreshes it before setting them.
        audio.refreshTrackInfoDisplay();
        audio.showDialog(2);
    }
}
