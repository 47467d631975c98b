/*
 * Listener for one item's metadata lookup on Audio427228: a result is forwarded with the item to
 * showTrackInfo, and an error may be stored in lastBadHtml.
 */
package com.aldaria.lapoenya;

final class Audio427228StreamInfoListener implements MetadataTask.ItemListener
{
    final Audio427228 outer;
    final AudioItem item;

    Audio427228StreamInfoListener(Audio427228 audio427228, AudioItem audioitem)
    {
        outer = audio427228;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo downloadResult)
    {
        // downloadResult is passed on unchanged, together with the item this listener was built
        // with.
        Audio427228.showTrackInfo(outer, item, downloadResult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only failure codes -3 and -1 keep the stream's URL in lastBadHtml. Any other code is
        // dropped.
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
            outer.lastBadHtml = s;
            return;
        }
    }
}
