/*
 * Receives the outcome of a stream metadata lookup for one AudioItem on behalf of an Audio427213:
 * a result is handed to the owner's static showTrackInfo together with the item. Each instance
 * stays bound to one owner and one item.
 */
package com.aldaria.lapoenya;

/**
 * Only response codes -3 and -1 keep the message in lastBadHtml; any other error is dropped with
 * no feedback.
 */
final class Audio427213StreamInfoListener implements MetadataTask.ItemListener {
	final Audio427213 owner;
    final AudioItem item;

    Audio427213StreamInfoListener(Audio427213 activity, AudioItem audioItem) {
    	owner = activity;
    	item = audioItem;
    }
    
  	@Override
  	public final void onResult(ShoutcastInfo result) {
  		Audio427213.showTrackInfo(owner, item, result);
  	}

  	@Override
  	public final void onError(String message, int responseCode) {
  		// Any other code leaves lastBadHtml unchanged.
  		if (responseCode == -3 || responseCode == -1) {
  			owner.lastBadHtml = message;
  		}
  	}
}
