package com.aldaria.lapoenya;

final class Audio427228$16 implements PageDownloader.ItemListener
{
    final Audio427228 outer;
    final AudioItem item;

    Audio427228$16(Audio427228 audio427228, AudioItem audioitem)
    {
        outer = audio427228;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult)
    {
        Audio427228.access$3300(outer, item, downloadResult);
    }

    @Override
    public final void onDownloadFailed(String s, int i)
    {
        // Only failure codes -3 and -1 keep the returned text in lastBadHtml. Any other code is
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
