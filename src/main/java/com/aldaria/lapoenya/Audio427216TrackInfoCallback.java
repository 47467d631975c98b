/*
 * Takes a tag lookup result for one item and moves its Audio427216 owner from progress dialog 3 to
 * info dialog 2. Every track info field on the owner is assigned before
 * refreshPopupTrackDescription runs, and showDialog(2) is the last step.
 */
package com.aldaria.lapoenya;

/**
 * Fills the owner's track info fields from the result and switches from dialog 3 to dialog 2.
 */
final class Audio427216TrackInfoCallback implements TrackInfoCallback {
    final Audio427216 owner;
    final AudioItem item;

    Audio427216TrackInfoCallback(Audio427216 audio427216, AudioItem item) {
        this.owner = audio427216;
        this.item = item;
    }

    @Override // com.aldaria.lapoenya.TrackInfoCallback
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        owner.hidePopupProgressDialog();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from a previous item are not
        // shown.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPopupTrackDescription();
        // Set only once all fields hold this item's values.
        owner.showingTrackInfo = true;
        owner.showPopupProgressDialog();
        owner.showDialog(2);
    }
}
