/*
 * Passes a ShoutcastInfo result straight to Audio427225.showTrackInfoDialog for the item. On
 * error, it records the channel URL in lastRequestedUrl only for states -3 and -1.
 */
package com.aldaria.lapoenya;

final class TrackInfoItemListener implements MetadataTask.ItemListener {
    final AudioItem item;
    final Audio427225 audio;

    TrackInfoItemListener(Audio427225 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        Audio427225.showTrackInfoDialog(audio, item, result);
    }

    @Override
    public final void onError(String channelUrl, int state) {
        switch (state) {
            case -3:
            case -1:
                audio.lastRequestedUrl = channelUrl;
                break;
            // Any other error state changes nothing, and no dialog is shown.
            default:
                break;
        }
    }
}
