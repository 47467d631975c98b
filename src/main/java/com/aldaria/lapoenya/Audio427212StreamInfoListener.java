/*
 * Hands a MetadataTask's outcome to the activity. A result goes to Audio427212.showTrackInfo
 * together with the item given at construction. An error with any status other than -3 or -1
 * leaves the activity untouched.
 */
package com.aldaria.lapoenya;

/**
 * Relays Shoutcast info to the activity. Only statuses -3 and -1 store the stream's URL in lastHtml.
 */
final class Audio427212StreamInfoListener implements MetadataTask.ItemListener {
	final Audio427212 audio;
	final AudioItem item;
	Audio427212StreamInfoListener(Audio427212 audio, AudioItem audioItem){
		this.audio = audio;
		this.item = audioItem;
	}
	@Override
	public final void onResult(ShoutcastInfo info) {
		Audio427212.showTrackInfo(audio, item, info);
	}
	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the received text
		if (status == -3 || status == -1) {
			audio.lastHtml = html;
		}
	}
}
