package com.aldaria.lapoenya;

/**
 * Receives the ShoutcastInfoTask result for one item and shows that item's info through the owner.
 */
final class Audio427216$16 implements ShoutcastInfoTask.ItemListener {
    final Audio427216 owner;
    final AudioItem item;

    Audio427216$16(Audio427216 audio427216, AudioItem item) {
        this.owner = audio427216;
        this.item = item;
    }

    @Override // com.aldaria.lapoenya.ShoutcastInfoTask.ItemListener
    public final void onFinished(final ShoutcastInfo info) {

        owner.showTrackInfo(item, info);
    }

    @Override // com.aldaria.lapoenya.ShoutcastInfoTask.ItemListener
    public final void onErrorCode(String html, int resultCode) {
        // Only result codes -3 and -1 keep the returned HTML on the owner; all other codes are
        // ignored.
        switch (resultCode) {
            case -3:
            case -1:
                owner.lastInfoHtml = html;
                break;
            default:
                break;
        }
    }
}
