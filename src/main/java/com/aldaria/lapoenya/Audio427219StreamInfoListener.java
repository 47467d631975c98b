/*
 * Links a MetadataTask to the activity: onResult hands the stream info and the bound item to the
 * static Audio427219.showTrackInfo, and onError only ever writes the audio's lastBadHtml field.
 */
package com.aldaria.lapoenya;

/**
 * Callback bound to one item, so audio results are handled with the item that requested them.
 */
final class Audio427219StreamInfoListener implements MetadataTask.ItemListener {
  
  final Audio427219 audio;
  
  final AudioItem item;
  
  Audio427219StreamInfoListener(Audio427219 audio427219, AudioItem audioitem) {
    this.audio = audio427219;
    this.item = audioitem;
  }

  @Override
  public final void onResult(ShoutcastInfo result) {
    Audio427219.showTrackInfo(this.audio, this.item, result);    
  }

  @Override
  public final void onError(String filename, int result) {
    // Only results -3 and -1 record the stream's URL. Other results leave lastBadHtml unchanged.
    if (result == -3 || result == -1) {
      // A later -3 or -1 error overwrites the earlier value.
      this.audio.lastBadHtml = filename;
    }
  }
}
