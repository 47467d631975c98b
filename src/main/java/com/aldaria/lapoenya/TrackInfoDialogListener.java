/*
 * Handles a track info lookup for one AudioItem: it removes dialog 3, fills the owner's fields and
 * shows dialog 2. Title and description come from the item; artist, album and year come from the
 * result, or are empty when it is null.
 */
package com.aldaria.lapoenya;

final class TrackInfoDialogListener implements TrackInfoCallback
{   final Audio427223 owner;
    final AudioItem item;

    TrackInfoDialogListener(Audio427223 owner, AudioItem item)
    {   this.owner = owner;
        this.item = item;
    }

    //TrackInfoCallback
    @Override
    public final void onTrackInfo(TrackInfo info)
    {   owner.removeDialog(3);
        // The lookup is cleared, then the fields are filled with this track's values.
        owner.resetTrackInfoFields();
        owner.trackInfoTitle = item.title;
        if (info != null)
        {   owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else
        {   owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoDialogText();
        owner.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields and the dialog text are set, whereas
        // ShowTrackInfoTask calls it before them.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
