package com.aldaria.lapoenya;

final class DownloadResultListener implements Listeners.ResultListener {
    final Audio427217 audio;
    final AudioItem item;

    DownloadResultListener(Audio427217 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String result, int code) {
        // Only error codes -3 and -1 keep the result text in lastBad7Html. Other codes are
        // ignored.
        if(code == -3 || code == -1) {
            audio.lastBad7Html = result;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

}
