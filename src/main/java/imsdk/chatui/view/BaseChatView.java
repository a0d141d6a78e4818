package imsdk.chatui.view;

import am.imsdk.emoticon.EmoticonManager;
import am.imsdk.emoticon.EmoticonStorage;
import am.imsdk.model.IMAudioSender;
import am.imsdk.util.EventBus;
import am.imsdk.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import imsdk.chatui.BaseChatAdapter;
import imsdk.common.util.ResourceIdFinder;
import imsdk.emoticon.EmoticonPanel;
import imsdk.emoticon.GifEmotionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observer;

/**
 * A chat screen: title bar, message list, input bar (text, send, emoticons, hold to talk, photo)
 * and the emoticon panel, from the app's layout im_chat_view. Subclasses pick the conversation,
 * build the list adapter and do the sending.
 */
public abstract class BaseChatView extends LinearLayout {

	/**
	 * Set on the text of every message; touching it closes the keyboard and the emoticon panel.
	 */
	public interface ChatListener extends View.OnTouchListener {
	}

	/**
	 * The resources behind mIDs, by index; the adapters and the subclasses read them by these
	 * indices. 11 to 18 mirror 3 to 10 for sent messages, and 22 to 31 are this view's own.
	 */
	private static final String[][] RESOURCE_NAMES = {
		{ "layout", "im_chatting_item" },
		{ "id", "chatting_item_time" },
		{ "id", "chatting_item_system" },
		{ "id", "chatting_item_left_avatar" },
		{ "id", "chatting_item_left_resend" },
		{ "id", "chatting_item_left_name" },
		{ "id", "chatting_item_left_text" },
		{ "id", "chatting_item_left_image_layout" },
		{ "id", "content_left_image_progress" },
		{ "id", "content_left_image_mask" },
		{ "id", "chatting_item_left_image" },
		{ "id", "chatting_item_right_avatar" },
		{ "id", "chatting_item_right_resend" },
		{ "id", "chatting_item_right_name" },
		{ "id", "chatting_item_right_text" },
		{ "id", "chatting_item_right_image_layout" },
		{ "id", "content_right_image_progress" },
		{ "id", "content_right_image_mask" },
		{ "id", "chatting_item_right_image" },
		{ "id", "chatting_item_right_sending" },
		{ "id", "chatting_item_left_layout" },
		{ "id", "chatting_item_right_layout" },
		{ "id", "im_chat_title_bar" },
		{ "id", "im_chat_title" },
		{ "id", "im_chat_list" },
		{ "id", "im_chat_input" },
		{ "id", "im_chat_send" },
		{ "id", "im_chat_emoticon" },
		{ "id", "im_chat_audio" },
		{ "id", "im_chat_photo" },
		{ "id", "im_chat_pager" },
		{ "id", "im_chat_dots" },
		{ "layout", "im_chat_image_popup" },
	};

	private static final String CHAT_LAYOUT_NAME = "im_chat_view";

	private static final int REQUEST_PICK_PHOTO = 0x1d5;

	// Corner radius of the avatars, in dp.
	private static final int AVATAR_CORNER_DP = 6;

	// Seconds that a finished recording may wait to be read before it is dropped.
	private static final long AUDIO_TIMEOUT_SECONDS = 10;

	protected WeakReference<Activity> mActivityReference;
	protected BaseChatAdapter mAdapter;
	protected ListView mListView;
	protected TextView mTitleTextView;
	protected boolean mTitleBarVisible = true;
	protected boolean mUserNameVisible = false;
	protected boolean mUserMainPhotoVisible = true;
	protected int mUserMainPhotoCornerRadius;
	protected ChatListener mOnChatViewTouchListener;
	protected GifEmotionUtils mGifEmotionUtils;
	protected ArrayList<Integer> mIDs;
	protected Handler mHandler;

	private View mTitleBar;
	private EditText mInputEditText;
	private ViewPager mViewPager;
	private LinearLayout mDotsLayout;
	private EmoticonPanel mEmoticonPanel;
	private boolean mRecording;

	// This view's EventBus observers, each with the key it observes. They are off the bus while
	// the view is out of its window.
	private final LinkedHashMap<Observer, String> mObservers = new LinkedHashMap<Observer, String>();

	public BaseChatView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init((Activity) context);
	}

	public BaseChatView(Activity activity) {
		super(activity);
		init(activity);
	}

	private void init(final Activity activity) {
		mActivityReference = new WeakReference<Activity>(activity);

		mIDs = new ArrayList<Integer>();
		for (int i = 0; i < RESOURCE_NAMES.length; i++) {
			mIDs.add(ResourceIdFinder.getResourceId(activity, RESOURCE_NAMES[i][0], RESOURCE_NAMES[i][1]));
		}

		setOrientation(VERTICAL);
		LayoutInflater.from(activity).inflate(ResourceIdFinder.getResourceId(activity, "layout", CHAT_LAYOUT_NAME), this, true);

		mTitleBar = findViewById(mIDs.get(22));
		mTitleTextView = (TextView) findViewById(mIDs.get(23));
		mListView = (ListView) findViewById(mIDs.get(24));
		mInputEditText = (EditText) findViewById(mIDs.get(25));
		mViewPager = (ViewPager) findViewById(mIDs.get(30));
		mDotsLayout = (LinearLayout) findViewById(mIDs.get(31));

		mUserMainPhotoCornerRadius = (int) (AVATAR_CORNER_DP * getResources().getDisplayMetrics().density);
		mGifEmotionUtils = new GifEmotionUtils();

		mOnChatViewTouchListener = new ChatListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					hideKeyboard();
					setEmoticonPanelVisible(false);
				}
				return false;
			}
		};
		mListView.setOnTouchListener(mOnChatViewTouchListener);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					onUpdateScreenGif(view.getFirstVisiblePosition(), view.getLastVisiblePosition());
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		mInputEditText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setEmoticonPanelVisible(false);
				}
				return false;
			}
		});

		// Send: the text is cleared only when the subclass took it.
		findViewById(mIDs.get(26)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = mInputEditText.getText().toString();

				if (text.length() > 0 && onSendText(text)) {
					mInputEditText.setText("");
				}
			}
		});

		findViewById(mIDs.get(27)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mViewPager.getVisibility() == View.VISIBLE) {
					setEmoticonPanelVisible(false);
					return;
				}

				// Without face.xml, EmoticonPanel would finish the activity, so the panel is
				// built only once the emoticons are on disk.
				if (mEmoticonPanel == null) {
					if (!new File(EmoticonStorage.getStorageDir(), "face.xml").exists()) {
						EmoticonManager.preload(activity);
						return;
					}

					mEmoticonPanel = new EmoticonPanel(activity, mViewPager, mDotsLayout, getHandler());
					mEmoticonPanel.show();
				}

				hideKeyboard();
				setEmoticonPanelVisible(true);
			}
		});

		// Hold to talk: recording runs while the button is held, and lifting the finger sends it.
		findViewById(mIDs.get(28)).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);
					mRecording = onStartRecording();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					v.setPressed(false);
					if (mRecording) {
						mRecording = false;
						IMAudioSender.getInstance().stopRecording(event.getAction() == MotionEvent.ACTION_UP,
								AUDIO_TIMEOUT_SECONDS, null, System.currentTimeMillis() / 1000);
					}
					break;
				}
				return true;
			}
		});

		// The picked photo comes back through onActivityResult, which the activity forwards.
		findViewById(mIDs.get(29)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				activity.startActivityForResult(intent, REQUEST_PICK_PHOTO);
			}
		});

		EmoticonManager.preload(activity);
		loadEmoticons();

		getHandler();
	}

	/**
	 * Parses face.xml when it is on disk, so that the adapters can show emoticons in messages.
	 */
	private void loadEmoticons() {
		if (EmoticonManager.isLoaded()) {
			return;
		}

		File faceFile = new File(EmoticonStorage.getStorageDir(), "face.xml");
		if (!faceFile.exists()) {
			return;
		}

		FileInputStream xml = null;
		try {
			xml = new FileInputStream(faceFile);
			EmoticonManager.parseEmoticonXml(xml);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (xml != null) {
				try {
					xml.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);
	}

	private void setEmoticonPanelVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;

		mViewPager.setVisibility(visibility);
		mDotsLayout.setVisibility(visibility);
	}

	/**
	 * The app's activity forwards its results here, so that a photo picked with the photo button
	 * is sent. Other requests are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PICK_PHOTO || resultCode != Activity.RESULT_OK
				|| data == null || data.getData() == null) {
			return;
		}

		InputStream is = null;
		try {
			is = getContext().getContentResolver().openInputStream(data.getData());
			Bitmap bitmap = BitmapFactory.decodeStream(is);

			if (bitmap == null) {
				Logger.logError("bitmap == null");
				return;
			}

			onSendBitmap(bitmap);
		} catch (FileNotFoundException e) {
			Logger.logError("openInputStream failed, uri=" + data.getData());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Built on first use, on the main looper; its messages go to processHandlerMessage.
	 */
	@Override
	public Handler getHandler() {
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper()) {
				@Override
				public void handleMessage(Message msg) {
					processHandlerMessage(msg);
				}
			};
		}

		return mHandler;
	}

	/**
	 * Message 5 carries an emoticon key from EmoticonPanel.
	 */
	public void processHandlerMessage(Message msg) {
		if (msg.what == 5) {
			showNormalMsg((String) msg.obj);
		}
	}

	/**
	 * Puts the emoticon code at the cursor of the input. A "[DEL]n" key deletes backwards: a
	 * whole emoticon code when the text before the cursor ends with one, else one character.
	 */
	protected void showNormalMsg(String key) {
		if (key == null) {
			return;
		}

		Editable text = mInputEditText.getText();
		int cursor = mInputEditText.getSelectionStart();
		if (cursor < 0) {
			cursor = text.length();
		}

		if (key.startsWith("[DEL]")) {
			if (cursor == 0) {
				return;
			}

			String before = text.subSequence(0, cursor).toString();
			int start = cursor - 1;
			int codeStart = before.lastIndexOf("{/fac:");

			if (before.endsWith("}") && codeStart != -1 && before.indexOf('}', codeStart) == before.length() - 1) {
				start = codeStart;
			}

			text.delete(start, cursor);
			return;
		}

		text.insert(cursor, key);

		mGifEmotionUtils.setEmotionText(mInputEditText, text.toString(), mInputEditText.getLineHeight());
		mInputEditText.setSelection(cursor + key.length());
	}

	/**
	 * Observes key on the EventBus for this view, until forgetObservers. The observer is off the
	 * bus from onDetachedFromWindow until onAttachedToWindow.
	 */
	protected void observe(String key, Observer observer) {
		mObservers.put(observer, key);
		EventBus.getInstance().addObserver(key, observer);
	}

	/**
	 * Takes the observers from observe off the bus for good, when the view shows another
	 * conversation.
	 */
	protected void forgetObservers() {
		for (Observer observer : mObservers.keySet()) {
			EventBus.getInstance().removeObserver(observer);
		}
		mObservers.clear();
	}

	/**
	 * The view is back in a window: its observers go on the bus again, and the list binds its
	 * rows anew, so that they observe their messages again.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		for (Map.Entry<Observer, String> entry : mObservers.entrySet()) {
			EventBus.getInstance().addObserver(entry.getValue(), entry.getKey());
		}
		mListView.requestLayout();
	}

	/**
	 * The bus keeps no observer that holds this view while it is out of its window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		for (Observer observer : mObservers.keySet()) {
			EventBus.getInstance().removeObserver(observer);
		}
		if (mAdapter != null) {
			mAdapter.releaseRowObservers();
		}

		super.onDetachedFromWindow();
	}

	/**
	 * Returns null for a row that is not on screen.
	 */
	public View getViewByPosition(int position, ListView listView) {
		return listView.getChildAt(position - listView.getFirstVisiblePosition());
	}

	public void setTitleBarVisible(boolean titleBarVisible) {
		mTitleBarVisible = titleBarVisible;
		mTitleBar.setVisibility(titleBarVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns true when the text was taken for sending, false when it was refused.
	 */
	protected abstract boolean onSendText(String text);

	protected abstract void onSendBitmap(Bitmap bitmap);

	/**
	 * Called when the list stops scrolling, with the first and last visible positions.
	 */
	protected abstract void onUpdateScreenGif(int firstVisibleItem, int lastVisibleItem);

	/**
	 * Returns true when recording started.
	 */
	protected abstract boolean onStartRecording();
}
