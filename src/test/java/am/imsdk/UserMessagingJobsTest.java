/*
 * Runs end-to-end checks of one-to-one messaging through IMMyself and IMMyselfCustomMessage
 * against the servers from TestSdk.start: text, long text, bitmaps, voice, custom messages,
 * history and resending a failed photo. Outgoing messages are verified in the pushes that a
 * raw-protocol Peer collects. Incoming ones are sent by a Peer call, or kept by the server until
 * switchTo logs the receiver in through the SDK. The receive listeners append to the shared events
 * list, which is then compared against an exact ordered list. The one-send-a-second limit shapes
 * several tests, which wait with TestSdk.awaitSendWindow or pick the moment of their sends.
 */
package am.imsdk;

import static am.imsdk.AmrRecorder.AMR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.imsdk.TestSdk.Peer;
import am.imsdk.TestSdk.Result;
import am.imsdk.command.CommandType;
import am.imsdk.facade.ChatHistoryHelper;
import am.imsdk.facade.IMMyselfApi;
import am.imsdk.model.IMAudioPlayer;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.audio.IMAudio;
import am.imsdk.model.serverfile.audio.IMAudiosMgr;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import imsdk.chatui.ChatHistoryAdapter;
import imsdk.data.IMMyself;
import imsdk.data.custommessage.IMMyselfCustomMessage;
import imsdk.stubs.FileServer;
import imsdk.stubs.StandIn;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The one-to-one messaging jobs against the stand-ins, one test each. The SDK is one account at a time: the other
 * account is a raw-protocol Peer, or the SDK logs out and logs in as the receiver, which is then pushed what the
 * stand-in kept for it.
 */
@RunWith(RobolectricTestRunner.class)
public class UserMessagingJobsTest {
	/** What the receive listeners report, in order. */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());

	/**
	 * The custom message listener is cleared here because TestSdk.stop, through quiet, clears the
	 * other listeners but not this one.
	 */
	@After
	public void tearDown() throws InterruptedException {
		IMMyselfCustomMessage.setOnReceiveCustomMessageListener(null);
		TestSdk.stop();
	}

	/**
	 * A text is sent and then checked in three steps: a second send within the same second is
	 * refused, an empty text is refused, and a reply sent by the peer arrives once with the
	 * server's send time.
	 */
	@Test
	public void textGoesOutAndComesInOnceAcknowledged() throws Exception {
		StandIn s = TestSdk.start(null);
		long me = TestSdk.register("amy", "secret1");
		Peer bob = TestSdk.peer("bob", "secret2");
		Result sent = new Result(), tooSoon = new Result(), empty = new Result();
		// Sent with no wait after register, so the send window from start is still open but the
		// second send falls inside this one's second.
		IMMyself.sendText("hello bob", "bob", 10, sent);
		IMMyself.sendText("again", "bob", 10, tooSoon); // within the same second
		IMMyself.sendText("", "bob", 10, empty);
		sent.assertSuccess();
		assertEquals("发送频率太快", tooSoon.failure());
		assertEquals("text不能为空字符串", empty.failure());
		JSONObject push = awaitPush(bob, CommandType.IM_PUSH_CMD_IM_USER_MSG);
		assertEquals("hello bob", push.getString("msgcontent"));
		assertEquals(me, push.getLong("fromuid"));

		IMMyselfApi.setOnReceiveTextListener(textRecorder());
		// msgtype 0 is the plain text type that the SDK itself sent above. The reply body carries
		// the sendtime that the listener must receive.
		JSONObject reply = bob.call(CommandType.IM_CMD_IM_SEND_USER_MSG,
				new JSONObject().put("msgtype", 0).put("touid", me).put("msgcontent", "hi amy"));
		TestSdk.await(() -> !events.isEmpty() && s.im.pendingCount(me) == 0);
		// The 300 ms idle checks that the acknowledged message is not delivered a second time.
		TestSdk.idleFor(300);
		assertEquals(Collections.singletonList("hi amy from bob at " + reply.getLong("sendtime")), events);
	}

	/**
	 * A text over 1000 characters is sent as a file reference: the push carries the NormalFileText
	 * type and a short content. The receiver's listener still gets the full text.
	 */
	@Test
	public void longTextGoesAsAFileAndArrivesWhole() throws Exception {
		StandIn s = TestSdk.start(null);
		TestSdk.register("cora", "secret1");
		Peer dan = TestSdk.peer("dan", "secret2");
		StringBuilder text = new StringBuilder();
		// Appends lines until the length exceeds 1000, so the text always has more than 1000
		// characters, mixed non-ASCII and ASCII.
		while (text.length() <= 1000) {
			text.append("长文本 long text ").append(text.length()).append('\n');
		}
		Result sent = new Result();
		IMMyself.sendText(text.toString(), "dan", 10, sent);
		sent.assertSuccess();
		JSONObject push = awaitPush(dan, CommandType.IM_PUSH_CMD_IM_USER_MSG);
		assertEquals(IMUserMsg.UserMsgType.NormalFileText.getValue(), push.getInt("msgtype"));
		// Content under 400 characters shows that the push does not carry the text itself.
		assertTrue(push.getString("msgcontent").length() < 400);

		// The listener is set before the switch because the kept message is pushed as soon as dan
		// logs in.
		IMMyselfApi.setOnReceiveTextListener(textRecorder());
		long uid = switchTo("dan", "secret2");
		TestSdk.await(() -> !events.isEmpty() && s.im.pendingCount(uid) == 0);
		TestSdk.idleFor(300);
		assertEquals(Collections.singletonList(text + " from cora at " + push.getLong("sendtime")), events);
	}

	/**
	 * Sends a 40x30 bitmap and expects first a progress report, then success. A 40x30 JPEG
	 * uploaded by the peer must arrive as a message notice, progress, and a decoded bitmap of the
	 * same size.
	 */
	@Test
	public void bitmapIsSentWithProgressAndReceivedWithItsSize() throws Exception {
		TestSdk.start(null);
		long me = TestSdk.register("eve", "secret1");
		Peer fay = TestSdk.peer("fay", "secret2");
		IMMyself.sendBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "fay", 10,
				new IMMyself.OnActionProgressListener() {
					public void onSuccess() {
						events.add("success");
					}

					public void onFailure(String error) {
						events.add("failure " + error);
					}

					public void onProgress(double progress) {
						// Only the first progress call is recorded, so the expected list does not
						// depend on how many progress steps there are.
						if (events.isEmpty()) {
							events.add("progress");
						}
					}
				});
		// Stops waiting early if the first event is a failure, so the assert below shows the error
		// text instead of a timeout.
		TestSdk.await(() -> events.size() == 2 || !events.isEmpty() && events.get(0).startsWith("failure"));
		assertEquals(Arrays.asList("progress", "success"), events);
		JSONObject sent = new JSONObject(awaitPush(fay, CommandType.IM_PUSH_CMD_IM_USER_MSG).getString("msgcontent"));
		assertEquals(40, sent.getInt("width"));

		events.clear();
		IMMyself.setOnReceiveBitmapListener(new IMMyself.OnReceiveBitmapListener() {
			public void onReceiveBitmapMessage(String msgID, String from, long time) {
				events.add("message from " + from);
			}

			public void onReceiveBitmapProgress(double progress, String msgID, String from, long time) {
				// Adds progress only if the last entry is not already progress, so any number of
				// consecutive progress calls counts as one.
				if (!events.get(events.size() - 1).equals("progress")) {
					events.add("progress");
				}
			}

			public void onReceiveBitmap(Bitmap bitmap, String msgID, String from, long time) {
				events.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
			}
		});
		// msgtype 3 with fileID, width and height in the content mirrors the content that the
		// SDK's own bitmap send produced above.
		fay.call(CommandType.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("msgtype", 3).put("touid", me).put("msgcontent",
				new JSONObject().put("fileID", fay.upload(TestSdk.jpeg(40, 30))).put("width", 40).put("height", 30).toString()));
		TestSdk.await(() -> events.size() == 3);
		assertEquals(Arrays.asList("message from fay", "progress", "bitmap 40x30"), events);
	}

	@Test
	@Config(shadows = AmrRecorder.class)
	public void voiceIsRecordedAndSentAndAReceivedOneIsStoredAndPlayed() throws Exception {
		StandIn s = TestSdk.start(null);
		long me = TestSdk.register("gus", "secret1");
		Peer hal = TestSdk.peer("hal", "secret2");
		assertTrue(IMMyselfApi.startRecording("hal"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Result sent = new Result();
		IMMyselfApi.stopRecording(true, 10, sent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the file is read 300 ms after the stop
		sent.assertSuccess();
		JSONObject content = new JSONObject(awaitPush(hal, CommandType.IM_PUSH_CMD_IM_USER_MSG).getString("msgcontent"));
		assertEquals(1000, content.getLong("durationInMilliSeconds"));
		// Fetches the uploaded file from the file server by its fileID, and it must be byte for
		// byte the AMR data the shadow recorded.
		try (InputStream in = new URL("http://127.0.0.1:" + s.getFilePort() + "/file/get/" + content.getString("fileID"))
				.openStream()) {
			assertArrayEquals(AMR, in.readAllBytes());
		}

		// msgtype 2 with fileID, duration and the AMR_NB format mirrors the content of the voice
		// message sent above.
		hal.call(CommandType.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("msgtype", 2).put("touid", me).put("msgcontent",
				new JSONObject().put("fileID", hal.upload(AMR)).put("durationInMilliSeconds", 1000).put("format", "AMR_NB")
						.toString()));
		IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory("hal");
		// Two keys: the voice sent to hal and the one received from hal. Index 0 is the newest, so
		// it is the received one.
		TestSdk.await(() -> history.getKeyCount() == 2 && s.im.pendingCount(me) == 0);
		IMUserMsg msg = history.getMsg(0);
		assertTrue(msg.mIsRecv);
		assertEquals(IMUserMsg.UserMsgType.Audio, msg.mUserMsgType);
		IMAudio audio = IMAudiosMgr.getInstance().getAudio(msg.getFileID());
		assertArrayEquals(AMR, audio.mBuffer);
		// Tells the media player shadow that this local file lasts 1000 ms with no preparation
		// delay, so completion comes at 1000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getLocalFullPath()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		IMAudioPlayer.getInstance().play(msg, player -> events.add("end"));
		// At 990 ms the end callback must not have run yet; 20 ms more, reaching 1010 ms, must run
		// it exactly once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(990));
		assertTrue(events.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertEquals(Collections.singletonList("end"), events);
	}

	/** A voice stopped right after its start, so the recorder's stop fails, fails the send at once. */
	@Test
	@Config(shadows = AmrRecorder.StoppedAtOnce.class)
	public void voiceStoppedAtOnceFails() throws Exception {
		// The stop comes right after startRecording with no looper time in between, and the send
		// fails with the generic SDK error.
		TestSdk.start(null);
		TestSdk.register("gus", "secret1");
		assertTrue(IMMyselfApi.startRecording("hal"));
		Result sent = new Result();
		IMMyselfApi.stopRecording(true, 10, sent);
		assertEquals("IMSDK Error", sent.failure());
	}

	/**
	 * A text and a custom message sent within the same second both succeed, while a second custom
	 * message in that second is refused. The history keys show the sent and received sides with
	 * the server's message id.
	 */
	@Test
	public void customMessageIsSentAndReachesTheReceiversListener() throws Exception {
		StandIn s = TestSdk.start(null);
		TestSdk.register("ida", "secret1");
		Peer jon = TestSdk.peer("jon", "secret2");
		Peer kit = TestSdk.peer("kit", "secret3");
		// Starting in the first half of a second leaves 500 ms for the three sends, so they all
		// fall into one second.
		TestSdk.await(() -> System.currentTimeMillis() % 1000 < 500); // a text to kit and the message to jon in one second
		Result text = new Result();
		IMMyself.sendText("hi kit", "kit", 10, text);
		Result sent = new Result();
		IMMyselfCustomMessage.send("{\"move\":\"e4\"}", "jon", 0, sent);
		Result tooSoon = new Result();
		IMMyselfCustomMessage.send("{\"move\":\"d4\"}", "jon", 0, tooSoon);
		assertEquals("发送频率太快", tooSoon.failure());
		sent.assertSuccess();
		text.assertSuccess();
		assertEquals("hi kit", awaitPush(kit, CommandType.IM_PUSH_CMD_IM_USER_MSG).getString("msgcontent"));
		JSONObject push = awaitPush(jon, CommandType.IM_PUSH_CMD_IM_USER_MSG);
		// Exactly one push reaches jon, so the refused message never reached the server.
		assertEquals(1, jon.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).size());
		assertEquals(IMUserMsg.UserMsgType.Custom.getValue(), push.getInt("msgtype"));
		// Sent history keys are S plus this suffix, and received ones R plus it.
		String id = "_" + push.getLong("msgid");
		assertEquals(Collections.singletonList("S" + id),
				IMUserMsgHistoriesMgr.getInstance().getCustomMsgHistory("jon").mAryUserMsgKeys);

		IMMyselfCustomMessage.setOnReceiveCustomMessageListener((content, from, time) -> events.add(content + " from " + from));
		// After logging in as jon, the message kept by the server is delivered to jon's custom
		// message listener, and the history with ida gets the R key.
		long uid = switchTo("jon", "secret2");
		TestSdk.await(() -> !events.isEmpty() && s.im.pendingCount(uid) == 0);
		assertEquals(Collections.singletonList("{\"move\":\"e4\"} from ida"), events);
		assertEquals(Collections.singletonList("R" + id),
				IMUserMsgHistoriesMgr.getInstance().getCustomMsgHistory("ida").mAryUserMsgKeys);
	}

	/**
	 * Builds a two-message conversation with leo and one message to max. It then checks counts,
	 * order and recent contacts before and after a re-login, plus out-of-range access and a delete
	 * that lasts across a log-in.
	 */
	@Test
	public void historyIsCountedReturnedAndDeletedAlsoAfterReLogin() throws Exception {
		StandIn s = TestSdk.start(null);
		long me = TestSdk.register("kay", "secret1");
		Peer leo = TestSdk.peer("leo", "secret2");
		TestSdk.peer("max", "secret3");
		Result first = new Result();
		IMMyself.sendText("to max", "max", 10, first);
		first.assertSuccess();
		// The text to max opened a new send window, so the next text has to wait for it.
		TestSdk.awaitSendWindow();
		Result second = new Result();
		IMMyself.sendText("one", "leo", 10, second);
		second.assertSuccess();
		leo.call(CommandType.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("msgtype", 0).put("touid", me)
				.put("msgcontent", "two"));
		TestSdk.await(() -> ChatHistoryHelper.getChatMessageCount("leo") == 2 && s.im.pendingCount(me) == 0);
		assertHistory("two", "one");
		// Recent contacts list the latest conversation first: leo got the last messages, max the
		// earlier one.
		assertEquals(Arrays.asList("leo", "max"), IMPrivateRecentContacts.getInstance().getCustomUserIDsList());

		IMUserChatMsgHistory cached = IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory("leo");
		IMMyself.logout();
		TestSdk.login("kay", "secret1");
		// The history after log-in is a new object, so the checks below read what was written to
		// the file, not the cached copy.
		assertNotSame(cached, IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory("leo")); // read back from its file
		assertHistory("two", "one");
		assertEquals(Arrays.asList("leo", "max"), IMPrivateRecentContacts.getInstance().getCustomUserIDsList());
		// Only indexes 0 and 1 exist, so index 2 returns null and sets the out-of-range error.
		assertNull(ChatHistoryHelper.getChatMessage("leo", 2));
		assertEquals("Index Over Range", ChatHistoryHelper.getLastError());
		ChatHistoryHelper.deleteChatHistory("leo");
		assertEquals(0, ChatHistoryHelper.getChatMessageCount("leo"));
		IMMyself.logout();
		TestSdk.login("kay", "secret1");
		// The delete survives a logout and log-in, and max's single message is left untouched.
		assertEquals(0, ChatHistoryHelper.getChatMessageCount("leo"));
		assertEquals(1, ChatHistoryHelper.getChatMessageCount("max"));
	}

	/**
	 * A photo sent while the file server is down fails, and is kept under its client send time
	 * with status -1. Resending it through the chat row's listener must store it under an S_ key
	 * with the server's message id.
	 */
	@Test
	public void failedPhotoIsResentAndTakesItsSentKey() throws Exception {
		StandIn s = TestSdk.start(null);
		TestSdk.register("ned", "secret1");
		Peer olga = TestSdk.peer("olga", "secret2");
		// Stopping the file server makes the upload, and with it the send, fail.
		s.files.stop();
		Result failed = new Result();
		IMMyself.sendBitmap(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), "olga", 10, failed);
		failed.failure();
		IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory("olga");
		IMUserMsg msg = history.getMsg(0);
		assertEquals(-1, msg.mStatus);
		assertEquals(Collections.singletonList("" + msg.mClientSendTime), history.mAryUserMsgKeys);

		// Starts a new file server on the same port so that the resend can upload.
		FileServer files = new FileServer(s.getFilePort(), new File("stubs/data/emoticons")); // the stand-in is back
		try {
			Thread.sleep(1000); // a new client send time
			// Only the context and the peer id are given; the other arguments are null, empty or
			// false.
			ChatHistoryAdapter adapter = new ChatHistoryAdapter(null, RuntimeEnvironment.getApplication(), null,
					new ArrayList<>(), false, false, 0, null, "olga");
			// the chat row's resend button (ChatHistoryAdapter.bindContentView) is this listener
			Class<?> resend = Class.forName("imsdk.chatui.ResendClickListener");
			// The listener class is not public, so its constructor is looked up and opened by
			// reflection.
			java.lang.reflect.Constructor<?> c = resend.getDeclaredConstructor(ChatHistoryAdapter.class, IMUserMsg.class);
			c.setAccessible(true);
			((View.OnClickListener) c.newInstance(adapter, msg)).onClick(null);
			// The S_ prefix marks a sent message, so the wait ends once the resend has been
			// confirmed.
			TestSdk.await(() -> history.mAryUserMsgKeys.get(0).startsWith("S_"));
			IMUserMsg resent = history.getMsg(0); // the message sent at the new time
			assertEquals(0, resent.mStatus);
			// The key list still has one entry, so the failed entry was replaced, not kept next to
			// the resent one.
			assertEquals(Collections.singletonList("S_" + resent.mMsgID), history.mAryUserMsgKeys);
			assertEquals(resent.mMsgID, awaitPush(olga, CommandType.IM_PUSH_CMD_IM_USER_MSG).getLong("msgid"));
		} finally {
			// Stops the new server in finally, so its port is freed even if an assert above fails.
			files.stop();
		}
	}

	/** The SDK's account logs out and id logs in; the stand-in then pushes what it kept for id. Returns id's uid. */
	private static long switchTo(String id, String password) throws InterruptedException {
		// Logout first, because the SDK holds one account at a time. login asserts success and
		// returns the uid.
		IMMyself.logout();
		return TestSdk.login(id, password);
	}

	/**
	 * Waits until the peer has at least one push of this type, then returns the oldest one's body.
	 */
	private static JSONObject awaitPush(Peer peer, CommandType type) throws InterruptedException {
		TestSdk.await(() -> !peer.pushes(type).isEmpty());
		return peer.pushes(type).get(0);
	}

	/** ChatHistoryHelper's view of the conversation with leo, newest first, as the history holds it. */
	private static void assertHistory(String... contents) {
		// The helper's count must match the number of expected contents before each index is read.
		assertEquals(contents.length, ChatHistoryHelper.getChatMessageCount("leo"));
		IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory("leo");
		for (int i = 0; i < contents.length; i++) {
			assertEquals(contents[i], history.getMsg(i).mContent);
			// assertSame requires ChatHistoryHelper to return the very object that the stored
			// message gives, not an equal copy.
			assertSame(history.getMsg(i).getUserChatMessage(), ChatHistoryHelper.getChatMessage("leo", i));
		}
		// getFirstChatMessage is the entry at index 0, which is the newest message.
		assertSame(history.getMsg(0).getUserChatMessage(), ChatHistoryHelper.getFirstChatMessage("leo"));
	}

	/**
	 * Records each received text as its content, the sender's id and the time passed to the
	 * listener, so time mismatches show up in the comparison.
	 */
	private IMMyself.OnReceiveTextListener textRecorder() {
		return new IMMyself.OnReceiveTextListener() {
			public void onReceiveText(String text, String from, long time) {
				events.add(text + " from " + from + " at " + time);
			}

			public void onReceiveSystemText(String text, long time) {
				events.add("system " + text);
			}
		};
	}
}
