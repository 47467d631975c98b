/*
 * Listener for one item's metadata lookup on Audio427230: a result goes with the item to
 * showTrackInfo, and an error may be kept in lastErrorHtml.
 */
package com.aldaria.lapoenya;

final class Audio427230StreamInfoListener implements com.aldaria.lapoenya.MetadataTask.ItemListener {
	final Audio427230 owner;
	final AudioItem item;
	
	Audio427230StreamInfoListener(final Audio427230 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(ShoutcastInfo info) {
		Audio427230.showTrackInfo(owner, item, info);
	}

	@Override
	public void onError(String html, int responseCode) {
		// Only response codes -1 and -3 keep the stream's URL on the owner. Any other code is dropped.
		switch (responseCode) {
		case -1:
			// Each matching error overwrites lastErrorHtml, so only the latest one stays.
			owner.lastErrorHtml = html;
			break;
		case -3:
			owner.lastErrorHtml = html;
			break;
		}
	}
}
