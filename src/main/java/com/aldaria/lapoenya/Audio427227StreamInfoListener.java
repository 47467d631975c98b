package com.aldaria.lapoenya;

/**
 * Keeps the stream's URL only for error codes -3 and -1. Other codes are ignored.
 */
final class Audio427227StreamInfoListener implements MetadataTask.ItemListener { final Audio427227 this$0;
    final AudioItem val$a;

    Audio427227StreamInfoListener(Audio427227 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$a = audioitem;
    }

    @Override
    public final void onError(String htmlData, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
        {
            this$0.metadataErrorHtml = htmlData;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo info)
    {
        Audio427227.showTrackInfo(this$0, val$a, info);
    }
}
