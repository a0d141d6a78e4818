/*
 * Supplies team chat rows from the message history found by a hex group ID, and reads that history
 * in reverse key order. getView inflates or reuses one row layout, subscribes sent messages to
 * EventBus send-state events, and calls bindMessage. bindMessage picks the system, left (received)
 * or right (sent) part of the row, then calls bindSendingViews to fill content by message type.
 * Audio state lives in the shared playingPosition and playingAnimation fields: bindSendingViews
 * reads them on each bind, and AudioClickListener writes them on clicks and when playback
 * completes.
 */
package imsdk.chatui;

import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.chatui.view.BaseChatView;
import imsdk.emoticon.GifEmotionUtils;
import imsdk.common.util.ResourceIdFinder;
import imsdk.common.util.ViewFinder;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public final class TeamChatAdapter extends BaseChatAdapter
{
    /**
     * Every count, item and row lookup reads this history's key list and getMsgAt, so it must be
     * set before the list asks for rows.
     */
    private IMTeamChatMsgHistory history;
    private String groupId;
    /**
     * Numeric form of groupId, used as the key when fetching the history.
     */
    private long teamId;

    /**
     * Loads the history through setGroupId right after the base setup, so counts and rows work as
     * soon as the adapter exists.
     */
    public TeamChatAdapter(Context context, GifEmotionUtils emotionUtils, ArrayList resIds, boolean displayUserName, boolean displayAvatar, int avatarCornerRadius, BaseChatView.ChatListener listener, String groupId)
    {
        super(context, emotionUtils, resIds, displayUserName, displayAvatar, avatarCornerRadius, listener);
        setGroupId(groupId);
    }

    public final int getCount()
    {
        // One row per stored message key, so an empty history gives an empty list.
        return history.mAryTeamMsgKeys.size();
    }

    public final Object getItem(int position)
    {
        // Positions mirror the key list: with 5 keys, position 0 reads index 4 and position 4
        // reads index 0.
        return history.getMsgAt(history.mAryTeamMsgKeys.size() - 1 - position);
    }

    public final long getItemId(int position)
    {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        // Every row comes from the single layout in resIds.get(0), and bindMessage shows or hides
        // its parts per message.
        if (convertView == null)
            convertView = inflater.inflate(resIds.get(0), null);

        // If inflation still yields no view, the row is logged and null is returned without
        // binding.
        if (convertView == null)
        {
            Logger.logError("convertView == null");
            return null;
        }

        // Same mirrored lookup as getItem.
        IMTeamMsg msg = history.getMsgAt(history.mAryTeamMsgKeys.size() - 1 - position);

        // Captured by the observer below so a later event rebinds this exact row view.
        View boundView = convertView;

        // Only outgoing messages get an observer, so their row can be rebound when the send state
        // for that message key changes. A recycled row first drops the observer of the message it
        // showed before.
        EventBus.getInstance().removeObserver(rowObservers.remove(boundView));
        // Received messages get no observer, so they are bound only here.
        if (!msg.mIsRecv)
        {
            // Drops every observer already on this message key, so only the row bound last reacts
            // to its send-state events.
            EventBus.getInstance().removeObservers(msg.getMsgKey());

            Observer observer = new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // Rebinds with the position and message captured when the observer was made.
                    bindMessage(position, boundView, msg);
                }
            };
            // Stored per row view so the next reuse of this view can unsubscribe it first.
            rowObservers.put(boundView, observer);
            EventBus.getInstance().addObserver(msg.getMsgKey(), observer);
        }

        bindMessage(position, convertView, msg);

        return convertView;
    }

    /**
     * Sets the progress and resend views for a photo whose bitmap is loaded: status 1 shows 100%,
     * -1 hides progress and shows the resend button tagged with the row position, 0 hides
     * progress; other values leave the views as they are.
     */
    private void updateSendStatus(
            int position, TextView progressTextView, int percent, View progressLayout,
            ImageView resendButton, int status, View rightIndicatorView
    ) {
        if (status == 1)
        {
            progressTextView.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.VISIBLE);
            progressTextView.setText("100%");
        }
        else if (status == -1)
        {
            progressTextView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            resendButton.setVisibility(View.VISIBLE);
            resendButton.setTag(position);
            resendButton.setImageResource(ResourceIdFinder.getResourceId(this.mContext, "drawable", "im_btn_style_resend"));
            rightIndicatorView.setVisibility(View.INVISIBLE);
        }
        else if (status == 0)
        {
            progressTextView.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A new listener is set on every bind, replacing the one a reused row still holds for its
     * previous message.
     */
    private void bindAvatarClick(RoundedImageView view, final IMTeamMsg msg) {
        view.setOnClickListener(new MessageClickListener(this, msg));
    }

    /**
     * Swaps the history the adapter reads; it does not refresh the list itself, so the caller must
     * do that after a change.
     */
    public final void setGroupId(String groupId)
    {
        this.groupId = groupId;
        // The group ID string is parsed as hex into the team ID that keys the history manager.
        this.teamId = Codec.hexToLong(this.groupId);
        this.history = IMTeamMsgHistoriesMgr.getInstance().getChatMsgHistory(this.teamId);
    }

    /**
     * Fills one row for a message. View IDs come from resIds indices 1 to 18 and 20 to 21, so the
     * list needs at least 22 entries. Visibility is set again on every call because rows are
     * reused.
     */
    private void bindMessage(int position, final View convertView, final IMTeamMsg teamMsg)
    {
        // 系统消息
        final TextView S_tvTime = (TextView)ViewFinder.findView(convertView, this.resIds.get(1));
        final TextView S_tvSystemMsg = (TextView)ViewFinder.findView(convertView, this.resIds.get(2));

        // 左边（接收）消息
        final ImageView L_ivUserIcon = (ImageView)ViewFinder.findView(convertView, this.resIds.get(3));
        final ImageView L_ivResend = (ImageView)ViewFinder.findView(convertView, this.resIds.get(4));
        final TextView L_tvNickname = (TextView)ViewFinder.findView(convertView, this.resIds.get(5));
        final TextView L_tvMsg = (TextView)ViewFinder.findView(convertView, this.resIds.get(6));
        final View L_vPhotoLayout = ViewFinder.findView(convertView, this.resIds.get(7));
        final TextView L_tvSendStatus = (TextView)ViewFinder.findView(convertView, this.resIds.get(8));
        final View L_vProgressLayout = ViewFinder.findView(convertView, this.resIds.get(9));
        final ImageView L_ivMsg = (ImageView)ViewFinder.findView(convertView, this.resIds.get(10));

        // 右边（发送）消息
        final ImageView R_ivIcon = (ImageView)ViewFinder.findView(convertView, this.resIds.get(11));
        final ImageView R_ivResend = (ImageView)ViewFinder.findView(convertView, this.resIds.get(12));
        final TextView R_tvNickname = (TextView)ViewFinder.findView(convertView, this.resIds.get(13));
        final TextView R_tvMsg = (TextView)ViewFinder.findView(convertView, this.resIds.get(14));
        final View R_vPhotoLayout = ViewFinder.findView(convertView, this.resIds.get(15));
        final TextView R_tvSendStatus = (TextView)ViewFinder.findView(convertView, this.resIds.get(16));
        final View R_vProgressLayout = ViewFinder.findView(convertView, this.resIds.get(17));
        final ImageView R_ivMsg = (ImageView)ViewFinder.findView(convertView, this.resIds.get(18));

        // 左右消息内容
        final View L_llMsgView = ViewFinder.findView(convertView, this.resIds.get(20));
        final View R_llMsgView = ViewFinder.findView(convertView, this.resIds.get(21));

        // The time label is hidden on every bind, and nothing in this method shows it again.
        S_tvSystemMsg.setVisibility(View.GONE);
        S_tvTime.setVisibility(View.GONE);

        // System messages hide both message sides and show only their content text.
        if (teamMsg.mTeamMsgType == IMTeamMsg.TeamMsgType.System)
        {
            L_llMsgView.setVisibility(View.GONE);
            R_llMsgView.setVisibility(View.GONE);

            S_tvSystemMsg.setText(teamMsg.mContent);
            S_tvSystemMsg.setVisibility(View.VISIBLE);
        }
        else
        {
            int sendStatus = teamMsg.mStatus;

            TextView currentNickname;
            ImageView currentAvatarView;

            // 接收消息
            if (teamMsg.mIsRecv)
            {
                // Received messages use the left-side views; sent messages use the right-side
                // ones.
                R_llMsgView.setVisibility(View.GONE);
                L_llMsgView.setVisibility(View.VISIBLE);

                currentNickname = L_tvNickname;
                currentAvatarView = L_ivUserIcon;

                this.bindSendingViews(position, L_tvMsg, L_vPhotoLayout, L_ivMsg,
                        L_tvSendStatus, L_vProgressLayout, L_ivResend, teamMsg, sendStatus,
                        convertView
                );
            }
            // 发送消息
            else
            {
                L_llMsgView.setVisibility(View.GONE);
                R_llMsgView.setVisibility(View.VISIBLE);

                currentNickname = R_tvNickname;
                currentAvatarView = R_ivIcon;

                this.bindSendingViews(position, R_tvMsg, R_vPhotoLayout, R_ivMsg,
                        R_tvSendStatus, R_vProgressLayout, R_ivResend, teamMsg, sendStatus,
                        convertView
                );
            }

            // Both nickname views are toggled together, but only the side in use gets the sender's
            // user ID as text.
            if (displayUserName)
            {
                L_tvNickname.setVisibility(View.VISIBLE);
                R_tvNickname.setVisibility(View.VISIBLE);

                currentNickname.setText(teamMsg.mFromCustomUserID);
            }
            else
            {
                L_tvNickname.setVisibility(View.GONE);
                R_tvNickname.setVisibility(View.GONE);
            }

            if (displayAvatar)
            {
                currentAvatarView.setVisibility(View.VISIBLE);

                // Corner radius, photo and click handling apply only when the avatar is a
                // RoundedImageView; a plain ImageView is only made visible.
                if (currentAvatarView instanceof RoundedImageView)
                {
                    RoundedImageView imageView = (RoundedImageView) currentAvatarView;

                    imageView.setCornerRadius(avatarCornerRadius);

                    if (teamMsg.mIsRecv)
                    {
                        // Received messages show the sender's main photo from the user manager;
                        // sent messages show the current user's own photo.
                        imageView.setFileID(IMUsersMgr.getInstance().getUserInfo(teamMsg.getFromUid()).getMainPhotoFileID());
                    } else {
                        imageView.setFileID(IMPrivateMyself.getInstance().getMainPhotoFileID());
                    }

                    this.bindAvatarClick(imageView, teamMsg);
                }
            }
            else
            {
                // Only the active side's avatar is hidden; the other side is already hidden with
                // its whole message area.
                currentAvatarView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets, then fills the content views of one side of a row, for received and sent messages
     * alike, by message type, and wires audio clicks. Each reset below clears state that a reused
     * row may still carry from its previous message.
     */
    private void bindSendingViews(
            int position,
            final TextView contentTextView,
            final View photoLayout,
            final ImageView contentImageView,
            final TextView sendStatusTextView,
            final View photoProgressLayout,
            final ImageView imResendButton,
            final IMTeamMsg teamMsg,
            int sendStatus,
            final View convertView
    ) {
        String content = teamMsg.mContent;

        // 设置文本区域隐藏
        contentTextView.setOnTouchListener(null);
        contentTextView.setTag(null);
        contentTextView.setVisibility(View.GONE);
        contentTextView.setOnClickListener(null);

        // 进度条只在照片使用
        photoLayout.setVisibility(View.GONE);

        // 设置图片未加载
        contentImageView.setTag(null);

        // 失败重发按钮隐藏
        imResendButton.setTag(null);
        imResendButton.setVisibility(View.INVISIBLE);
        imResendButton.setOnClickListener(null);

        // The indicator in resIds.get(19) starts hidden and is shown only for a sent message
        // whose status is 1.
        final View rightIndicatorView = ViewFinder.findView(convertView, this.resIds.get(19));
        rightIndicatorView.setVisibility(View.INVISIBLE);

        // 发送状态
        if (sendStatus == -1)
        {
            // A failed send (-1) shows the resend button on either side, tagged with the row
            // position.
            imResendButton.setVisibility(View.VISIBLE);
            imResendButton.setTag(position);
            imResendButton.setImageResource(ResourceIdFinder.getResourceId(this.mContext, "drawable", "im_btn_style_resend"));
            rightIndicatorView.setVisibility(View.INVISIBLE);

        }
        else if (sendStatus == 1 && !teamMsg.mIsRecv)
        {
            // The indicator appears only for a sent message with status 1, never on the received
            // side.
            rightIndicatorView.setVisibility(View.VISIBLE);
        }

        // 文本消息点击包括 上层内容布局
        final View layoutView;
        final View animationImageView;

        if (teamMsg.mIsRecv)
        {
            // The content layout and audio views are found by resource name, not through resIds,
            // so the row layout must define these IDs.
            layoutView = ViewFinder.findView(convertView, ResourceIdFinder.getResourceId(this.mContext, "id", "left_content_p"));
            animationImageView = ViewFinder.findView(convertView, ResourceIdFinder.getResourceId(this.mContext, "id", "chatting_item_left_audio"));
        }
        else
        {
            layoutView = ViewFinder.findView(convertView, ResourceIdFinder.getResourceId(this.mContext, "id", "right_content_p"));
            animationImageView = ViewFinder.findView(convertView, ResourceIdFinder.getResourceId(this.mContext, "id", "chatting_item_right_audio"));
        }

        // Cleared first so that only audio rows end up with a click handler on the content layout.
        layoutView.setOnClickListener(null);
        animationImageView.setVisibility(View.GONE);

        switch (teamMsg.mTeamMsgType)
        {
            case Normal:
                if (content != null)
                {
                    // Renders emoticon codes in the text at emotionSize and turns on the shared
                    // touch handling for text content.
                    emotionUtils.setEmotionText(contentTextView, content, emotionSize);
                    contentTextView.setVisibility(View.VISIBLE);
                    contentTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    contentTextView.setOnTouchListener(contentTouchListener);
                }
                else
                {
                    // Null content still shows an empty text view rather than hiding it.
                    contentTextView.setText("");
                    contentTextView.setVisibility(View.VISIBLE);
                }
                break;
            case Photo:
                // The photo layout is shown for every photo. It is hidden again only when the
                // next bind of this row resets it.
                IMImagePhoto photo = IMImagesMgr.getInstance().loadPhoto(teamMsg.getFileID());

                photoLayout.setVisibility(View.VISIBLE);

                // The photo is not available yet: this records which position waits on this
                // message ID and shows a default-sized placeholder.
                if (photo.getBitmap() == null)
                {
                    this.photoLoadingPositions.put(teamMsg.mMsgID, position);
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentImageView.getLayoutParams();
                    lp.width = defaultImageWidth;
                    lp.height = defaultImageHeight;
                    contentImageView.setLayoutParams(lp);
                    contentImageView.setImageResource(ResourceIdFinder.getResourceId(this.mContext, "drawable", "im_imsdk_default"));

                }
                else
                {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentImageView.getLayoutParams();

                    int nativeWidth = photo.getWidth();
                    int nativeHeight = photo.getHeight();

                    //计算要缩小的倍数
                    float scale = getImageScale(nativeWidth, nativeHeight);

                    // Casting truncates: if getImageScale returns 0.5 for a 401 by 300 photo, the
                    // view becomes 200 by 150, and the thumbnail is requested at that exact size.
                    int imWidth = (int) (nativeWidth * scale);
                    int imHeight = (int) (nativeHeight * scale);
                    lp.width = imWidth;
                    lp.height = imHeight;
                    contentImageView.setLayoutParams(lp);

                    Bitmap thumbBmp = IMImagesMgr.getInstance().loadThumbnail(teamMsg.getFileID(), imWidth, imHeight).getBitmap();

                    contentImageView.setImageBitmap(thumbBmp);

                    // Send progress is updated only once the bitmap exists; the placeholder branch
                    // leaves the progress views untouched.
                    updateSendStatus(
                            position, sendStatusTextView, 100,
                            photoProgressLayout, imResendButton, sendStatus,
                            rightIndicatorView
                    );
                }

                break;
            case Audio:
                long imAudioDuration = teamMsg.getAudioDuration();

                // 显示消息时间和动画
                contentTextView.setVisibility(View.VISIBLE);

                // 重置语音时长
                contentTextView.setText("");
                // The duration gets a trailing double quote, so a duration of 5 shows as 5
                // followed by a double quote.
                contentTextView.setText(imAudioDuration + "\"");

                // 显示语音动画
                animationImageView.setVisibility(View.VISIBLE);
                // The audio view's background must be an AnimationDrawable, or this cast throws.
                final AnimationDrawable animationDrawable = (AnimationDrawable) animationImageView.getBackground();

                // 当前的动画是在播放状态
                if (-1 != playingPosition && position == playingPosition)
                {
                    // 如果正在播放没点击时状态也是播放中..
                    animationDrawable.start();
                }
                else
                {
                    // 停止播放条目中播放动画
                    if (animationDrawable.isRunning())
                    {
                        animationDrawable.stop();
                        // After stopping, the animation is set back to its first frame so the icon
                        // looks idle.
                        animationDrawable.selectDrawable(0);
                    }
                }

                // One listener serves both the bubble layout and the duration text, so a click on
                // either toggles the same playback.
                AudioClickListener audioClickListener = new AudioClickListener(this, position, animationDrawable, teamMsg);

                layoutView.setOnClickListener(audioClickListener);

                contentTextView.setOnClickListener(audioClickListener);

                break;
            default:
                // Any other type is only logged, and its content views stay in their reset, hidden
                // state.
                Logger.logError("teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
                break;
        }
    }

    /**
     * Toggles audio playback for one row and keeps the adapter's playingPosition and
     * playingAnimation in step with the player.
     */
    static final class AudioClickListener implements View.OnClickListener
    {
        private TeamChatAdapter owner;
        private final int position;
        private final AnimationDrawable drawable;
        private final IMTeamMsg msg;

        AudioClickListener(TeamChatAdapter adapter, int position, AnimationDrawable drawable, IMTeamMsg msg)
        {
            this.owner = adapter;
            this.position = position;
            this.drawable = drawable;
            this.msg = msg;
        }

        @Override
        public final void onClick(View view)
        {
            // A second click on the row that is already playing stops playback and sets the
            // position back to -1.
            if (position == owner.playingPosition)
            {
                IMAudioPlayer.getInstance().stopPlaying();

                if (drawable != null && drawable.isRunning())
                {
                    drawable.stop();
                    drawable.selectDrawable(0);
                    // playingAnimation is cleared here only when the animation was still running;
                    // otherwise it keeps its last value.
                    owner.playingAnimation = null;
                }

                owner.playingPosition = -1;
                return;
            }

            // For a new row, its animation starts before the previous row's running animation is
            // stopped and replaced.
            owner.playingPosition = position;
            drawable.start();

            if (owner.playingAnimation != null && owner.playingAnimation.isRunning())
            {
                owner.playingAnimation.stop();
                owner.playingAnimation.selectDrawable(0);
            }

            owner.playingAnimation = drawable;

            // On completion, the callback stops this row's animation and clears both shared
            // fields, so no row counts as playing (position -1).
            IMAudioPlayer.getInstance().play(msg, new MediaPlayer.OnCompletionListener() {
                private final AnimationDrawable drawable;

                {
                    // Holds the drawable this click started, so completion stops that same
                    // animation.
                    drawable = AudioClickListener.this.drawable;
                }

                @Override
                public void onCompletion(MediaPlayer player) {
                    drawable.stop();
                    drawable.selectDrawable(0);
                    owner.playingAnimation = null;
                    owner.playingPosition = -1;
                }
            });
        }
    }
}
