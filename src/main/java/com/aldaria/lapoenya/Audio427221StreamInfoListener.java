/*
 * MetadataTask listener bound to one activity and AudioItem; a result goes with that item to the
 * static Audio427221.showTrackInfo, and an error can only change lastBadHtml.
 */
package com.aldaria.lapoenya;

final class Audio427221StreamInfoListener implements MetadataTask.ItemListener {
   final Audio427221 audio;
   final AudioItem item;

   Audio427221StreamInfoListener(Audio427221 audio, AudioItem audioItem) {
      this.audio = audio;
      this.item = audioItem;
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      Audio427221.showTrackInfo(this.audio, this.item, info);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the stream's URL in lastBadHtml. Any other error code is
      // ignored.
      if(code == -3 || code == -1) {
         // A later match overwrites it.
         this.audio.lastBadHtml = html;
      }

   }
}
