/*
 * Shows track info dialog 2 for one AudioItem after removing dialog 3. It uses only the item's
 * title and description, clears artist, album, year and Shoutcast to empty strings, and marks the
 * owner as showing track info.
 */
package com.aldaria.lapoenya;

final class ShowTrackInfoTask implements Runnable
{   final Audio427223 owner;
    private final AudioItem item;

    ShowTrackInfoTask(Audio427223 owner, AudioItem item)
    {   this.owner = owner;
        this.item = item;
    }

    //Runnable
    @Override
    public final void run()
    {   owner.removeDialog(3);
        owner.resetTrackInfoFields();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoDialogText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
