/*
 * Listener given to a MetadataTask for one AudioItem, so a result reaches the activity's
 * showTrackInfo together with the item it was fetched for; an error only touches the activity's
 * lastHtml field.
 */
package com.aldaria.lapoenya;

final class Audio427218StreamInfoListener
	implements MetadataTask.ItemListener {

	final Audio427218 activity;
	final AudioItem item;
	
	Audio427218StreamInfoListener(Audio427218 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo metadata) {
		activity.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String status, int statusCode) {

		// Only codes -3 and -1 keep the stream's URL; all other codes are ignored.
		switch (statusCode) {
		case -3:
		case -1:
			activity.lastHtml = status;
			return;
		default:
			return;
		}
		
	}

}
