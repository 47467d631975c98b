/*
 * Listener given to a MetadataTask for one AudioItem: onResult forwards the stream info and that
 * item to the static Audio427224.showTrackInfo, and onError writes only lastBadHtml.
 */
package com.aldaria.lapoenya;

final class Audio427224StreamInfoListener implements MetadataTask.ItemListener {
   final Audio427224 activity;
   final AudioItem item;

   Audio427224StreamInfoListener(Audio427224 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo result) {
      // The bound item is passed along, so the result is shown for the track that asked for it.
      Audio427224.showTrackInfo(this.activity, this.item, result);
   }

   @Override
   public final void onError(String line, int parseFrom) {
      // Only parseFrom values -3 and -1 keep the line (the stream's URL), in lastBadHtml; any other
      // value is ignored, and a later match overwrites it.
      if (parseFrom == -3 || parseFrom == -1) {
         this.activity.lastBadHtml = line;
         return;
      }
   }
}
