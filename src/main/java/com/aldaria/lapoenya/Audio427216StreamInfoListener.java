/*
 * Connects a MetadataTask for one item to its Audio427216 owner. A result is handed with the item
 * to showShoutcastInfo, and an error with code -3 or -1 stores its text in the owner's
 * lastInfoHtml.
 */
package com.aldaria.lapoenya;

/**
 * Receives the MetadataTask result for one item and shows that item's info through the owner.
 */
final class Audio427216StreamInfoListener implements MetadataTask.ItemListener {
    final Audio427216 owner;
    final AudioItem item;

    Audio427216StreamInfoListener(Audio427216 audio427216, AudioItem item) {
        this.owner = audio427216;
        this.item = item;
    }

    @Override // com.aldaria.lapoenya.MetadataTask.ItemListener
    public final void onResult(final ShoutcastInfo info) {

        // There is no check here, so a null or empty info reaches showShoutcastInfo as it is.
        owner.showShoutcastInfo(item, info);
    }

    @Override // com.aldaria.lapoenya.MetadataTask.ItemListener
    public final void onError(String html, int resultCode) {
        // Only result codes -3 and -1 keep the stream's URL on the owner; all other codes are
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
