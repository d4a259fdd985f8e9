package com.mivorio.dev546104.app966849;

import android.widget.Toast;

final class Audio525886Closure19
  implements Runnable
{
  final Audio525886 activity;

  Audio525886Closure19(Audio525886 paramAudio525886)
  {
    this.activity = paramAudio525886;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
