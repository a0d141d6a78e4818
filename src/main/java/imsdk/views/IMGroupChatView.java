/*
 * Group chat screen built on BaseChatView: it binds one group, sends text, images and voice to it,
 * and keeps the message list in step with that group's stored message history. setGroupID does
 * most of the work: it checks the ID, turns the hex group ID into a numeric team ID and fetches
 * that team's history. It then sets the title, registers observers for history changes and
 * incoming group photos, and creates or repoints the TeamChatAdapter. The send and GIF methods
 * read mGroupID, mTeamID and mTeamChatMsgHistory as setGroupID left them. The Activity constructor
 * calls setGroupID at once, while the XML constructors leave that to the caller.
 */
package imsdk.views;

import am.imsdk.facade.GroupApi;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.amimteam.IMTeamMsg;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.model.imteam.IMTeamMsgHistory;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import imsdk.chatui.view.BaseChatView;
import imsdk.chatui.TeamChatAdapter;
import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;

import java.util.Observable;
import java.util.Observer;

/**
 * 聊天界面
 *
 */
public class IMGroupChatView extends BaseChatView {

	/**
	 * Numeric form of mGroupID from Codec.hexToLong; the photo observer compares incoming messages
	 * against it.
	 */
	private long     mTeamID;
	/**
	 * History of the current group, null until setGroupID finds one; row positions are mapped onto
	 * its key list.
	 */
	private IMTeamChatMsgHistory mTeamChatMsgHistory;
	/**
	 * Starts empty and is replaced only by an ID that passed IMParamJudge.isGroupIDLegal.
	 */
	private String   mGroupID = "";//群组ID

	/**
	 * 构造方法的重载
	 * 
	 * @param context
	 * @param attrs
	 */
	public IMGroupChatView(Context context, AttributeSet attrs) {
		// Passes defStyle 0; no group is bound yet, so setGroupID must run before messages can be
		// sent or shown.
		this(context, attrs, 0);
	}

	/**
	 * 构造方法的重载
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public IMGroupChatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 发送文本消息
	 *
	 * @param text
	 * @return 是否发送成功
	 */
	@Override
	protected boolean onSendText(String text) {
		// Throttle: a send within 1000 ms of GroupApi's last send time is refused with false, e.g.
		// last send at 5000 and now 5600 gives 600 < 1000. A last send time of 0 skips the check.
		if (GroupApi.getLastSendTime() != 0 && (System.currentTimeMillis() - GroupApi.getLastSendTime()) < 1000){
			return false;
		}
		IMMyselfGroup.sendText(mGroupID, text, new IMMyself.OnActionListener() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onFailure(String errorCode) {
				// Only error code "102" gives feedback, as a long toast on the activity from
				// mActivityReference; other codes pass silently.
				if (errorCode != null && errorCode.equals("102")){
					Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，赞不能收到消息", Toast.LENGTH_LONG).show();
				}
			}
		});
		// True means only that the text was handed to IMMyselfGroup; a failure arrives later in
		// onFailure.
		return true;
	}

	/**
	 * 发送图片消息
	 *
	 * @param bitmap
	 */
	@Override
	protected void onSendBitmap(Bitmap bitmap) {

		// The 30 is passed through unchanged; progress and success are ignored, and failure is
		// handled as for text.
		IMMyselfGroup.sendBitmap(bitmap, mGroupID, 30, new IMMyself.OnActionProgressListener() {
			@Override
			public void onProgress(double progress) {

			}

			@Override
			public void onSuccess() {

			}
			@Override
			public void onFailure(String errorCode) {
				if (errorCode != null && errorCode.equals("102")){
					Toast.makeText(mActivityReference.get(), "对方还没有安装最近版本，赞不能收到消息", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * 更新屏幕上的动态表情
	 *
	 *
	 * @param firstIndex
	 * @param lastIndex
	 */
	@Override
	protected void onUpdateScreenGif(final int firstIndex, final int lastIndex) {

		// firstIndex and lastIndex are list row positions, both inclusive.
		for (int i = firstIndex; i <= lastIndex; i++) {
			//聊天内容
			// Rows and history keys run in opposite directions. Row i reads the key at size - 1 -
			// i, so with 10 keys, row 0 maps to key 9.
			IMTeamMsg userMsg = mTeamChatMsgHistory.getMsgAt((mTeamChatMsgHistory.mAryTeamMsgKeys.size() - 1 - i));
			// A missing message ends the whole pass, so later rows in the range are not refreshed.
			if (userMsg == null) {
				Logger.logError("userMsg == null");
				return;
			}

			if (!(userMsg instanceof IMTeamMsg)) {
				Logger.logError("!(userMsg instanceof IMTeamMsg)");
				return;
			}
			// Only normal messages containing both "{" and "}" are treated as holding GIF
			// placeholders.
			if (userMsg.mTeamMsgType == IMTeamMsg.TeamMsgType.Normal) {
				//判断文本内容是否包含Gif图
				if (userMsg.mContent.indexOf("}") != -1 && userMsg.mContent.indexOf("{") != -1) {
					//获取ListView索引为index上的View
					View chatCon = getViewByPosition(i, mListView);
					// A row with no current view is skipped rather than ending the loop.
					if (chatCon == null) {
						continue;
					}

					// Received and sent rows take their TextView id from different mIDs entries,
					// index 6 and 14.
					int textViewID = -1;
					if(userMsg.mIsRecv) {
						textViewID = mIDs.get(6);
					} else {
						textViewID = mIDs.get(14);
					}
					TextView tvReceiveContent = (TextView)chatCon.findViewById(textViewID);

					//替换占位符为对应动画
					mGifEmotionUtils.setGifText(tvReceiveContent, userMsg.mContent, mHandler);
				}
			}
		}
	}

	/**
	 * 开始录音
	 *
	 * @return
	 */
	@Override
	protected boolean onStartRecording() {
		// Recording is bound to mGroupID as it is when recording starts.
		return IMAudioSender.getInstance().startRecordingToGroup(mGroupID);
	}

	/**
	 * Takes effect only once setGroupID has built the adapter; called earlier, the listener is
	 * dropped.
	 */
	public void setOnHeadPhotoClickListener(IMChatView.OnHeadPhotoClickListener headPhotoClickListener) {
		if (mAdapter != null) {
			mAdapter.setOnHeadPhotoClickListener(headPhotoClickListener);
		}
	}

	/**
	 * Binds the group during construction, so an illegal ID makes the constructor throw
	 * RuntimeException.
	 */
	public IMGroupChatView(Activity activity,String groupID){
		super(activity);
		setGroupID(groupID);
	}

	/**
	 * 设置IMChatView要显示的群组的ID
	 *
	 * @param groupID
	 */
	public void setGroupID(String groupID) {
		//检查输入参数是否合法
		if (!IMParamJudge.isGroupIDLegal(groupID)) {
			// The fields are untouched when the ID is rejected; the exception carries
			// IMParamJudge's last error.
			Logger.logError("!IMParamJudge.isGroupIDLegal(groupID) , groupID=" + groupID);
			throw new RuntimeException(IMParamJudge.getLastError());
		}
		//更换IMChatView的群组ID
		mGroupID = groupID;
		mTeamID=Codec.hexToLong(groupID);

		//获得该群组的聊天内容
		mTeamChatMsgHistory =  IMTeamMsgHistoriesMgr.getInstance().getChatMsgHistory(mTeamID);
		// With no history the method returns before the title, observers and adapter are set, so
		// the list stays as it was.
		if (mTeamChatMsgHistory == null) {
			Logger.logError("mTeamChatMsgHistory == null");
			return;
		}

		//如果Title可见，那么显示群组名称
		if (mTitleBarVisible) {
			if (mTitleTextView != null && mGroupID != null) {
				//获取群组信息
				IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(mGroupID);
				mTitleTextView.setText(groupInfo.getGroupName());
			}
		}
		// The observers of the group shown before go first.
		//注册通知事件
		forgetObservers();
		// Each change to the history refreshes the list and scrolls to its last row.
		observe(mTeamChatMsgHistory.getNotificationKey(), new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				// A notification can arrive before the adapter exists.
				if (mAdapter == null) {
					Logger.logError("mAdapter == null");
					return;
				}
				//如果有新的消息，那么更新ListView
				mAdapter.notifyDataSetChanged();
				//让ListView跳转到最后一行
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		});

		// The adapter is built only on the first successful call. Later calls point it at the new
		// group and refresh the list.
		if (mAdapter == null) {
			//ListView的适配器
			mAdapter = new TeamChatAdapter(mActivityReference.get(), mGifEmotionUtils, mIDs, mUserNameVisible, mUserMainPhotoVisible, mUserMainPhotoCornerRadius, mOnChatViewTouchListener,groupID);

			//设置ListView的适配器
			mListView.setAdapter(mAdapter);

			mListView.setSelection(mAdapter.getCount() - 1);
		}
		else {
			((TeamChatAdapter)mAdapter).setGroupId(groupID);
			mAdapter.notifyDataSetChanged();
			mListView.setSelection(mAdapter.getCount() - 1);
		}

		// The parsed numeric ID must also pass isTeamIDLegal; by this point the fields and adapter
		// already point at the new group.
		if (!IMParamJudge.isTeamIDLegal(Codec.hexToLong(groupID))) {
			throw new RuntimeException(IMParamJudge.getLastError());
		}
		//更换IMChatView的群组ID
		mGroupID = groupID;
		mTeamID=Codec.hexToLong(groupID);
		//获得该群组的聊天内容
		mTeamChatMsgHistory =  IMTeamMsgHistoriesMgr.getInstance().getChatMsgHistory(mTeamID);
		if (mTeamChatMsgHistory == null) {
			Logger.logError("mTeamChatMsgHistory == null");
			return;
		}

		//注册通知事件
		observe(mTeamChatMsgHistory.getNotificationKey(), new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				if (mAdapter == null) {
					return;
				}
				//如果有新的消息，那么更新ListView
				mAdapter.notifyDataSetChanged();
				//让ListView跳转到最后一行
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		});


		// Draws a newly received photo into its row only for a photo of this view's team that has
		// a legal sender, a nonzero server time and a legal file ID.
		observe("IMReceiveBitmapFromGroup", new Observer() {

			@Override
			public void update(Observable observable, Object data) {
				if(!(data instanceof IMTeamMsg)){
					Logger.logError("!(data instanceof IMTeamMsg)");
					return;
				}
				IMTeamMsg teamMsg= (IMTeamMsg) data;
				if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Photo) {
					Logger.logError("teamMsg.mTeamMsgType != TeamMsgType.Photo ,teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
					return;
				}
				if (!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)) {
					Logger.logError("!IMParamJudge.isCustomUserIDLegal(teamMsg.mFromCustomUserID)  teamMsg.mFromCustomUserID=" + teamMsg.mFromCustomUserID);
					return;
				}

				//群组ID
				if(teamMsg.mTeamID==0){
					Logger.logError("teamMsg.mTeamID == 0");
					return;
				}
				// Photos for other groups are dropped without logging.
				if(teamMsg.mTeamID!=mTeamID){
					return;
				}
				String groupid=Long.toHexString(teamMsg.mTeamID);
				if (!IMParamJudge.isGroupIDLegal(groupid)) {
					Logger.logError("!IMParamJudge.isGroupIDLegal(groupID) , groupID=" + groupid);
					return;
				}
				//消息服务器时间
				long serverSendTime = teamMsg.mServerSendTime;
				if(serverSendTime==0){
					Logger.logError("teamMsg.mServerSendTime == 0");
					return;
				}


				if (teamMsg.mTeamMsgType != IMTeamMsg.TeamMsgType.Photo) {
					Logger.logError("teamMsg.mTeamMsgType != TeamMsgType.Photo ,teamMsg.mTeamMsgType=" + teamMsg.mTeamMsgType);
					return;
				}
				if (!IMParamJudge.isFileIDLegal(teamMsg.getFileID())) {
					Logger.logError("!IMParamJudge.isFileIDLegal(teamMsg.getFileID()),teamMsg.getFileID()=" + teamMsg.getFileID());
					return;
				}

				final IMImagePhoto photo =IMImagesMgr.getInstance().loadPhoto(teamMsg.getFileID());

				//寻找teamMsg在mTeamChatMsgHistory中的位置
				IMTeamMsgHistory history = mTeamChatMsgHistory;
				// History keys are "R_" plus the message ID for received messages, "S_" plus the
				// ID for sent ones, or the client send time as text for a sent message with ID 0.
				// A received message with ID 42 is found under "R_42".
				int position;
				if (teamMsg.mIsRecv) {
					position = history.mAryTeamMsgKeys.indexOf("R_" + teamMsg.mMsgID);
				} else if (teamMsg.mMsgID != 0) {
					position = history.mAryTeamMsgKeys.indexOf("S_" + teamMsg.mMsgID);
				} else {
					position = history.mAryTeamMsgKeys.indexOf(String.valueOf(teamMsg.mClientSendTime));
				}
				if (position == -1) {
					Logger.logError("position == -1");
					return;
				}

				// The key index maps to a row counted from the end: with 10 rows, key index 9
				// becomes row 10 - 9 - 1 = 0.
				if (mAdapter == null) {
					return;
				}
				//获取ListView索引为position上的View
				final View chatCon = getViewByPosition(mAdapter.getCount()-position-1, mListView);
				// A row out of view has no view; the adapter draws the photo when it binds it again.
				if (chatCon == null) {
					return;
				}

				//消息类型正确
				if (teamMsg.mTeamMsgType != null && teamMsg.mTeamMsgType.equals(IMTeamMsg.TeamMsgType.Photo)) {
					// mIDs entries 8 and 9 are hidden and the image view at entry 10 shows the
					// bitmap.
					final TextView tvProgress = (TextView)chatCon.findViewById(mIDs.get(8));
					//隐藏KeyLayout
					(chatCon.findViewById(mIDs.get(9))).setVisibility(View.GONE);
					//隐藏文本显示视图
					tvProgress.setVisibility(View.GONE);
					//显示气泡内后显示图片视图
					ImageView pictureView = (ImageView)chatCon.findViewById(mIDs.get(10));
					//控制图片显示的大小
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) pictureView.getLayoutParams();
					// The image view takes the bitmap's own pixel height and width.
					layoutParams.height = photo.getBitmap().getHeight();
					layoutParams.width = photo.getBitmap().getWidth();
					pictureView.setLayoutParams(layoutParams);
					//最后显示图片
					pictureView.setImageBitmap(photo.getBitmap());
				}
			}
		});

	}


	/**
	 * 设置Title是否显示
	 *
	 * @param visibility
	 */
	@Override
	public void setTitleBarVisible(boolean visibility) {
		//通过父类设置Title是否显示
		super.setTitleBarVisible(visibility);
		//如果Title可见，那么显示群组名称
		if (mTitleBarVisible) {
			// Same title step as in setGroupID, so turning the bar on after a group is set shows
			// that group's name.
			if (mTitleTextView != null && mGroupID != null) {
				//获取群组信息
				IMGroupInfo groupInfo = IMSDKGroup.getGroupInfo(mGroupID);
				mTitleTextView.setText(groupInfo.getGroupName());
			}
		}
	}
}
