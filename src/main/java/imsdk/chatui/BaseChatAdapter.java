package imsdk.chatui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;

import am.imsdk.util.EventBus;

import imsdk.chatui.view.BaseChatView;
import imsdk.emoticon.GifEmotionUtils;
import imsdk.views.IMChatView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observer;

/**
 * What the two chat list adapters share: the resource IDs from BaseChatView (by index, see its
 * name table), the display options, and the state of the audio row that is playing.
 */
public abstract class BaseChatAdapter extends BaseAdapter {

	// Largest size of a photo in a bubble, in dp; bigger photos are shrunk to fit.
	private static final int MAX_IMAGE_DP = 160;

	// Size of the placeholder while a photo is still loading, in dp.
	private static final int DEFAULT_IMAGE_DP = 100;

	// Size of an emoticon inside a message, in dp.
	private static final int EMOTION_DP = 24;

	protected Context mContext;
	protected ArrayList<Integer> resIds;
	protected LayoutInflater inflater;

	protected boolean displayUserName;
	protected boolean displayAvatar;
	protected int avatarCornerRadius;

	protected GifEmotionUtils emotionUtils;
	protected int emotionSize;

	// Put on the text of every bubble, so that touching a message closes the keyboard and the
	// emoticon panel.
	protected View.OnTouchListener contentTouchListener;

	/**
	 * Message ID to list position of each photo whose bitmap has not arrived yet. The chat view
	 * finds the row to update with it when the photo comes in.
	 */
	public HashMap<Long, Integer> photoLoadingPositions = new HashMap<Long, Integer>();

	protected int defaultImageWidth;
	protected int defaultImageHeight;
	private int maxImageSize;

	// The full-screen photo popup, built on the first tap and anchored at chatView.
	protected PopupWindow popupWindow;
	protected View popupView;
	protected View chatView;

	// -1 when no audio message is playing.
	int playingPosition = -1;
	AnimationDrawable playingAnimation;

	IMChatView.OnHeadPhotoClickListener avatarClickListener;

	// The observer each row view holds for the send state of the outgoing message it shows. A
	// recycled row takes its observer off the bus, so the message it showed before no longer
	// redraws it.
	protected HashMap<View, Observer> rowObservers = new HashMap<View, Observer>();

	public BaseChatAdapter(Context context, GifEmotionUtils emotionUtils, ArrayList resIds,
			boolean displayUserName, boolean displayAvatar, int avatarCornerRadius,
			BaseChatView.ChatListener listener) {
		this.mContext = context;
		this.emotionUtils = emotionUtils;
		this.resIds = resIds;
		this.inflater = LayoutInflater.from(context);
		this.displayUserName = displayUserName;
		this.displayAvatar = displayAvatar;
		this.avatarCornerRadius = avatarCornerRadius;
		this.contentTouchListener = listener;

		float density = context.getResources().getDisplayMetrics().density;

		this.emotionSize = (int) (EMOTION_DP * density);
		this.defaultImageWidth = (int) (DEFAULT_IMAGE_DP * density);
		this.defaultImageHeight = (int) (DEFAULT_IMAGE_DP * density);
		this.maxImageSize = (int) (MAX_IMAGE_DP * density);
	}

	public void setOnHeadPhotoClickListener(IMChatView.OnHeadPhotoClickListener listener) {
		this.avatarClickListener = listener;
	}

	/**
	 * Takes every row's observer off the bus, when the chat view leaves its window; each row
	 * observes again when the list binds it anew.
	 */
	public void releaseRowObservers() {
		for (Observer observer : rowObservers.values()) {
			EventBus.getInstance().removeObserver(observer);
		}
		rowObservers.clear();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The factor that fits a width x height photo into the largest bubble photo; never above 1,
	 * so small photos keep their size.
	 */
	protected float getImageScale(int width, int height) {
		float scale = Math.min((float) maxImageSize / width, (float) maxImageSize / height);

		return Math.min(scale, 1f);
	}
}
