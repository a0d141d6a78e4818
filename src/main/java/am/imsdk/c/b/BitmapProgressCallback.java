/*
 * Relays photo-download progress by writing it into the message's extra JSON data and posting the
 * message as "IMReceiveBitmapProgress".
 */
package am.imsdk.c.b;

import am.imsdk.action.BaseAction;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import org.json.JSONException;

final class BitmapProgressCallback implements BaseAction.OnProgressListener
{
    BitmapProgressCallback(
            UserMsgReceiver owner,
            IMUserMsg msg)
    {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public final void onProgress(double progress)
    {
        if (msg.getExtraData() == null)
        {
            Logger.logError("userMsg.getExtraData() == null");
            return;
        }

        try
        {
            // Progress is divided by 100 to store a fraction, so a reported 50 becomes 0.5; if the
            // put fails, nothing is posted.
            msg.getExtraData().put("progress", progress / 100);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Logger.logError("userMsg.getExtraData().put error! userMsg.getExtraData()=" + msg.getExtraData() + "progress=" + (progress / 100));
            return;
        }

        EventBus.getInstance().post("IMReceiveBitmapProgress", msg);
    }

    private final IMUserMsg msg;
    private UserMsgReceiver owner;
}
