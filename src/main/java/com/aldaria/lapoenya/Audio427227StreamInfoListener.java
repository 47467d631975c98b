/*
 * Listener for one item's metadata lookup: a result goes with the item to
 * Audio427227.showTrackInfo, and an error can only store its text on the activity.
 */
package com.aldaria.lapoenya;

/**
 * Keeps the stream's URL only for error codes -3 and -1. Other codes are ignored.
 */
final class Audio427227StreamInfoListener implements MetadataTask.ItemListener { final Audio427227 audio;
    final AudioItem item;

    Audio427227StreamInfoListener(Audio427227 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onError(String htmlData, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            // A matching error overwrites any text stored earlier, and an ignored code leaves the
            // earlier value in place.
            audio.metadataErrorHtml = htmlData;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        Audio427227.showTrackInfo(audio, item, info);
    }
}
