/*
 * Shows the track info dialog using only the AudioItem's title and description. Artist, album,
 * year and Shoutcast are cleared to empty strings. Dialog 3 is removed and the progress is hidden
 * before the views update and dialog 2 is shown with showingTrackInfo set.
 */
package com.aldaria.lapoenya;

final class FallbackTrackInfoRunnable implements Runnable {

    final Audio427217 audio;
    final AudioItem item;

    FallbackTrackInfoRunnable(Audio427217 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.hideTrackInfoProgress();
        this.audio.refreshTrackInfoDisplay();
        this.audio.trackInfoTitle = item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }

}
