package com.aldaria.lapoenya;

final class MetadataResultListener implements Listeners.ResultListener
{	final Audio427223 owner;
    private final AudioItem item;

    MetadataResultListener(Audio427223 owner, AudioItem item)
    {   this.owner = owner;
        this.item = item;
    }

    //ResultListener
    @Override
    public final void onResult(DownloadResult result)
    {   owner.updateMetadataAfterChunkArrivalInUIThread(item, result);
    }

    //ResultListener
    @Override
    public final void onFailure(String message, int fileAccessErrorNumber)
    {   switch (fileAccessErrorNumber)
        {   case -3:
            case -1:
                owner.pendingMessage = message;
        }
    }
}
