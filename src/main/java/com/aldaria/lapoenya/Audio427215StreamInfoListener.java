/*
 * Passes one AudioItem's MetadataTask outcome to an Audio427215 screen. A result goes to
 * showTrackInfo together with the item, and an error may leave its message in the screen's
 * lastBadHtml field.
 */
package com.aldaria.lapoenya;

final class Audio427215StreamInfoListener implements MetadataTask.ItemListener {
   final Audio427215 audio;
   final AudioItem item;


   Audio427215StreamInfoListener(Audio427215 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo result) {
      // The result is passed on unchecked, together with the item it was requested for.
      audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String errMsg, int errorType) {
      // Codes -3 and -1 keep the message in lastBadHtml and fall through. -4 and all other codes
      // are ignored.
      switch(errorType) {
      case -3:
      case -1:
         this.audio.lastBadHtml = errMsg;
      case -4:
      default:
      }
   }
}
