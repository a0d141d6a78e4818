/*
 * Shows one conversation with a single peer. setCustomUserID binds the view to that peer's message
 * history, builds or retargets the list adapter, sets the title, and subscribes to new-message
 * notifications and incoming-photo progress so rows refresh. Outgoing text, photos and voice
 * recordings go to the same peer ID through the SDK calls in the overridden send hooks. UI
 * messages arrive through a handler created on first request on the activity's main looper, which
 * forwards them back to processHandlerMessage. The row at list position p is read from history
 * index size - 1 - p, so position 0 of a 5-key history reads index 4.
 */
package imsdk.views;

import am.imsdk.facade.IMMyselfApi;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.common.util.ResourceIdFinder;
import imsdk.chatui.ChatHistoryAdapter;
import imsdk.chatui.view.BaseChatView;
import imsdk.data.IMMyself;
import imsdk.data.nickname.IMSDKNickname;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Adds peer-specific wiring to the shared chat view; mCustomUserID starts as an empty string, so
 * the equals checks in onSendText do not meet null before a peer is bound.
 */
public class IMChatView extends BaseChatView {
    // 聊天记录
    private IMUserChatMsgHistory mUserChatMsgHistory;

    // 好友ID，用于区分不同的聊天
    private String mCustomUserID = "";

    // 处理器，用于更新UI
    private Handler mHandler;

    public interface OnHeadPhotoClickListener {
        public void onClick(View v, String customUserID);
    }

    /**
     * Forwards only when the adapter already exists; a listener set before setCustomUserID has
     * created the adapter is dropped.
     */
    public void setOnHeadPhotoClickListener(OnHeadPhotoClickListener l) {
        if (mAdapter != null)
            mAdapter.setOnHeadPhotoClickListener(l);
    }

    public IMChatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IMChatView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Binds the peer right away, while the attribute-based constructors leave the view unbound
     * until setCustomUserID is called.
     */
    public IMChatView(Activity activity, String customUserID) {
        super(activity);

        setCustomUserID(customUserID);
    }

    /**
     * An ID failing IMParamJudge's check throws a RuntimeException carrying its last error. If no
     * history is found, the method returns early without touching the adapter, title or
     * subscriptions.
     */
    public void setCustomUserID(String customUserID) {
        if (!IMParamJudge.isCustomUserIDLegal(customUserID)) {
            Logger.logError("!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
            throw new RuntimeException(IMParamJudge.getLastError());
        }

        this.mCustomUserID = customUserID;

        mUserChatMsgHistory = IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(customUserID);

        if (mUserChatMsgHistory == null) {
            Logger.logError("mUserChatMsgHistory == null");
            return;
        }

        // The adapter is created once; later calls retarget it and refresh the list. Selecting
        // count - 1 scrolls to the newest row.
        if (mAdapter == null) {
            mAdapter = new ChatHistoryAdapter(this,
                    mActivityReference.get(), mGifEmotionUtils, mIDs, mUserNameVisible,
                    mUserMainPhotoVisible, mUserMainPhotoCornerRadius, mOnChatViewTouchListener,
                    mCustomUserID);
            mListView.setAdapter(mAdapter);
            mListView.setSelection(mAdapter.getCount() - 1);
        } else {
            ((ChatHistoryAdapter) mAdapter).setCustomUserId(mCustomUserID);
            mAdapter.notifyDataSetChanged();
            mListView.setSelection(mAdapter.getCount() - 1);
        }

        // 显示好友的昵称
        if (mTitleBarVisible && mTitleTextView != null && mCustomUserID != null) {
            // The fallback title is cut to the first 19 characters, so a 25-character ID shows
            // characters 0 to 18; a nickname, when one is found, is shown in full instead.
            String name = mCustomUserID;
            if (mCustomUserID.length() > 19) name = mCustomUserID.substring(0, 19);
            if (IMSDKNickname.get(mCustomUserID) != null)
                mTitleTextView.setText(IMSDKNickname.get(mCustomUserID));
            else mTitleTextView.setText(name);
        }

        // 订阅有消息来时的事件通知
        // The observer of the conversation shown before goes first.
        forgetObservers();
        // Each new-message notification for this history redraws the list and jumps to the last
        // row.
        observe(mUserChatMsgHistory.getNewMsgNotificationKey(), new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (mAdapter == null) {
                    Logger.logError("mAdapter == null");
                    return;
                }


                mAdapter.notifyDataSetChanged();
                mListView.setSelection(mAdapter.getCount() - 1);
            }
        });

        // The progress callback compares customUserID against the bound peer, so transfers for
        // other conversations leave this list untouched.
        IMMyself.setOnReceiveBitmapListener(new IMMyself.OnReceiveBitmapListener() {
            @Override
            public void onReceiveBitmapMessage (String fileID, String customUserID, long startTimeMillis) {
            }
            @Override
            public void onReceiveBitmapProgress (double progress, String fileID, String customUserID, long startTimeMillis) {
                if (mCustomUserID == null || !mCustomUserID.equals(customUserID))
                    return;

                if (mAdapter != null) {
                    // photoLoadingPositions maps a photo's file ID, parsed from hex into a long,
                    // to a list position recorded by the adapter; with no entry the photo is not
                    // tracked and nothing is drawn.
                    Integer pos = mAdapter.photoLoadingPositions.get(Codec.hexToLong(fileID));
                    if (pos != null) {
                        // Same position-to-index conversion as elsewhere: with 10 keys, position 3
                        // reads index 6.
                        final IMUserMsg msg = mUserChatMsgHistory.getMsg(mUserChatMsgHistory.mAryUserMsgKeys.size() - 1 - pos);
                        View view = getViewByPosition(pos, mListView);
                        if (view == null) return;
                        if (msg.mUserMsgType != null && msg.mUserMsgType.equals(IMUserMsg.UserMsgType.Photo)) {
                            // The views at mIDs indices 8 and 9 are the progress label and mask,
                            // and both are made visible on every tick.
                            final TextView myProgress = (TextView) view.findViewById(mIDs.get(8));
                            final View myMask = view.findViewById(mIDs.get(9));
                            myMask.setVisibility(View.VISIBLE);
                            myProgress.setVisibility(View.VISIBLE);
                            // The progress (0 to 1) is truncated to a whole percent, so 0.427 shows "42%".
                            myProgress.setText("" + (int) (progress * 100) + "%");
                        }
                    }
                }
            }

            @Override
            public void onReceiveBitmap(Bitmap bitmap, String fileID, String customUserID, long startTimeMillis) {
                if (mAdapter != null) {
                    Integer pos = mAdapter.photoLoadingPositions.get(Codec.hexToLong(fileID));
                    if (pos != null) {
                        final IMUserMsg msg = mUserChatMsgHistory.getMsg(mUserChatMsgHistory.mAryUserMsgKeys.size() - 1 - pos);
                        View view = getViewByPosition(pos, mListView);
                        // A row out of view has no view; the adapter draws the photo when it binds it again.
                        if (view == null) return;
                        if (msg.mUserMsgType != null && msg.mUserMsgType.equals(IMUserMsg.UserMsgType.Photo)) {
                            TextView myProgress = (TextView) view.findViewById(mIDs.get(8));
                            View myMask = view.findViewById(mIDs.get(9));
                            // Completion hides the label and mask from the progress ticks and
                            // sizes the image view at mIDs index 10 to the bitmap's pixel size, so
                            // a 320x240 bitmap gets a 320-wide, 240-high layout.
                            myMask.setVisibility(View.GONE);
                            myProgress.setVisibility(View.GONE);
                            ImageView myImageView = ((ImageView) view.findViewById(mIDs.get(10)));
                            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) myImageView.getLayoutParams();
                            layoutParams.height = bitmap.getHeight();
                            layoutParams.width = bitmap.getWidth();
                            myImageView.setLayoutParams(layoutParams);
                            myImageView.setImageBitmap(bitmap);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected boolean onSendText(String text) {
        // Sending to #CustomerService needs the app info initialized and a login; otherwise a
        // toast is shown, a heartbeat event is posted on the EventBus, and false reports the text
        // as not sent.
        if (mCustomUserID.equals("#CustomerService") && !IMPrivateMyself.getInstance().isAppInfoInitedInFactAndLogined()) {
            Toast.makeText(mActivityReference.get(), "\u6b63\u5728\u521d\u59cb\u5316", Toast.LENGTH_SHORT).show();
            EventBus.getInstance().post("heartbeat");
            return false;
        } else if (mCustomUserID.equals("#CustomerService")) {
            // A zero customer-service UID in the app settings also blocks the send with a toast.
            if (IMAppSettings.getInstance().mCustomerServiceUID == 0) {
                Toast.makeText(mActivityReference.get(), "\u5f53\u524dapp\u672a\u5f00\u901a\u5ba2\u670d\u529f\u80fd", Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        long lastSendMillis = IMMyselfApi.getLastSendTextTimeMillis();
        long nowMillis = System.currentTimeMillis();
        // Texts closer than 1000 ms apart are refused: a last send at 10,000 and now 10,600 gives
        // 600 < 1000, so false is returned. A stored time of 0 means no earlier send and never
        // blocks.
        if (lastSendMillis != 0 && nowMillis - lastSendMillis < 1000) {
            return false;
        }
        // Returning true only means the request was handed to the SDK; failures come back later
        // through this listener.
        IMMyself.sendText(text, mCustomUserID, 10, new IMMyself.OnActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String errorCode) {
                // Error code 102 gets its own long toast; every other failure is only logged.
                if (errorCode != null && errorCode.equals("102")) {
                    Toast.makeText(mActivityReference.get(), "\u5bf9\u65b9\u8fd8\u6ca1\u6709\u5b89\u88c5\u6700\u8fd1\u7248\u672c\uff0c\u6682\u4e0d\u80fd\u6536\u5230\u6d88\u606f", Toast.LENGTH_LONG).show();
                } else {
                    Logger.logError("error");
                }
            }
        });

        return true;
    }

    @Override
    protected void onSendBitmap(Bitmap bitmap) {
        // Photos skip the throttle and customer-service checks applied to text; only error 102
        // shows a toast, and success and progress are ignored.
        IMMyself.sendBitmap(bitmap, mCustomUserID, 30, new IMMyself.OnActionProgressListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure(String errorCode) {
                if (errorCode != null && errorCode.equals("102")) {
                    Toast.makeText(mActivityReference.get(), "\u5bf9\u65b9\u8fd8\u6ca1\u6709\u5b89\u88c5\u6700\u8fd1\u7248\u672c\uff0c\u6682\u4e0d\u80fd\u6536\u5230\u6d88\u606f", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onProgress(double progress) {
            }
        });
    }

    // 创建处理器
    @Override
    public Handler getHandler() {
        // Double-checked creation under the view's monitor lets concurrent callers share one
        // handler. Precondition: the weak activity reference must still resolve, since
        // getMainLooper is called on it.
        if (mHandler == null) {
            synchronized (this) {
                if (mHandler == null) {
                    mHandler = new IMChatViewHandler(this, mActivityReference.get(), mActivityReference.get().getMainLooper());
                }
            }
        }

        return mHandler;
    }

    /**
     * Holds the view and the activity weakly so queued messages do not keep them alive; a message
     * that arrives after either is collected is dropped.
     */
    static class IMChatViewHandler extends Handler {
        private final WeakReference mActivityReference;
        private final WeakReference mChatViewReference;

        public IMChatViewHandler(IMChatView chatView, Activity activity, Looper mainLooper) {
            super(mainLooper);
            mChatViewReference = new WeakReference(chatView);
            mActivityReference = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivityReference.get() == null) return;
            if (mChatViewReference.get() == null) return;

            ((IMChatView) mChatViewReference.get()).processHandlerMessage(msg);
        }
    }


    // 处理处理器的消息
    @Override
    public void processHandlerMessage(Message msg) {
        // Only what == 5 is handled, with msg.obj cast to String; every other code is ignored.
        switch (msg.what) {
            case 5: // 收到纯文本消息
                showNormalMsg((String) msg.obj);
                break;
        }
    }

    @Override
    protected void onUpdateScreenGif(int firstVisibleItem, int lastVisibleItem) {
        // Walks the visible range inclusively. A missing message ends the whole pass, while a row
        // with no view is just skipped.
        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            IMUserMsg userMsg = mUserChatMsgHistory.getMsg(mUserChatMsgHistory.mAryUserMsgKeys.size() - 1 - i);
            if (userMsg == null) {
                Logger.logError("userMsg == null");
                return;
            }
            if (!(userMsg instanceof IMUserMsg)) {
                Logger.logError("!(userMsg instanceof IMUserMsg)");
                return;
            }

            // 如果是普通文本消息，检测一下是不是含有gif表情
            if (userMsg.mUserMsgType == IMUserMsg.UserMsgType.Normal &&
                    userMsg.mContent.indexOf("}") != -1 &&
                    userMsg.mContent.indexOf("{") != -1) {

                // Only normal texts holding both '{' and '}' get here; the text view comes from
                // mIDs index 6 for received and 14 for sent messages before the GIF text is
                // rendered again with mHandler.
                View view = getViewByPosition(i, mListView);
                if (view == null) continue;

                TextView textView = null;
                if (userMsg.mIsRecv)
                    textView = (TextView) view.findViewById(mIDs.get(6));
                else textView = (TextView) view.findViewById(mIDs.get(14));
                mGifEmotionUtils.setGifText(textView, userMsg.mContent, mHandler);
            }
        }
    }

    @Override
    protected boolean onStartRecording() {
        // Recording targets the bound peer, and IMAudioSender's boolean result is returned
        // unchanged.
        return IMAudioSender.getInstance().startRecordingToUser(mCustomUserID);
    }

    @Override
    public void setTitleBarVisible(boolean titleBarVisible) {
        // Repeats the title logic from setCustomUserID, so showing the bar after binding still
        // displays the nickname or the 19-character ID.
        super.setTitleBarVisible(titleBarVisible);
        if (mTitleBarVisible && mTitleTextView != null && mCustomUserID != null) {
            String name = mCustomUserID;
            if (mCustomUserID.length() > 19) name = mCustomUserID.substring(0, 19);
            if (IMSDKNickname.get(mCustomUserID) != null)
                mTitleTextView.setText(IMSDKNickname.get(mCustomUserID));
            else mTitleTextView.setText(name);
        }
    }
}
