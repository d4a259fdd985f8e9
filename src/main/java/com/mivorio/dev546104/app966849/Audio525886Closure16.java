package com.mivorio.dev546104.app966849;

final class Audio525886Closure16
  implements StreamMetadataTask.ResultListener
{
  final Audio525886 activity;
  final AudioItem item;

  Audio525886Closure16(Audio525886 paramAudio525886, AudioItem paramAudioItem)
  {
    this.activity = paramAudio525886;
    this.item = paramAudioItem;
  }

  @Override
  public final void onLoaded(TrackMetadata paramTrackMetadata)
  {
    this.activity.onTrackLoaded(this.item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadHtml = paramString;
  }
}
