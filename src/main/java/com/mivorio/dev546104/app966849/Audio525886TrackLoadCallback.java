/*
 * Stream lookup listener: a loaded result goes to Audio525886.showTrackInfo with its item, and
 * some errors store the page text in lastBadHtml.
 */
package com.mivorio.dev546104.app966849;

final class Audio525886TrackLoadCallback
  implements StreamMetadataTask.ResultListener
{
  final Audio525886 activity;
  final AudioItem item;

  Audio525886TrackLoadCallback(Audio525886 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only ERROR_ANSWER and ERROR_NO_STATUS fall out of the switch to record the html; any other
    // code returns.
    switch (code)
    {
    default:
      return;
    case StreamMetadataTask.ERROR_ANSWER:
    case StreamMetadataTask.ERROR_NO_STATUS:
    }
    this.activity.lastBadHtml = html;
  }
}
