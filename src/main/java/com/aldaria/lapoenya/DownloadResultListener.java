package com.aldaria.lapoenya;

final class DownloadResultListener implements MetadataTask.ItemListener {
    final Audio427217 audio;
    final AudioItem item;

    DownloadResultListener(Audio427217 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String result, int code) {
        // Only error codes -3 and -1 keep the stream's URL, which MetadataTask hands on here, in
        // lastBad7Html. Other codes are ignored.
        if(code == -3 || code == -1) {
            audio.lastBad7Html = result;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        audio.showTrackInfo(item, result);
    }

}
