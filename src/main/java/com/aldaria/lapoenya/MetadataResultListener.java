/*
 * Passes the outcome of a metadata lookup for one AudioItem to its Audio427223 owner. A result is
 * posted through postTrackInfo, and for error numbers -3 and -1 the message is stored in
 * owner.lastHtml; any other error number is ignored.
 */
package com.aldaria.lapoenya;

final class MetadataResultListener implements MetadataTask.ItemListener
{	final Audio427223 owner;
    private final AudioItem item;

    MetadataResultListener(Audio427223 owner, AudioItem item)
    {   this.owner = owner;
        this.item = item;
    }

    //ItemListener
    @Override
    public final void onResult(ShoutcastInfo result)
    {   owner.postTrackInfo(item, result);
    }

    //ItemListener
    @Override
    public final void onError(String message, int fileAccessErrorNumber)
    {   switch (fileAccessErrorNumber)
        {   case -3:
            case -1:
                owner.lastHtml = message;
        }
    }
}
