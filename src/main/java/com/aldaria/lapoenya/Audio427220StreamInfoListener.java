/*
 * MetadataTask listener whose onResult passes the stream info and its bound item to the activity's
 * showTrackInfo, while onError writes nothing but the activity's lastBadHtml field.
 */
package com.aldaria.lapoenya;

/**
 * Bound to one item, so info that arrives later is shown for that item.
 */
final class Audio427220StreamInfoListener implements MetadataTask.ItemListener
{

	Audio427220StreamInfoListener(Audio427220 audio427220, AudioItem audioitem)
		{
			super();
			activity = audio427220;
			item= audioitem;
		}


  @Override
  public final void onResult(ShoutcastInfo info)
    {
      activity.showTrackInfo(item, info);
    }

  @Override
  public final void onError(String html, int status)
    {
      // Only statuses -3 and -1 keep the HTML in lastBadHtml; any other status is ignored.
      switch (status)
      {
        case -3:
        case -1:
          // A later matching status overwrites the earlier value.
          activity.lastBadHtml = html;
          break;
      }
    }

  final Audio427220 activity;
	final AudioItem item;

}
