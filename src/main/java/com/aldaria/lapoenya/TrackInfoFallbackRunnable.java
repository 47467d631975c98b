/*
 * Fills the track-info state of an Audio427225 from an AudioItem alone, with title and description
 * from the item and every other field blank, then refreshes the views and shows the dialog.
 */
package com.aldaria.lapoenya;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio427225 audio;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio427225 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio427225.clearTrackInfoState(audio);
        Audio427225.prepareTrackInfoDialog(audio);
        // No external metadata is used here, so artist, album, year and shoutcast are blanked to
        // clear values from an earlier track.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio427225.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
