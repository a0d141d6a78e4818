/*
 * Completes the download for an incoming image message. The downloaded bytes go into the photo,
 * the photo is saved, and "IMReceiveBitmap" is posted only when a bitmap can then be read from it.
 * The message itself was stored, acknowledged and announced before the download started.
 */
package am.imsdk.c.b;

import am.imsdk.action.BaseAction;
import am.imsdk.serverfile.FileDownloader;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

/**
 * 接收到图片消息时的图片下载回调类
 * 
 */
final class PhotoDownloadCallback implements BaseAction.OnActionDoneEndListener
{
    private final IMImagePhoto photo;
    private final IMUserMsg msg;
    private final FileDownloader downloader;
    private UserMsgReceiver owner;

    /**
     * 构造函数
     * 
     * @param photo
     *            用来保存文件和位图
     */
    PhotoDownloadCallback(
            UserMsgReceiver owner,
            IMImagePhoto photo,
            IMUserMsg msg,
            FileDownloader downloader)
    {
        this.owner = owner;

        this.photo = photo;
        this.msg = msg;
        this.downloader = downloader;
    }

    @Override
    public void onActionDoneEnd()
    {
        // Drops the result when the photo's file ID no longer matches the message, so the bytes
        // are never stored under another file.
        if (!this.photo.mFileID.equals(this.msg.getFileID()))
        {
            Logger.logError("!photo.mFileID.equals(userMsg.getFileID()),userMsg.getFileID()=" + msg.getFileID());
            return;
        }

        this.photo.setBuffer(this.downloader.buffer);
        this.photo.saveFile();
        // When no bitmap is available after saving, the file stays written but listeners get no
        // completion event.
        if (this.photo.getBitmap() == null)
        {
            Logger.logError("photo.getBitmap() == null");
            return;
        }

        EventBus.getInstance().post("IMReceiveBitmap", this.msg);
    }
}
