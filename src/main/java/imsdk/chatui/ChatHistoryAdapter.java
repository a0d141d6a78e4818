/*
 * Supplies the rows of a one-to-one chat list from the stored message history of one custom user
 * ID, reading the key list backwards so row 0 holds its last key. getView inflates or reuses a row
 * and, for outgoing messages, registers an event-bus observer so a later event on that message's
 * key rebinds the row; it then calls bindView. bindView shows system messages as plain text;
 * otherwise it picks the left half for received and the right half for sent messages, fills it
 * through bindContentView and then sets name and avatar. bindContentView clears every reused
 * widget before filling text, photo or audio content and the sending, failed or retry state.
 */
package imsdk.chatui;

import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import imsdk.chatui.view.BaseChatView;
import imsdk.emoticon.GifEmotionUtils;
import imsdk.common.util.ResourceIdFinder;
import imsdk.common.util.ViewFinder;
import imsdk.views.IMChatImageView;
import imsdk.views.IMChatView;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public final class ChatHistoryAdapter extends BaseChatAdapter{

	/**
	 * Package-visible because ResendClickListener reads it to fetch the same history it edits.
	 */
	String customUserId;
	/**
	 * Stays null when the ID is illegal or no history exists. getCount, getItem and getView read
	 * it directly, so the list may only ask for rows once a legal ID with a history is set.
	 */
	private IMUserChatMsgHistory msgHistory;
	public ChatHistoryAdapter(IMChatView chatView, Context context, 
			GifEmotionUtils emotionUtils, ArrayList resIds,
			boolean displayUserName, boolean displayAvatar, int avatarCornerRadius,
			BaseChatView.ChatListener listener, String customUserID) {
		super(context, emotionUtils, resIds, displayUserName, displayAvatar, avatarCornerRadius, listener);
		
		// An illegal ID is only logged and leaves chatView, customUserId and msgHistory unset.
		if(!IMParamJudge.isCustomUserIDLegal(customUserID))
		{
			Logger.logError("!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserID);
			return;
		}
		
		this.chatView = chatView;
		customUserId = customUserID;

		msgHistory = 
			IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(customUserId);
		if(msgHistory == null)
		{
			Logger.logError("mUserChatMsgHistory == null");
			return;
		}
	}
	
	/**
	 * Switches to another user's history. An illegal ID keeps the previous ID and history, while a
	 * legal ID without a history keeps the new ID but sets msgHistory to null. No list refresh
	 * happens here, so the caller triggers one.
	 */
	public final void setCustomUserId(String customUserId) 
	{
		if(!IMParamJudge.isCustomUserIDLegal(customUserId))
		{
			Logger.logError("!IMParamJudge.isCustomUserIDLegal(customUserID) , customUserID=" + customUserId);
			return;
		}
		
		this.customUserId = customUserId;

		msgHistory = 
			IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(this.customUserId);
		if(msgHistory == null)
		{
			Logger.logError("mUserChatMsgHistory == null");
			return;
		}
	}

	@Override
	public final Object getItem(int position) {
		// Rows run opposite to the key list: with 5 keys, position 0 reads index 4 and position 4
		// reads index 0.
		return msgHistory.getMsg(msgHistory.mAryUserMsgKeys.size()-1-position);
	}

	@Override
	public final int getCount() {
		return msgHistory.mAryUserMsgKeys.size();
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) 
	{
		if (convertView == null) 
		{
			// All rows share layout resIds.get(0), so any recycled view can show any message type.
			convertView = inflater.inflate(resIds.get(0), null);
		}

		if(convertView == null)
		{
			Logger.logError("convertView == null");
			return null;
		}

		final IMUserMsg msg = 
			msgHistory.getMsg(msgHistory.mAryUserMsgKeys.size()-1-position);

		// Final copy so the observer rebinds the very view it was registered with, together with
		// this call's position and message.
		final View boundView = convertView;
	
		// Only outgoing messages listen for events under their message key. Clearing first keeps
		// one observer per key, so the latest bound row is the one redrawn when that key's event
		// fires; a recycled row first drops the observer of the message it showed before.
		EventBus.getInstance().removeObserver(rowObservers.remove(convertView));
		if(!msg.mIsRecv)
		{
			//每次上屏都要重置新监听器
			EventBus.getInstance().removeObservers(msg.getMsgKey());
			Observer observer = new Observer()
			{
				@Override
				public void update(Observable o, Object arg) 
				{
					// The event payload is ignored; each event simply redraws the row from the
					// captured message.
					bindView(position, boundView, msg);
				}
			};
			rowObservers.put(convertView, observer);
			EventBus.getInstance().addObserver(msg.getMsgKey(), observer);
		}
		
		bindView(position, convertView, msg);

		return convertView;
	}
	
	/**
	 * resIds holds view IDs in fixed slots: 1 the timestamp, 2 the system text, 3 to 10 the
	 * received side, 11 to 18 the sent side, 19 the sending indicator, 20 and 21 the two content
	 * layouts, and 32 the photo popup layout. The slots must match the inflated layout, since a
	 * missing view would be null here.
	 */
	protected final void bindView(final int position, View convertView, final IMUserMsg msg)
	{
		TextView timestampView = (TextView)ViewFinder.findView(convertView, resIds.get(1)); //（显示时间）
		TextView systemMsgView = (TextView)ViewFinder.findView(convertView, resIds.get(2)); //系统消息

		//左边显示的内容
		ImageView imvLeftPhoto = (ImageView)ViewFinder.findView(convertView, resIds.get(3)); //左边头像
		ImageView imgLeftFailedStatus = (ImageView)ViewFinder.findView(convertView, resIds.get(4));
		TextView tvLeftUserName = (TextView)ViewFinder.findView(convertView, resIds.get(5));
		TextView leftTvContent = (TextView)ViewFinder.findView(convertView, resIds.get(6)); //内容
		View leftPhotoLayout = ViewFinder.findView(convertView, resIds.get(7));
		TextView leftStatusText = (TextView)ViewFinder.findView(convertView, resIds.get(8));
		View leftStatusLayout = ViewFinder.findView(convertView, resIds.get(9));
		ImageView leftPhotoImage = (ImageView)ViewFinder.findView(convertView, resIds.get(10));
		
		//右边显示的内容
		ImageView imvRightPhoto = (ImageView)ViewFinder.findView(convertView, resIds.get(11)); //右边头像
		ImageView imgRightFailedStatus = (ImageView)ViewFinder.findView(convertView, resIds.get(12));
		final TextView tvRightUserName = (TextView)ViewFinder.findView(convertView, resIds.get(13));
		TextView rightTvContent = (TextView)ViewFinder.findView(convertView, resIds.get(14)); //内容
		View rightPhotoLayout = ViewFinder.findView(convertView, resIds.get(15));
		final TextView rightStatusText =(TextView)ViewFinder.findView(convertView, resIds.get(16));
		final View rightStatusLayout = ViewFinder.findView(convertView, resIds.get(17));
		ImageView rightPhotoImage = (ImageView)ViewFinder.findView(convertView, resIds.get(18));
		
		View leftContentLayout=ViewFinder.findView(convertView, resIds.get(20)); //左边消息布局
		View rightContentLayout=ViewFinder.findView(convertView, resIds.get(21)); //右边消息布局
		
		// Both are hidden first because the view may be recycled; the timestamp is never turned
		// back on in this method.
		systemMsgView.setVisibility(View.GONE);
		timestampView.setVisibility(View.GONE);
		
		// System messages show only their text, hide both content halves and return before status,
		// name and avatar handling.
		if(msg.mUserMsgType == IMUserMsg.UserMsgType.System)
		{
			leftContentLayout.setVisibility(View.GONE); //不需要显示内容布局	
			rightContentLayout.setVisibility(View.GONE);
			systemMsgView.setText(msg.mContent);
			systemMsgView.setVisibility(View.VISIBLE);
			return;
		}
		
		// bindContentView reads -1 as a failed send (resend button), 1 as sending (the sending
		// indicator for sent messages, and the text 100% for photos) and 0 as neither.
		final int status = msg.mStatus;
		if(msg.mIsRecv)
		{
			rightContentLayout.setVisibility(View.GONE);
			leftContentLayout.setVisibility(View.VISIBLE);
			bindContentView(position,leftTvContent,leftPhotoLayout,leftPhotoImage,
					leftStatusText, leftStatusLayout, imgLeftFailedStatus, msg, status, convertView);
		}
		else
		{
			leftContentLayout.setVisibility(View.GONE);
			rightContentLayout.setVisibility(View.VISIBLE);
			bindContentView(position,rightTvContent,rightPhotoLayout,rightPhotoImage,
					rightStatusText, rightStatusLayout, imgRightFailedStatus, msg, status, convertView);
			
		}

		// Both name views become visible, but only the one on the message's side gets the sender
		// ID as text.
		if(displayUserName)
		{
			tvLeftUserName.setVisibility(View.VISIBLE);
			tvRightUserName.setVisibility(View.VISIBLE);
			if(msg.mIsRecv)
			{
				tvLeftUserName.setText(msg.mFromCustomUserID);
			}else
			{
				tvRightUserName.setText(msg.mFromCustomUserID);
			}
		}else
		{
			tvLeftUserName.setVisibility(View.GONE);
			tvRightUserName.setVisibility(View.GONE);
		}
		{
			// Only the avatar on the message's side changes, and it is filled and made clickable
			// only when the layout uses a RoundedImageView.
			if(displayAvatar)
			{
				if(msg.mIsRecv)
				{
					imvLeftPhoto.setVisibility(View.VISIBLE);
					if(imvLeftPhoto instanceof RoundedImageView)
					{
						RoundedImageView leftAvatar = (RoundedImageView)imvLeftPhoto;
						leftAvatar.setCornerRadius(avatarCornerRadius);
						// A received message shows the sender's main photo, looked up by sender
						// UID in the user manager, while the sent branch shows the local user's
						// own photo.
						leftAvatar.setFileID(IMUsersMgr.getInstance().getUserInfo(msg.getFromUid()).getMainPhotoFileID());
						setAvatarClickListener(leftAvatar, msg);
					}
				}
				else
				{
					imvRightPhoto.setVisibility(View.VISIBLE);
					if(imvRightPhoto instanceof RoundedImageView)
					{
					
						RoundedImageView rightAvatar = (RoundedImageView)imvRightPhoto;
						rightAvatar.setCornerRadius(avatarCornerRadius);
						IMPrivateMyself myself = IMPrivateMyself.getInstance();
						rightAvatar.setFileID(myself.getMainPhotoFileID());
						setAvatarClickListener(rightAvatar, msg);
					}
				}
			}else
			{
				if(msg.mIsRecv)
				{
					imvLeftPhoto.setVisibility(View.GONE);
				}
				else
				{
					imvRightPhoto.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private void setAvatarClickListener(RoundedImageView avatar, final IMUserMsg msg)
	{
		avatar.setOnClickListener(new AvatarClickListener(this, msg));
	}
	
	/**
	 * Fills one half of a row. Listeners, tags and visibility left by an earlier message on a
	 * reused view are cleared first, so each branch below only turns on what its type and status
	 * need.
	 */
	private void bindContentView(final int position, final TextView userMsgContentTextView, View photoLayout,
			final ImageView userMsgPhotoImageView,  final TextView photoProgressTextView, 
			View photoProgressLayout, final ImageView photoRetryImageView, final IMUserMsg userMsg, final int status, final View view){
		
		String contentMsg=userMsg.mContent;
		userMsgContentTextView.setOnTouchListener(null);
		userMsgContentTextView.setTag(null);
		userMsgContentTextView.setVisibility(View.GONE);
		userMsgContentTextView.setOnClickListener(null);
		
		photoLayout.setVisibility(View.GONE);
		userMsgPhotoImageView.setTag(null);
		
		photoRetryImageView.setTag(null);
		photoRetryImageView.setVisibility(View.INVISIBLE);
		photoRetryImageView.setOnClickListener(null);
		
		// Found on the whole row and used for both sides; status 1 shows it only for sent
		// messages.
		final View rightSendingPicLayout = ViewFinder.findView(view, resIds.get(19));
		rightSendingPicLayout.setVisibility(View.INVISIBLE);
		
		// A failed message of any type gets the resend button, tagged with its row position and
		// wired to a ResendClickListener that removes and resends this message.
		if(status == -1)
		{
			photoRetryImageView.setVisibility(View.VISIBLE);
			photoRetryImageView.setTag(position);
			photoRetryImageView.setImageResource(ResourceIdFinder.getResourceId(mContext,"drawable","im_btn_style_resend"));
			photoRetryImageView.setOnClickListener(new ResendClickListener(this, userMsg));
			rightSendingPicLayout.setVisibility(View.INVISIBLE);  //如果失败，发送中的状态就关闭，显示为重新发送的图片状态
		}
		else if(status == 1 && !userMsg.mIsRecv)
		{
			//显示发送中图片
			rightSendingPicLayout.setVisibility(View.VISIBLE);
		}
		View contentLayout,audioLayout;
		if(userMsg.mIsRecv)
		{
			// The content and audio layouts are looked up by resource name, not through resIds, on
			// the side the message belongs to.
			contentLayout=ViewFinder.findView(view,ResourceIdFinder.getResourceId(mContext,"id","left_content_p")); 
			audioLayout=ViewFinder.findView(view, ResourceIdFinder.getResourceId(mContext,"id","chatting_item_left_audio"));
		}else{
			contentLayout=ViewFinder.findView(view,ResourceIdFinder.getResourceId(mContext,"id","right_content_p")); 
			audioLayout=ViewFinder.findView(view, ResourceIdFinder.getResourceId(mContext,"id","chatting_item_right_audio"));
		}
		
		// Cleared so that only audio rows keep a click handler on the bubble and only audio rows
		// show the speaker layout.
		contentLayout.setOnClickListener(null);
		audioLayout.setVisibility(View.GONE);
		switch(userMsg.mUserMsgType)
		{
		case Normal:
		{
			// Text passes through the emoticon helper at emotionSize and drops any compound
			// drawables; a null content still shows an empty bubble.
			if(contentMsg != null)
			{
				emotionUtils.setEmotionText(userMsgContentTextView, contentMsg, emotionSize);
				userMsgContentTextView.setVisibility(View.VISIBLE);
				userMsgContentTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				userMsgContentTextView.setOnTouchListener(contentTouchListener);
			}
			else
			{
				userMsgContentTextView.setText("");
				userMsgContentTextView.setVisibility(View.VISIBLE);
			}
			
			break;
		}
			
		case Photo:
		{
			final IMImagePhoto photo = IMImagesMgr.getInstance().loadPhoto(userMsg.getFileID());
			photoLayout.setVisibility(View.VISIBLE);
			
			// Until the bitmap arrives, the position is recorded under the message ID and a
			// placeholder at defaultImageWidth by defaultImageHeight is shown.
			if(photo.getBitmap() == null)
			{
				photoLoadingPositions.put(userMsg.mMsgID, position);
				
				//内容还未下发，先用自定义图片代替
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)userMsgPhotoImageView.getLayoutParams();
				layoutParams.width = defaultImageWidth;
				layoutParams.height = defaultImageHeight;
				userMsgPhotoImageView.setLayoutParams(layoutParams);
				
				userMsgPhotoImageView.setImageResource(ResourceIdFinder.getResourceId(mContext,"drawable","im_imsdk_default"));
			}
			else
			{
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)userMsgPhotoImageView.getLayoutParams();
				
				// Example: a 400x300 photo with a ratio of 0.5 gets a 200x150 view, and the
				// thumbnail is requested at that size.
				int imageWidth = photo.getWidth();
				int imageHeight = photo.getHeight();
				float ratio = getImageScale(imageWidth, imageHeight);
				int targetWidth = (int)(imageWidth * ratio);
				int targetHeight = (int)(imageHeight * ratio);
				
				layoutParams.width = targetWidth;
				layoutParams.height = targetHeight;
				userMsgPhotoImageView.setLayoutParams(layoutParams);
				userMsgPhotoImageView.setImageBitmap(IMImagesMgr.getInstance().loadThumbnail(userMsg.getFileID(), 
						targetWidth, targetHeight).getBitmap());
							
				// Status only drives the progress views here, and 1 always shows the fixed text
				// 100% rather than a live percentage.
				if(status == 1)
				{
					photoProgressTextView.setVisibility(View.VISIBLE);
					photoProgressLayout.setVisibility(View.VISIBLE);
					photoProgressTextView.setText("100" + "%");
				}
				else if(status == -1)
				{
					photoProgressTextView.setVisibility(View.GONE);

					photoProgressLayout.setVisibility(View.GONE);
					
					photoRetryImageView.setVisibility(View.VISIBLE);
					photoRetryImageView.setTag(position);
					photoRetryImageView.setImageResource(ResourceIdFinder.getResourceId(mContext,"drawable","im_btn_style_resend"));
					rightSendingPicLayout.setVisibility(View.INVISIBLE);
				}
				else if(status == 0)
				{
					photoProgressTextView.setVisibility(View.GONE);
					
					photoProgressLayout.setVisibility(View.GONE);
				}
			}
			
			// The bitmap is checked at tap time, so the popup opens only once the photo object
			// holds a bitmap; until then the tap does nothing.
			userMsgPhotoImageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					if(photo.getBitmap() == null)
					{
						return;
					}
					
					DisplayMetrics metrics = new DisplayMetrics();
					WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
					windowManager.getDefaultDisplay().getMetrics(metrics);
				
					// One popup sized to the full screen is built on first use and reused for
					// later taps, keeping the size taken from the first tap's screen metrics.
					if(popupWindow == null || popupView == null)
					{
						popupView = inflater.inflate(resIds.get(32), null);
						popupWindow = new PopupWindow(popupView, metrics.widthPixels, metrics.heightPixels);
					}
					
					popupWindow.setFocusable(true);
					popupWindow.setOutsideTouchable(true);
					// PopupWindow needs a background drawable for outside touches to dismiss it,
					// so a screen-sized ALPHA_8 bitmap serves as that background.
					Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, 
							metrics.heightPixels, Bitmap.Config.ALPHA_8);
					BitmapDrawable bitmapDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
					popupWindow.setBackgroundDrawable(bitmapDrawable);
					IMChatImageView popupImageView = (IMChatImageView)ViewFinder.findView(popupView, 
							ResourceIdFinder.getResourceId(mContext, "id", "imimg_image"));
					
					
					popupImageView.setImageBitmap(photo.getBitmap());
					// Anchored to chatView, which the constructor sets only for a legal user ID.
					popupWindow.showAtLocation(chatView, Gravity.CENTER, 0, 0);
				}
			});
			
			break;
		}
		case Audio:
		{
			// The duration is shown with a trailing double quote, so a duration of 5 reads 5".
			long len = userMsg.getAudioDuration();
			userMsgContentTextView.setVisibility(View.VISIBLE);
			userMsgContentTextView.setText(""); //设置内容
		   userMsgContentTextView.setText(len + "\"");
		   audioLayout.setVisibility(View.VISIBLE);
		   // The audio layout's background must be an AnimationDrawable, or this cast throws.
		   AnimationDrawable audioDrawable = (AnimationDrawable)audioLayout.getBackground();//得到背景声音的图标，就是中间那个可以放的小喇叭标志
		   // A recycled view can carry a running animation from another message, so only the row
		   // at playingPosition keeps animating; any other is stopped and reset to frame 0.
		   if(-1 != playingPosition && position == playingPosition) //正在播放的就是这条语音，动画保持播放
		   {
				audioDrawable.start();
		    }
		   else if(audioDrawable.isRunning()) //如果正在播放的话，就先停下来
		   {
				audioDrawable.stop();
		       audioDrawable.selectDrawable(0);
	    	}
		   // The same listener goes on both the bubble and the duration text, so either tap
		   // toggles playback for this position.
		   final View.OnClickListener playListener =new AudioClickListener(this, position, audioDrawable, userMsg);
		   contentLayout.setOnClickListener(playListener);
		   userMsgContentTextView.setOnClickListener(playListener);
			
			
			break;
		   }
		// System messages returned earlier in bindView; any other unhandled type is only logged
		// and leaves the content hidden.
		default:
			Logger.logError("userMsg.mUserMsgType=" + userMsg.mUserMsgType);
			break;
		}
		
	}
	
	/**
	 * Applies a status to a progress text, its layout and a status image the same way the photo
	 * branch does. Status 1 shows 100%, -1 hides progress and shows the resend image tagged with
	 * the position, and 0 hides progress. Other values change nothing, and percent is not read.
	 */
	private void updateSendState(final int position,final TextView msgProgressTxv, int percent, View progressLayout,
			 final ImageView imgStatus, final int status, final View rightSendingPicLayout)
			{
		if(status == 1)
		{
			msgProgressTxv.setVisibility(View.VISIBLE);
			progressLayout.setVisibility(View.VISIBLE);
			msgProgressTxv.setText("100" + "%");
		}
		else if(status == -1)
		{
			msgProgressTxv.setVisibility(View.GONE);

			progressLayout.setVisibility(View.GONE);
			
			imgStatus.setVisibility(View.VISIBLE);
			imgStatus.setTag(position);
			imgStatus.setImageResource(ResourceIdFinder.getResourceId(mContext,"drawable","im_btn_style_resend"));
			rightSendingPicLayout.setVisibility(View.INVISIBLE);
		}
		else if(status == 0)
		{
          msgProgressTxv.setVisibility(View.GONE);
			
			progressLayout.setVisibility(View.GONE);
		}
			}

}
