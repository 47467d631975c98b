package com.aldaria.lapoenya;

/**
 * Passes a download result on to the activity.
 */
final class Audio427222$16 implements Listeners.ResultListener {
final Audio427222 activity;

final AudioItem item;

Audio427222$16(Audio427222 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
}

@Override
public final void onResult(DownloadResult result) {
    Audio427222.access$3300(activity, item, result);
}

@Override
public final void onError(String html, int responseCode) {
    // Only response codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
    // ignored.
    if (responseCode != -3 && responseCode != -1) {
        return;
    }
    activity.lastBadHtml = html;
}
}
