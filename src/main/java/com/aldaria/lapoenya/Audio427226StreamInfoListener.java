/*
 * Listener bound to one audio item for a metadata lookup: a result is handed with that item to the
 * activity's static showTrackInfo, and an error may record its string in the activity's
 * lastBadHtml.
 */
package com.aldaria.lapoenya;

final class Audio427226StreamInfoListener implements MetadataTask.ItemListener {
    /**
     * Each lookup gets its own listener, fixed to one item.
     */
    final Audio427226 activity;
    final AudioItem item;

    Audio427226StreamInfoListener(Audio427226 audio427226, AudioItem audioItem) {
        this.activity = audio427226;
        this.item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        // Forwards the metadata to the activity together with the item it was requested for.
        Audio427226.showTrackInfo(this.activity, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int resultCode) {
        // Only result codes -1 and -3 store the stream URL; any other code leaves lastBadHtml as it
        // was.
        if (resultCode == -1 || resultCode == -3) {
            this.activity.lastBadHtml = html;
        }
    }
}
