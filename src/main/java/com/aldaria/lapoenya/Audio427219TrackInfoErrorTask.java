package com.aldaria.lapoenya;

import android.widget.Toast;

final class Audio427219TrackInfoErrorTask implements Runnable {
  
  final Audio427219 this$0;
  
  Audio427219TrackInfoErrorTask(Audio427219 audio427219) {
    this.this$0 = audio427219;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
