/*
 * Each test starts the SDK, logs bob in as a peer, builds an Activity and shows an IMChatView or
 * IMGroupChatView as its content view. Incoming messages are bob's protocol calls, and what alice
 * sends is read back from the receiving peer's pushes. Helpers find views by resource name, pick
 * list rows by position and run the main looper, while TestSdk.await polls until background work
 * lands. Screens register on the EventBus singleton, so tests count those observers by reflection,
 * and teardown strips them so no view from one test hears the next.
 */
package imsdk.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.imsdk.AmrRecorder;
import am.imsdk.TestSdk;
import am.imsdk.TestSdk.Peer;
import am.imsdk.command.CommandType;
import am.imsdk.emoticon.EmoticonStorage;
import am.imsdk.facade.ChatHistoryHelper;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.EventBus;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import imsdk.common.util.ResourceIdFinder;
import imsdk.data.IMMyself;
import imsdk.data.group.IMMyselfGroup;
import imsdk.views.IMChatImageView;
import imsdk.views.IMChatView;
import imsdk.views.IMEmotionTextView;
import imsdk.views.IMGroupChatView;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The chat screens of imsdk.views in an Activity, as an app hosts them, logged in as alice to the stand-ins; bob is a
 * raw-protocol peer. One test per job.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenJobsTest {
	/**
	 * Records the IDs reported by head-photo taps, in tap order.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	private Activity activity;
	/**
	 * bob's calls deliver messages to alice, and his pushes show what alice sent him.
	 */
	private Peer bob;

	@Before
	public void setUp() throws Exception {
		TestSdk.start(null);
		bob = TestSdk.peer("bob", "secret2");
		// setup() takes the Activity through create, start and resume, so a view set as its
		// content is attached to a window.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	@SuppressWarnings("unchecked")
	public void tearDown() throws Exception {
		TestSdk.stop();
		// A screen keeps its EventBus observers while in its window; a later test's events must not reach these views.
		Field observers = EventBus.class.getDeclaredField("mObservers");
		observers.setAccessible(true);
		for (List<Observer> list : ((Map<String, List<Observer>>) observers.get(EventBus.getInstance())).values()) {
			list.removeIf(o -> o.getClass().getName().matches("imsdk\\.(views|chatui)\\..*"));
		}
	}

	@Test
	public void chatViewShowsTheHistoryOldestFirstThenNewMessages() throws Exception {
		TestSdk.register("alice", "secret1");
		for (int i = 1; i <= 12; i++) { // more than the screen holds
			bobSends(0, "bob " + i);
			int count = i; // each push is parsed by its own task, so the next waits for this one to be stored
			TestSdk.await(() -> ChatHistoryHelper.getChatMessageCount("bob") == count);
		}
		TestSdk.Result sent = new TestSdk.Result();
		IMMyself.sendText("mine", "bob", 10, sent);
		sent.assertSuccess();
		// show attaches the view and idles the looper, so the list has been filled from the stored
		// history when it returns.
		IMChatView view = show(new IMChatView(activity, "bob"));
		assertEquals("bob", title(view).getText().toString());
		ListView list = list(view);
		// bob's 12 messages plus alice's one.
		assertEquals(13, list.getCount());
		// Position 0 holds bob's first message, so the rows run oldest first.
		assertEquals("bob 1", ((IMUserMsg) list.getItemAtPosition(0)).mContent);
		assertTrue(list.getFirstVisiblePosition() > 0); // scrolled to the end
		assertEquals(12, list.getLastVisiblePosition());
		// Position 11 is bob's last on the left side, and position 12 is alice's text on the
		// right.
		assertEquals("bob 12", rowText(view, 11, true));
		assertEquals("mine", rowText(view, 12, false));
		bobSends(0, "bye");
		// A new incoming message appends a row, and the list follows it to the end.
		TestSdk.await(() -> list.getCount() == 14 && list.getLastVisiblePosition() == 13);
		assertEquals("bye", rowText(view, 13, true));

		IMChatView inflated = new IMChatView(activity, Robolectric.buildAttributeSet().build()); // the XML form
		inflated.setCustomUserID("bob");
		// The ID is set before show, so the attached view loads bob's conversation with the same
		// 14 rows and end position.
		show(inflated);
		assertEquals("bob", title(inflated).getText().toString());
		assertEquals(14, list(inflated).getCount());
		assertEquals(13, list(inflated).getLastVisiblePosition());

		// carol messages alice directly, so her conversation holds one message.
		TestSdk.peer("carol", "secret3").call(CommandType.IM_CMD_IM_SEND_USER_MSG, new JSONObject()
				.put("touid", TestSdk.standIn.im.uidOf("alice")).put("msgtype", 0).put("msgcontent", "carol here"));
		TestSdk.await(() -> ChatHistoryHelper.getChatMessageCount("carol") == 1);
		inflated.setCustomUserID("carol"); // the same view, another conversation
		idle();
		assertEquals("carol", title(inflated).getText().toString());
		assertEquals(0, list(inflated).getLastVisiblePosition()); // carol's one row, not bob's
		assertEquals("carol here", rowText(inflated, 0, true));
	}

	@Test
	public void aRowReusedWhileItsTextIsSentKeepsItsNewMessage() throws Exception {
		TestSdk.register("alice", "secret1");
		TestSdk.peer("carol", "secret3").call(CommandType.IM_CMD_IM_SEND_USER_MSG, new JSONObject()
				.put("touid", TestSdk.standIn.im.uidOf("alice")).put("msgtype", 0).put("msgcontent", "carol here"));
		TestSdk.await(() -> ChatHistoryHelper.getChatMessageCount("carol") == 1);
		IMChatView view = show(new IMChatView(activity, "bob"));
		TestSdk.Result sent = new TestSdk.Result();
		// The send starts without waiting, so its row is first shown sending.
		IMMyself.sendText("mine", "bob", 10, sent);
		// layOut binds rows again without running the looper, so queued main-thread work stays
		// pending.
		layOut(view);
		assertEquals("mine", rowText(view, 0, false));
		view.setCustomUserID("carol"); // the row shows carol's message before the send ends
		layOut(view);
		// The send now ends for a row that already shows carol's message.
		sent.assertSuccess();
		idle();
		// The outgoing side of row 0 stays hidden, so the ended send did not redraw the reused row
		// as alice's.
		assertEquals(View.GONE, find(row(view, 0), "chatting_item_right_layout").getVisibility());
		assertEquals("carol here", rowText(view, 0, true));
	}

	@Test
	public void aChatViewOutOfItsWindowLeavesNoObserverAndCatchesUpWhenBack() throws Exception {
		TestSdk.register("alice", "secret1");
		IMChatView view = show(new IMChatView(activity, "bob"));
		view.setCustomUserID("bob"); // again: still one refresh for each message
		TestSdk.Result sent = new TestSdk.Result();
		IMMyself.sendText("mine", "bob", 10, sent);
		layOut(view);
		assertEquals(2, chatObservers()); // the list's and the sending row's
		activity.setContentView(new View(activity)); // the screen closes while the text is sent
		// Leaving the window removes both observers, so the send's end and bob's push reach no
		// chat view.
		assertEquals(0, chatObservers());
		sent.assertSuccess();
		bobSends(0, "meanwhile");
		TestSdk.await(() -> ChatHistoryHelper.getChatMessageCount("bob") == 2);
		show(view);
		// Back in the window, the row binds again from stored state: the sending indicator is
		// hidden although the send ended while the view was away.
		assertEquals(View.INVISIBLE, find(row(view, 0), "chatting_item_right_sending").getVisibility());
		// bob's message that arrived while the view was away is already at position 1.
		assertEquals("meanwhile", rowText(view, 1, true));
		bobSends(0, "back");
		// The observers are registered again, so live messages append as before.
		TestSdk.await(() -> list(view).getCount() == 3 && list(view).getLastVisiblePosition() == 2);
		assertEquals("back", rowText(view, 2, true));
	}

	@Test
	public void sendButtonSendsTheTypedText() throws Exception {
		TestSdk.register("alice", "secret1");
		IMChatView view = show(new IMChatView(activity, "bob"));
		EditText input = find(view, "im_chat_input");
		View send = find(view, "im_chat_send");
		send.performClick(); // nothing typed: nothing sent
		input.setText("hello");
		send.performClick();
		// A send clears the input.
		assertEquals("", input.getText().toString());
		layOut(view);
		assertEquals(1, list(view).getCount());
		View sending = find(row(view, 0), "chatting_item_right_sending");
		// The row shows its sending indicator until the send ends, and the wait sees it hide.
		assertEquals(View.VISIBLE, sending.getVisibility());
		TestSdk.await(() -> sending.getVisibility() != View.VISIBLE);
		assertEquals("hello", rowText(view, 0, false));
		// bob got exactly one message, so the click with nothing typed sent nothing.
		assertEquals(Collections.singletonList("hello"), texts(bob.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG)));
	}

	@Test
	public void emoticonPanelInsertsDeletesAndSendsFaces() throws Exception {
		TestSdk.register("alice", "secret1");
		IMChatView view = show(new IMChatView(activity, "bob")); // downloads the bundle (EmoticonManager.preload)
		// The gifLoaded preference turns true once the bundle is stored, and face.xml is then in
		// the storage directory.
		TestSdk.await(() -> activity.getSharedPreferences("gifLoaded", 0).getBoolean("gifLoaded", false));
		assertTrue(new File(EmoticonStorage.getStorageDir(), "face.xml").exists());
		find(view, "im_chat_emoticon").performClick();
		idle();
		ViewPager pager = find(view, "im_chat_pager");
		assertEquals(View.VISIBLE, pager.getVisibility());
		assertEquals(3, pager.getAdapter().getCount()); // 60 faces, 20 a page, each page with a delete key
		assertEquals(3, ((LinearLayout) find(view, "im_chat_dots")).getChildCount());
		// Tags are cell indexes on the first page: 0 is the first face, and 20, after 20 faces, is
		// the delete key.
		View face = pager.findViewWithTag("0"), delete = pager.findViewWithTag("20");
		assertNotNull(((ImageView) face).getDrawable());
		EditText input = find(view, "im_chat_input");
		face.performClick();
		idle();
		// A face goes in as its text code, not as an image in the input.
		assertEquals("{/fac:0.png}", input.getText().toString());
		delete.performClick();
		idle();
		// One delete removes the whole code, not one character.
		assertEquals("", input.getText().toString());
		face.performClick();
		idle();
		find(view, "im_chat_send").performClick();
		// Waits for both the outgoing row and bob's push.
		TestSdk.await(() -> list(view).getChildCount() == 1 && !bob.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).isEmpty());
		TextView text = find(row(view, 0), "chatting_item_right_text");
		// The outgoing row draws the code as one ImageSpan.
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);
		assertEquals(Collections.singletonList("{/fac:0.png}"), texts(bob.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG)));

		IMEmotionTextView plain = new IMEmotionTextView(activity);
		plain.setStaticEmotionText("hi {/fac:1.png} {/fac:none.png}");
		// Of the two codes, only the one naming a known face becomes a span.
		assertEquals(1, ((Spanned) plain.getText()).getSpans(0, plain.length(), ImageSpan.class).length);
	}

	@Test
	@Config(shadows = AmrRecorder.class)
	public void holdToTalkSendsVoiceThatPlaysOnATap() throws Exception {
		TestSdk.register("alice", "secret1");
		IMChatView view = show(new IMChatView(activity, "bob"));
		View talk = find(view, "im_chat_audio");
		// Press and hold: down at time 0 and up at 1000 ms, with the looper advanced one second
		// between them so the recording lasts that long.
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the file is read 300 ms after the release
		TestSdk.await(() -> !bob.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).isEmpty());
		assertEquals(2, bob.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).get(0).getInt("msgtype")); // Audio
		TestSdk.await(() -> list(view).getChildCount() == 1);
		View audio = find(row(view, 0), "chatting_item_right_audio");
		assertEquals(View.VISIBLE, audio.getVisibility());
		// The bubble's background animation shows whether playback is running.
		AnimationDrawable animation = (AnimationDrawable) audio.getBackground();
		// Every source reports a 1000 ms duration with no preparation delay, so playback ends once
		// the clock passes 1000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		View bubble = find(row(view, 0), "right_content_p");
		bubble.performClick();
		assertTrue(animation.isRunning());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // plays to its end
		assertFalse(animation.isRunning());
		// A tap after playback has ended starts it again.
		bubble.performClick();
		assertTrue(animation.isRunning());
		bubble.performClick(); // a second tap stops it
		assertFalse(animation.isRunning());
	}

	@Test
	public void photosArePickedAndSentAndReceivedWithProgress() throws Exception {
		TestSdk.register("alice", "secret1");
		IMChatView view = show(new IMChatView(activity, "bob"));
		// The photo button starts a pick from external images, awaiting a result.
		find(view, "im_chat_photo").performClick();
		IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		File picked = new File(activity.getCacheDir(), "picked.jpg");
		Files.write(picked.toPath(), TestSdk.jpeg(40, 30));
		// The result is passed straight to the view, as the hosting Activity would forward it.
		view.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		TestSdk.await(() -> !bob.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).isEmpty());
		// msgcontent is itself JSON and carries the photo's size.
		JSONObject sent = new JSONObject(bob.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).get(0).getString("msgcontent"));
		assertEquals(40, sent.getInt("width"));

		// bob's photo: the row shows the download's progress on its own (left) side, then the photo
		ListView list = list(view);
		// bob uploads a 72 by 54 JPEG and sends its file ID with that size as a type-3 message.
		String fid = bob.upload(TestSdk.jpeg(72, 54));
		bobSends(3, new JSONObject().put("fileID", fid).put("width", 72).put("height", 54).toString());
		TestSdk.await(() -> list.getCount() == 2 && list.getLastVisiblePosition() == 1);
		ImageView image = find(row(view, 1), "chatting_item_left_image");
		// The downloaded bitmap is told apart by its 72 px width.
		TestSdk.await(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 72);
		TextView progress = find(row(view, 1), "content_left_image_progress"); // shown while loading, then hidden
		assertEquals("100%", progress.getText().toString());
		// The progress reached 100%, then it and the mask were both hidden once the image loaded.
		assertEquals(View.GONE, progress.getVisibility());
		assertEquals(View.GONE, find(row(view, 1), "content_left_image_mask").getVisibility());
		image.performClick(); // the full-size popup
		ChatHistoryAdapter adapter = (ChatHistoryAdapter) list.getAdapter();
		// popupWindow and popupView are the adapter's own fields, read directly.
		assertTrue(adapter.popupWindow.isShowing());
		IMChatImageView full = find(adapter.popupView, "imimg_image");
		assertEquals(72, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
	}

	@Test
	@Config(shadows = AmrRecorder.class)
	public void aFailedMessageIsSentAgainFromItsResendIcon() throws Exception {
		TestSdk.register("alice", "secret1");
		IMChatView view = show(new IMChatView(activity, "zed")); // zed has no account yet: the send fails
		((EditText) find(view, "im_chat_input")).setText("are you there");
		find(view, "im_chat_send").performClick();
		// The failed send leaves its row with the resend icon.
		TestSdk.await(() -> list(view).getChildCount() == 1
				&& find(row(view, 0), "chatting_item_right_resend").getVisibility() == View.VISIBLE);
		Peer zed = TestSdk.peer("zed", "secret3");
		TestSdk.awaitSendWindow();
		find(row(view, 0), "chatting_item_right_resend").performClick();
		TestSdk.await(() -> !zed.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).isEmpty());
		assertEquals(Collections.singletonList("are you there"), texts(zed.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG)));
		// After the resend, the same single row loses its icon, so resending did not add a row.
		TestSdk.await(() -> list(view).getChildCount() == 1
				&& find(row(view, 0), "chatting_item_right_resend").getVisibility() != View.VISIBLE);
		assertEquals("are you there", rowText(view, 0, false));

		// a photo and a voice message to yan, who has no account yet, fail too; each goes again, once
		IMChatView other = show(new IMChatView(activity, "yan"));
		TestSdk.awaitSendWindow();
		IMMyself.sendBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "yan", 10, null);
		TestSdk.idleFor(1000); // unsent messages are keyed by their second
		View talk = find(other, "im_chat_audio");
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		TestSdk.await(() -> list(other).getChildCount() == 2 // the photo, then the voice, both with the resend icon
				&& find(row(other, 0), "chatting_item_right_resend").getVisibility() == View.VISIBLE
				&& find(row(other, 1), "chatting_item_right_resend").getVisibility() == View.VISIBLE);
		Peer yan = TestSdk.peer("yan", "secret4");
		TestSdk.idleFor(1000);
		find(row(other, 0), "chatting_item_right_resend").performClick(); // the photo goes again, as the last row
		TestSdk.await(() -> yan.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).size() == 1);
		// The photo is now at position 1 without its icon, which leaves the voice message at
		// position 0.
		TestSdk.await(() -> find(row(other, 1), "chatting_item_right_resend").getVisibility() != View.VISIBLE);
		TestSdk.idleFor(1000);
		find(row(other, 0), "chatting_item_right_resend").performClick(); // the voice
		TestSdk.await(() -> yan.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).size() == 2);
		// yan got them in resend order: the photo first, then the voice.
		assertEquals(3, yan.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).get(0).getInt("msgtype")); // photo
		assertEquals(2, yan.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).get(1).getInt("msgtype")); // voice
	}

	@Test
	public void avatarsShowTheMainPhotoAndReportTaps() throws Exception {
		Peer elsewhere = TestSdk.peer("alice", "secret1"); // alice set her photo on another device
		String photo = elsewhere.upload(TestSdk.jpeg(48, 48));
		elsewhere.call(CommandType.IM_CMD_USER_SET_INFO,
				new JSONObject().put("baseinfo", Codec.encode(new JSONObject().put("p", photo).toString())));
		TestSdk.login("alice", "secret1");
		TestSdk.await(() -> IMPrivateMyself.getInstance().getMainPhotoFileID().equals(photo)); // learnt at log-in
		bobSends(0, "hi");
		TestSdk.await(() -> ChatHistoryHelper.getChatMessageCount("bob") == 1);
		TestSdk.Result sent = new TestSdk.Result();
		IMMyself.sendText("hello", "bob", 10, sent);
		sent.assertSuccess();
		IMChatView view = show(new IMChatView(activity, "bob"));
		view.setOnHeadPhotoClickListener((v, id) -> events.add(id));
		// Row 1 is alice's outgoing hello, after bob's hi at row 0.
		ImageView mine = find(row(view, 1), "chatting_item_right_avatar");
		TestSdk.await(() -> mine.getDrawable() instanceof BitmapDrawable);
		// 48 matches the uploaded photo, so the avatar shows alice's downloaded main photo.
		assertEquals(48, ((BitmapDrawable) mine.getDrawable()).getBitmap().getWidth());
		find(row(view, 0), "chatting_item_left_avatar").performClick();
		mine.performClick();
		// Taps report the row owner's ID: bob for the left avatar, then alice for the right.
		assertEquals(Arrays.asList("bob", "alice"), events);
	}

	@Test
	@Config(shadows = AmrRecorder.class)
	public void groupChatViewShowsTheGroupAndSendsAndReceives() throws Exception {
		// alice joins bob's group through her own peer connection before this client logs in.
		String group = bobsGroup("crew", TestSdk.peer("alice", "secret1"));
		TestSdk.login("alice", "secret1");
		TestSdk.await(() -> IMMyselfGroup.isGroupInMyList(group));
		bobTells(group, "hi crew");
		// Group histories are keyed by the numeric team ID, which hexToLong takes from the hex
		// group ID.
		IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getChatMsgHistory(Codec.hexToLong(group));
		TestSdk.await(() -> history.mAryTeamMsgKeys.size() == 1);
		IMGroupChatView view = show(new IMGroupChatView(activity, group));
		// The title shows the name given when bob created the group.
		assertEquals("crew", title(view).getText().toString());
		assertEquals(1, list(view).getCount());
		assertEquals("hi crew", rowText(view, 0, true));

		((EditText) find(view, "im_chat_input")).setText("hello {/fac:0.png}");
		find(view, "im_chat_send").performClick();
		TestSdk.await(() -> bob.pushes(CommandType.IM_PUSH_CMD_IM_TEAM_MSG).size() == 1);
		TestSdk.idleFor(1000); // unsent group messages are keyed by their second
		File picked = new File(activity.getCacheDir(), "picked.jpg");
		Files.write(picked.toPath(), TestSdk.jpeg(40, 30));
		find(view, "im_chat_photo").performClick();
		view.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picked)));
		TestSdk.await(() -> bob.pushes(CommandType.IM_PUSH_CMD_IM_TEAM_MSG).size() == 2);
		TestSdk.idleFor(1000); // and one photo or voice a second
		View talk = find(view, "im_chat_audio");
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the file is read 300 ms after the release
		TestSdk.await(() -> bob.pushes(CommandType.IM_PUSH_CMD_IM_TEAM_MSG).size() == 3);
		List<String> types = new ArrayList<>();
		for (JSONObject push : bob.pushes(CommandType.IM_PUSH_CMD_IM_TEAM_MSG)) {
			// Records the type, and for texts also the content, so the list reads text, photo,
			// voice.
			types.add(push.getInt("msgtype") + (push.getInt("msgtype") == 0 ? " " + push.getString("msgcontent") : ""));
		}
		assertEquals(Arrays.asList("0 hello {/fac:0.png}", "3", "2"), types); // text, photo, voice
		// bob's earlier message plus alice's three.
		TestSdk.await(() -> list(view).getCount() == 4);

		bobTells(group, "bye");
		TestSdk.await(() -> list(view).getCount() == 5 && list(view).getLastVisiblePosition() == 4);
		assertEquals("bye", rowText(view, 4, true));
	}

	@Test
	public void aGroupRowReusedWhileItsTextIsSentKeepsItsNewMessage() throws Exception {
		Peer alice = TestSdk.peer("alice", "secret1");
		// alice is in both groups, so the view can switch from one to the other.
		String crew = bobsGroup("crew", alice), band = bobsGroup("band", alice);
		TestSdk.login("alice", "secret1");
		TestSdk.await(() -> IMMyselfGroup.isGroupInMyList(crew) && IMMyselfGroup.isGroupInMyList(band));
		bobTells(band, "hi band");
		IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getChatMsgHistory(Codec.hexToLong(band));
		TestSdk.await(() -> history.mAryTeamMsgKeys.size() == 1);
		IMGroupChatView view = show(new IMGroupChatView(activity, crew));
		TestSdk.Result sent = new TestSdk.Result();
		IMMyselfGroup.sendText(crew, "mine", sent);
		layOut(view);
		assertEquals("mine", rowText(view, 0, false));
		view.setGroupID(band); // the row shows band's message before the send ends
		layOut(view);
		sent.assertSuccess();
		idle();
		// The reused row's outgoing side stays hidden, so the crew send's end did not redraw it.
		assertEquals(View.GONE, find(row(view, 0), "chatting_item_right_layout").getVisibility());
		assertEquals("hi band", rowText(view, 0, true));
		assertEquals(3, chatObservers()); // band's: the list's two and the group photos'

		activity.setContentView(new View(activity)); // the screen closes
		// Closing the screen removes all three observers.
		assertEquals(0, chatObservers());
		show(view);
		bobTells(band, "back");
		// Back in the window, band's live message appends after the earlier one.
		TestSdk.await(() -> list(view).getCount() == 2 && list(view).getLastVisiblePosition() == 1);
		assertEquals("back", rowText(view, 1, true));
	}

	/**
	 * Setting the content attaches the view to the window; idling then runs the work queued on
	 * attach before returning.
	 */
	private <V extends View> V show(V view) {
		activity.setContentView(view);
		idle();
		return view;
	}

	/**
	 * Runs the tasks queued on the main looper that are due at the current clock time.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Measures and lays out the list again at its size, without running the looper. */
	private void layOut(View view) {
		ListView list = list(view);
		// Exact specs at the list's current size force a new layout pass, so its rows bind again
		// to the adapter's data.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	/** bob sends alice a message of this type (0 text, 3 photo) over the wire. */
	private void bobSends(int type, String content) throws Exception {
		bob.call(CommandType.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("touid", TestSdk.standIn.im.uidOf("alice"))
				.put("msgtype", type).put("msgcontent", content));
		// lastError 0 means the server accepted the call.
		assertEquals(0, bob.lastError);
	}

	/** bob sends a text to the group over the wire. */
	private void bobTells(String group, String text) throws Exception {
		// The group's hex ID is sent as its numeric team ID.
		bob.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, new JSONObject().put("toteamid", Codec.hexToLong(group))
				.put("msgtype", 0).put("msgcontent", text));
		assertEquals(0, bob.lastError);
	}

	/** A group of bob's with this member; returns its group ID. */
	private String bobsGroup(String name, Peer member) throws Exception {
		// The server returns the new team's numeric ID, and its hex form is the group ID that the
		// SDK calls take.
		String group = Long.toHexString(bob.call(CommandType.IM_CMD_TEAM_CREATE,
				new JSONObject().put("teamtype", 1).put("teamname", name)).getLong("teamid"));
		bob.call(CommandType.IM_CMD_TEAM_ADD_MEMBER, new JSONObject().put("teamid", Codec.hexToLong(group)).put("uid", member.uid));
		return group;
	}

	/** The chat screens' observers on the EventBus. */
	@SuppressWarnings("unchecked")
	private static int chatObservers() throws Exception {
		Field observers = EventBus.class.getDeclaredField("mObservers");
		observers.setAccessible(true);
		int count = 0;
		for (List<Observer> list : ((Map<String, List<Observer>>) observers.get(EventBus.getInstance())).values()) {
			// Matches classes by package in the same way as tearDown, so 0 means no chat view
			// still listens.
			count += list.stream().filter(o -> o.getClass().getName().matches("imsdk\\.(views|chatui)\\..*")).count();
		}
		return count;
	}

	private static List<String> texts(List<JSONObject> pushes) {
		List<String> texts = new ArrayList<>();
		for (JSONObject push : pushes) {
			// optString gives an empty string for a push that has no content.
			texts.add(push.optString("msgcontent"));
		}
		return texts;
	}

	/** The view with this resource name (the chat code looks them all up by name). */
	@SuppressWarnings("unchecked")
	private <T extends View> T find(View in, String name) {
		return (T) in.findViewById(ResourceIdFinder.getResourceId(activity, "id", name));
	}

	private TextView title(View view) {
		return find(view, "im_chat_title");
	}

	private ListView list(View view) {
		return find(view, "im_chat_list");
	}

	/** The row at this list position (on screen). */
	private View row(View view, int position) {
		ListView list = list(view);
		// getChildAt counts from the first visible row, so position 12 with row 3 first visible is
		// child 9; a row off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The text of the row at this position, on the incoming (left) or outgoing (right) side. */
	private String rowText(View view, int position, boolean incoming) {
		TextView text = find(row(view, position), incoming ? "chatting_item_left_text" : "chatting_item_right_text");
		return text.getText().toString();
	}
}
