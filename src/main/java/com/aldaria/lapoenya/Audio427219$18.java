package com.aldaria.lapoenya;

final class Audio427219$18 implements Runnable {
  
  final Audio427219 this$0;
  
  final AudioItem val$item;
  
  Audio427219$18(Audio427219 audio427219, AudioItem audioitem) {
    this.this$0 = audio427219;
    this.val$item = audioitem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Audio427219.access$5300(this.this$0);
    Audio427219.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio427219.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
