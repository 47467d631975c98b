/*
 * Fills the track-info fields of an Audio427225 from the item's title and description plus a
 * TrackInfo result, refreshes the views and shows the dialog. Unlike the fallback runnable,
 * prepareTrackInfoDialog runs after the views are updated.
 */
package com.aldaria.lapoenya;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio427225 audio;

    TrackInfoLoadedCallback(Audio427225 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        audio.removeDialog(3);
        Audio427225.clearTrackInfoState(audio);
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty, the same outcome as
        // TrackInfoFallbackRunnable; shoutcast is blanked in either case.
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio427225.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio427225.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
