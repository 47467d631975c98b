/*
 * Shows an Audio427216 screen's info dialog for an item without any looked-up tags. It closes
 * dialog 3, hides and reshows the popup progress dialog, fills the owner's track info fields,
 * refreshes the description and opens dialog 2.
 */
package com.aldaria.lapoenya;

/**
 * Shows dialog 2 for the item with only its title and description; every other field is blanked.
 */
final class Audio427216ShowTrackTask implements Runnable {
    final Audio427216 owner;
    final AudioItem item;

    Audio427216ShowTrackTask(Audio427216 audio427216, AudioItem item) {
        this.owner = audio427216;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        owner.removeDialog(3);
        owner.hidePopupProgressDialog();
        owner.showPopupProgressDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPopupTrackDescription();
        // Raised only after every field it covers has been filled, just before dialog 2 opens.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
