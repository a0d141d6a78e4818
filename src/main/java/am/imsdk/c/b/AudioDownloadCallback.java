/*
 * Finishes an incoming audio message once its file download ends. The message is stored and
 * acknowledged, and the audio entry is moved to the downloader's file ID and filled with the
 * downloaded bytes. The message is then recorded as unread and announced as "IMReceiveAudio". The
 * receipt is sent on every path, before the file-ID check.
 */
package am.imsdk.c.b;

import am.imsdk.action.BaseAction;
import am.imsdk.serverfile.FileDownloader;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

final class AudioDownloadCallback implements BaseAction.OnActionDoneEndListener
{
    AudioDownloadCallback(
            UserMsgReceiver owner,
            IMUserMsg msg,
            IMAudio audio,
            FileDownloader downloader)
    {
        this.owner = owner;

        this.msg = msg;
        this.audio = audio;
        this.downloader = downloader;
    }

    @Override
    public final void onActionDoneEnd()
    {
        // A message already stored by an earlier push is only acknowledged again, so it is not
        // counted twice as unread.
        if (this.msg.isLocalFileExist())
        {
            UserMsgReceiver.sendReceipt(this.msg);
            return;
        }

        if (!this.msg.saveFile())
        {
            UserMsgReceiver.sendReceipt(this.msg);
            Logger.logError("!userMsg.saveFile()");
            return;
        }
        UserMsgReceiver.sendReceipt(this.msg);

        // The audio must still belong to this message; on a mismatch the stored message stays but
        // is neither marked unread nor announced.
        if (!this.audio.mFileID.equals(this.msg.getFileID()))
        {
            Logger.logError("!audio.mFileID.equals(userMsg.getFileID()),audio.mFileID=" + this.audio.mFileID + "userMsg.getFileID()=" + this.msg.getFileID());
            return;
        }

        // The manager's entry is renamed while the object still holds the old ID, which is passed
        // here as the rename source.
        IMAudiosMgr.getInstance().renameAudio(this.audio.mFileID, this.downloader.fileId);

        this.audio.mFileID = this.downloader.fileId;
        this.audio.mBuffer = this.downloader.buffer;

        this.audio.saveFile();

        UserMsgReceiver.storeUnreadMessage(this.msg);

        EventBus.getInstance().post("IMReceiveAudio", this.msg);
    }

    private final IMAudio audio;
    private final IMUserMsg msg;
    private final FileDownloader downloader;
    private UserMsgReceiver owner;
}
