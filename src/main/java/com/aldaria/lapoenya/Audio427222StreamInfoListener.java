/*
 * Listener given to a MetadataTask for one AudioItem: onResult forwards the result with that item
 * to the static Audio427222.showTrackInfo, and onError can only set the activity's lastBadHtml.
 */
package com.aldaria.lapoenya;

/**
 * Passes a stream's server info on to the activity.
 */
final class Audio427222StreamInfoListener implements MetadataTask.ItemListener {
final Audio427222 activity;

final AudioItem item;

Audio427222StreamInfoListener(Audio427222 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
}

@Override
public final void onResult(ShoutcastInfo result) {
    Audio427222.showTrackInfo(activity, item, result);
}

@Override
public final void onError(String html, int responseCode) {
    // Only response codes -3 and -1 keep the stream's URL in lastBadHtml; other errors are
    // ignored.
    if (responseCode != -3 && responseCode != -1) {
        return;
    }
    // A later matching error replaces the stored value.
    activity.lastBadHtml = html;
}
}
