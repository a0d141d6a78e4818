/*
 * Sends one outgoing user message as a two-step action. start marks the message in progress and
 * saves it, and validateParams rejects bad fields or fills in missing ones. Step 1 uploads a file
 * when one is needed. Text longer than 400 characters goes to a numbered local text file and is
 * sent as a file-text message, while photos and audio upload their buffers; after the upload, the
 * local copy is moved to the uploader's ID. Step 2 sends either that file message or the original,
 * and onActionDone or onFailed records the outcome on the message, saves it and posts its key on
 * the EventBus.
 */
package am.imsdk.filetext;

import app.jsonstore.JsonFileModel;
import am.imsdk.action.BaseAction;
import am.imsdk.task.serverfile.FileUploader;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class SendUserMsgTask extends BaseAction {

    /** 用户要发送的消息 */
    public IMUserMsg msg;
    
    /** 内容太长则在服务器上创建文件 */
    private static int maxInlineLength = 400;
    
    /** 如果需要在服务器创建文件，其对应的消息对象 */
    private IMUserMsg fileMsg;
    
    /** 如果需要在服务器创建文件，其文件内容 */
    private byte[] fileBytes;
    
    // ---------- 构造方法 ----------
    
    /** 初始化 */
    public SendUserMsgTask() {
        // Two steps, matching the two cases of runStep: prepare and upload any file, then send the
        // message.
        this.stepCount = 2;
    }
    
    // ---------- 重写生命周期函数 ----------
    
    /** 任务开始运行 */
    @Override
    public final void start() {
        
        // 判断是否非法
        if (this.msg == null) {
            // Checked before super.start, so a missing message fails without the base action
            // starting.
            failWithIMSDKError();
            return;
        }
        
        // The status 1 set next marks the message as in progress until onActionDone sets 0 or
        // onFailed sets -1.
        super.start();
        
        // 设置状态
        this.msg.mStatus = 1;
        
        // 保存文件
        if (!this.msg.saveFile()) {
            // A message that cannot be written locally is never sent.
            failWithIMSDKError();
            return;
        }
    }
    
    /** 虚函数：验证参数是否合法 */
    @Override
    public final void validateParams() {
        
        // 资料为空则自动失败
        if (this.msg == null) {
            failWithIMSDKError();
            return;
        }
        if (this.msg.mUserMsgType == null) {
            failWithIMSDKError();
            return;
        }
        
        // Unit messages cannot be sent through this task.
        if (this.msg.mUserMsgType == UserMsgType.Unit) {
            failWithIMSDKError();
            return;
        }
        
        // Only outgoing messages are accepted; a received one is rejected.
        if (this.msg.mIsRecv) {
            failWithIMSDKError();
            return;
        }
        
        if (!IMParamJudge.isCustomUserIDLegal(msg.mToCustomUserID)) {
            failWithIMSDKError();
            return;
        }
        
        // 内容也可以为空
        if (this.msg.mContent == null) {
            // Null content becomes empty, so the length checks in runStep and onActionDone never
            // see null.
            msg.mContent = "";
        }
        
        // 发送者默认为自己，且必须是自己
        if (!IMParamJudge.isCustomUserIDLegal(msg.mFromCustomUserID)) {
            // A missing or illegal sender is replaced by the current user, so the check below
            // fails only for a legal but different sender.
            msg.mFromCustomUserID = IMPrivateMyself.getInstance()
                    .getCustomUserID();
        }
        if (!msg.mFromCustomUserID.equals(IMPrivateMyself.getInstance()
                .getCustomUserID())) {
            failWithIMSDKError();
            return;
        }
        
        // 发送时间必须有效
        if (this.msg.mClientSendTime == 0) {
            // This send time is also copied into the file message built in step 1.
            failWithIMSDKError();
            return;
        }
    }
    
    /** 运行第n步 */
    @Override
    public final void runStep(final int step) {
        switch (step) {
            
            // 需要服务器创建文件？
            case 1:
                // 根据类型分别处理
                switch (this.msg.mUserMsgType) {
                    
                    // Types other than Normal, Custom, Photo and Audio need no upload; they go
                    // straight to step 2 with fileMsg still null.
                    default:
                        nextStep();
                        return;
                    
                    // 正常文本、自定义文本
                    case Normal:
                    case Custom:
                        
                        // 内容不长则直接发送
                        if (msg.mContent.length() <= maxInlineLength) {
                            // Short text skips the upload too, and fileMsg stays null, so step 2
                            // sends msg itself. For example, 400 characters take this branch and
                            // 401 take the file path.
                            nextStep();
                            return;
                        }
                        
                        // 内容过长，创建文本文件
                        final UserMsgFileText fileText = FileTextCache.getInstance()
                                .createFileText(msg.mContent);
                        // 失败也可以继续用内存中的尝试上传
                        fileText.saveFile();
                        
                        // 获得文件字节
                        try {
                            // The upload carries the message text (the file is made from
                            // msg.mContent), Codec-encoded, as UTF-8 bytes. Java always supports
                            // UTF-8, so this catch is not expected to run.
                            fileBytes = Codec.encode(fileText.content).getBytes("UTF8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            failWithIMSDKError();
                            return;
                        }
                        
                        // 需要发送的消息
                        fileMsg = new IMUserMsg();
                        // fileMsg is a new message holding only the sender, recipient, send time,
                        // type and local text ID; msg keeps the full text and is updated from
                        // fileMsg in onActionDone.
                        fileMsg.mFromCustomUserID = IMPrivateMyself
                                .getInstance().getCustomUserID();
                        fileMsg.mToCustomUserID = msg.mToCustomUserID;
                        fileMsg.mClientSendTime = msg.mClientSendTime;
                        // 根据不同类型，将消息改为文件
                        if (msg.mUserMsgType == UserMsgType.Normal) {
                            // Normal becomes NormalFileText and Custom becomes CustomFileText, so
                            // the type marks that mContent holds a file ID rather than the text.
                            fileMsg.mUserMsgType = UserMsgType.NormalFileText;
                        } else {
                            fileMsg.mUserMsgType = UserMsgType.CustomFileText;
                        }
                        // 文件名写入消息
                        fileMsg.mContent = fileText.fileId;
                        // Break rather than return, because the code after the switch starts the
                        // upload with fileBytes.
                        break;
                    
                    // 图片
                    case Photo:
                        
                        // 从内存或硬盘缓存里读取
                        IMImagePhoto photo = IMImagesMgr.getInstance().loadPhoto(
                                msg.getFileID());
                        // The in-memory buffer is used when it holds bytes; otherwise the disk
                        // copy is tried, and with neither there is nothing to upload, so the
                        // action fails.
                        if (photo.getBuffer() != null
                                && photo.getBufferSize() != 0) {
                            // 内存已缓存
                        } else if (photo.readFromFile()) {
                            // 从硬盘缓存读到的
                        } else {
                            failWithIMSDKError();
                            return;
                        }
                        
                        // 本地写失败也可以继续用内存中的文件尝试上传
                        if (!photo.isLocalFileExist()) {
                            // Only a missing local file is written; an existing one is left as it
                            // is.
                            photo.saveFile();
                        }
                        
                        // 获得文件字节
                        fileBytes = photo.getBuffer();
                        break;
                    
                    // 语音
                    case Audio:
                        
                        // 从内存里读取
                        IMAudio audio = IMAudiosMgr.getInstance().getAudio(
                                msg.getFileID());
                        // Audio has no disk fallback here: an empty or missing buffer fails the
                        // action.
                        if (audio.mBuffer != null
                                && audio.mBuffer.length != 0) {
                            // 内存已缓存
                        } else {
                            failWithIMSDKError();
                            return;
                        }
                        
                        // 本地写失败也可以继续用内存中的文件尝试上传
                        if (!audio.isLocalFileExist()) {
                            audio.saveFile();
                        }
                        
                        // 获得文件字节
                        fileBytes = audio.mBuffer;
                        break;
                }
                
                // 文件上传任务
                final FileUploader uploadTask = new FileUploader();
                // 上传失败
                uploadTask.failedListener = new OnActionFailedListener() {
                    @Override
                    public void onActionFailed(final String error) {
                        // An upload failure fails the whole send with the uploader's error.
                        fail(error);
                    }
                };
                // 上传成功
                uploadTask.doneListener = new OnDoneListener() {
                    
                    // Captures the outer task for use in onDone.
                    private SendUserMsgTask task = SendUserMsgTask.this;
                    
                    @Override
                    public void onDone() {
                        // 根据不同类型，处理创建文件
                        switch (task.msg.mUserMsgType) {
                            
                            // Only Normal, Custom, Photo and Audio reach the upload, so any other
                            // type here fails.
                            default:
                                task.failWithIMSDKError();
                                return;
                            
                            // 正常文字、自定义文本
                            case Normal:
                            case Custom:
                                
                                // fileMsg is set for text only on the long-text path of step 1;
                                // without it there is no file message to send.
                                if (task.fileMsg == null) {
                                    task.failWithIMSDKError();
                                    return;
                                }
                                
                                // 获取文本文件
                                final UserMsgFileText fileText = FileTextCache.getInstance()
                                        .getFileText(task.fileMsg.getFileID());
                                // getFileText gives null only when the cache holds a non-text
                                // object under that ID.
                                if (fileText == null) {
                                    task.failWithIMSDKError();
                                    return;
                                }
                                // 本地没缓存住则本次消息发送失败
                                if (!fileText.isLocalFileExist()) {
                                    // The text must be on disk to be moved, so when saveFile in
                                    // step 1 failed, the send fails here.
                                    task.failWithIMSDKError();
                                    return;
                                }
                                // 文件要转移到新ID下保存
                                fileText.removeFile();
                                // removeFile deleted the copy under the numbered local ID, which
                                // frees that number for createFileText. The cache entry is then
                                // rekeyed and the text saved again under the uploader's ID.
                                FileTextCache.getInstance().renameFileText(fileText.fileId,
                                        uploadTask.fileId);
                                fileText.fileId = uploadTask.fileId;
                                fileText.saveFile();
                                break;
                            
                            // 图片
                            case Photo:
                                
                                // Photo and audio send msg itself. Pointing fileMsg at it lets the
                                // shared check and setFileID below apply to msg, and step 2 then
                                // sends that same object.
                                task.fileMsg = task.msg;
                                
                                // 设置fileID
                                final IMImagePhoto photo = IMImagesMgr
                                        .getInstance().loadPhoto(task.msg.getFileID());
                                // 文件要转移到新ID下保存
                                photo.removeFile();
                                // The same move as for text: the old local copy is deleted, the
                                // cache is rekeyed, and the photo is saved under the uploader's
                                // ID.
                                IMImagesMgr.getInstance().renamePhoto(photo.mFileID,
                                        uploadTask.fileId);
                                photo.mFileID = uploadTask.fileId;
                                photo.saveFile();
                                break;
                            
                            // 语音
                            case Audio:
                                
                                // As for photos, fileMsg becomes msg itself.
                                task.fileMsg = task.msg;
                                
                                // 设置fileID
                                final IMAudio audio = IMAudiosMgr
                                        .getInstance().getAudio(task.msg.getFileID());
                                // 文件要转移到新ID下保存
                                audio.removeFile();
                                IMAudiosMgr.getInstance().renameAudio(audio.mFileID,
                                        uploadTask.fileId);
                                audio.mFileID = uploadTask.fileId;
                                audio.saveFile();
                                break;
                        }
                        
                        // 检验
                        if (task.fileMsg == null) {
                            task.failWithIMSDKError();
                            return;
                        }
                        
                        // 设置文件ID
                        task.fileMsg.setFileID(uploadTask.fileId);
                        
                        // 下一步
                        task.nextStep();
                    }
                };
                // fileBytes was set by whichever case broke out of the switch; the default and
                // short-text paths returned before reaching here.
                uploadTask.bytes = fileBytes;
                // Step 1 ends here. The action moves on only from the uploader's done listener,
                // and an upload failure ends it through fail.
                uploadTask.start();
                break;
            
            // 发送消息
            case 2:
                final UserMsgSendTask sendTask = new UserMsgSendTask();
                // fileMsg is non-null after a long-text upload, where it is the file message, or
                // after a photo or audio upload, where it is msg itself; otherwise msg is sent as
                // is.
                if (fileMsg != null) {
                    sendTask.userMsg = fileMsg;
                } else {
                    sendTask.userMsg = msg;
                }
                // 任务完成
                sendTask.actionDoneEndListener = new OnActionDoneEndListener() {
                    
                    @Override
                    public void onActionDoneEnd() {
                        // The whole task finishes only once the send task has ended.
                        done();
                    }
                };
                // 任务失败
                sendTask.failedListener = new OnActionFailedListener() {
                    
                    @Override
                    public void onActionFailed(final String error) {
                        fail(error);
                    }
                };
                sendTask.start();
                break;
        }
    }
    
    /**
     * Runs after a successful send. For long text, step 2 sent fileMsg, so fileMsg's message ID
     * and server send time are copied back into msg.
     */
    @Override
    public final void onActionDone() {
        
        // 以文件消息更新当前消息
        if (msg.mContent.length() > maxInlineLength) {
            // 创建文件成功
            fileMsg.mStatus = 0;
            // The file message is also saved with status 0, so both stored records show the send
            // as complete.
            fileMsg.saveFile();
            // 更新ID
            msg.mMsgID = fileMsg.mMsgID;
            msg.mServerSendTime = fileMsg.mServerSendTime;
        }
        
        // A recipient whose uid was not yet known could not be listed when the message was queued;
        // the send has resolved it now. Custom messages stay out of the list, as on receipt.
        if (msg.mUserMsgType != UserMsgType.Custom
                && !IMPrivateRecentContacts.getInstance().containsCustomUserID(msg.mToCustomUserID)
                && IMPrivateRecentContacts.getInstance().addUserToFront(msg.mToCustomUserID)) {
            // The contact list is saved and its change event posted only when addUserToFront
            // reports an addition.
            IMPrivateRecentContacts.getInstance().saveFile();
            EventBus.getInstance().post(IMPrivateRecentContacts.getRecentContactsChangedAction());
        }
        
        // 放入发出容器缓存
        IMUserMsgsMgr.getInstance().moveToSent(msg);
        // 改变状态
        msg.mStatus = 0;
        // Saved with status 0 after moveToSent; the message key is then posted so listeners can
        // read the new state.
        msg.saveFile();
        
        // 发送事件
        EventBus.getInstance().post(msg.getMsgKey());
    }
    
    /**
     * Status -1 marks the failed send. The message is saved and its key posted just as on success,
     * so listeners see either outcome through the same event.
     */
    @Override
    public final void onFailed(final String error) {
        // 设置状态
        msg.mStatus = -1;
        msg.saveFile();
        
        // 发送事件
        EventBus.getInstance().post(msg.getMsgKey());
    }
    
    /** 文本文件 */
    static final class UserMsgFileText extends JsonFileModel {
        
        // ---------- 核心属性 ----------
        
        /** 唯一ID */
        public String fileId;
        
        /** 内容 */
        public String content;
        
        // ---------- 构造方法 ----------
        
        /** 初始化本地路径 */
        public UserMsgFileText() {
            // 本地文件目录
            setDirectory("IFT", 0);
            
            // 解密文件目录
            setDecryptedDirectory("IMFileText", 0);
        }
        
        // ---------- 重写父类的虚函数 ----------
        
        /** 虚函数：生成对应的本地文件名和解密文件名 */
        @Override
        public final boolean generateLocalFullPath() {
            // 文件ID为空
            if (fileId.length() == 0) {
                // Uses the same directory arguments and naming as FileText: the stored name is the
                // Codec-encoded ID, and the decrypted copy keeps the plain ID.
                return false;
            }
            
            // 本地文件名
            mLocalFileName = Codec.encode(fileId);
            // 解密后的文件名
            mDecryptedLocalFileName = fileId;
            
            return true;
        }
    }
    
    /** 文本文件内存缓存 */
    static class FileTextCache {
        
        // ---------- 核心属性 ----------
        
        /** 缓存 */
        private HashMap fileTextMap = new HashMap();
        
        // ---------- 构造方法 ----------
        
        /** 禁止外部构造 */
        private FileTextCache() {
            super();
        }
        
        // ---------- 公开方法 ----------
        
        /** 根据文件ID获取文本文件 */
        public final UserMsgFileText getFileText(final String fileID) {
            // 缓存中有
            final Object object = fileTextMap.get(fileID);
            // A cached entry is returned as it is; only a missing key or a null value leads to a
            // disk read.
            if (object != null) {
                if (object instanceof UserMsgFileText) {
                    return (UserMsgFileText) object;
                } else {
                    Logger.logError("!(fileText instanceof IMFileText)");
                    return null;
                }
            }
            
            // 缓存中找不到，则用fileID构造一个并从文件里读取
            final UserMsgFileText fileText = new UserMsgFileText();
            fileText.fileId = fileID;
            // The read's result is ignored, so the object is cached and returned even when no file
            // is stored.
            fileText.readFromFile();
            
            // 放入缓存
            fileTextMap.put(fileID, fileText);
            
            // 返回读来的文件
            return fileText;
        }
        
        /** 根据内容创建一个新的文本文件 */
        public final UserMsgFileText createFileText(final String content) {
            final UserMsgFileText fileText = new UserMsgFileText();
            
            // 寻找一个编号
            for (int i = 0; i < 100000000; i++) {
                // IDs are tried as "0", "1", "2", and so on; the first one without a local file or
                // a cached text is used.
                fileText.fileId = String.valueOf(i);
                // fileId changes on each pass, so isLocalFileExist checks the path for that new
                // number.
                if (!fileText.isLocalFileExist() && fileTextMap.get(fileText.fileId) == null) {
                    break;
                }
            }
            // The loop can end without a break, leaving "99999999" still taken on disk; then no
            // text is created and null is returned.
            if (fileText.isLocalFileExist()) {
                Logger.logError("fileText.isLocalFileExist()");
                return null;
            }
            
            // 设置内容
            fileText.content = content;
            
            // 放入缓存
            fileTextMap.put(fileText.fileId, fileText);
            
            // 返回新建的文件
            return fileText;
        }
        
        /** 重命名文本文件 */
        public final void renameFileText(final String oldFileId, final String newFileId) {
            // 如果拿到了这个文件
            final Object object = fileTextMap.get(oldFileId);
            if (object != null) {
                // 作废旧文件
                fileTextMap.put(oldFileId, null);
                // 放入新ID下
                ((UserMsgFileText) object).fileId = newFileId;
                fileTextMap.put(newFileId, object);
            }
        }
        
        // ---------- 单例模式 ----------
        
        private static volatile FileTextCache instance;
        
        /**
         * Double-checked locking on the volatile field builds the single cache on first use, even
         * under concurrent calls.
         */
        public static FileTextCache getInstance() {
            if (instance == null) {
                synchronized (FileTextCache.class) {
                    if (instance == null) {
                        instance = new FileTextCache();
                    }
                }
            }
            return instance;
        }
    }
}
