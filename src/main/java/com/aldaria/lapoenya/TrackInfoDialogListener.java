package com.aldaria.lapoenya;

final class TrackInfoDialogListener implements TrackInfoListener
{   final Audio427223 owner;
    final AudioItem item;

    TrackInfoDialogListener(Audio427223 owner, AudioItem item)
    {   this.owner = owner;
        this.item = item;
    }

    //TrackInfoListener
    @Override
    public final void onTrackInfo(TrackInfo info)
    {   owner.removeDialog(3);
        // Fields are reset and then filled, so setTrackInfoDialogText sees only this track's
        // values.
        owner.resetTrackInfoFields();
        owner.trackInfoTitle = item.title;
        // With no info, artist, album and year become empty strings instead of keeping old values.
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
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
