/*
 * Tests the SDK's profile features against the server that TestSdk starts: friend and blacklist
 * relations, nearby users, customer service accounts, nicknames, main photos and custom user info.
 * Each test starts TestSdk, makes accounts either as raw Peer connections that send CommandType
 * requests directly or through the SDK's register or login, then drives the SDK and checks its
 * local caches and what the server holds. The small listener classes record callback results in
 * volatile fields so that TestSdk.await, polling from the test thread, sees them. tearDown stops
 * TestSdk after every test.
 */
package am.imsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.imsdk.TestSdk.Peer;
import am.imsdk.TestSdk.Result;
import am.imsdk.action.BaseAction;
import am.imsdk.command.CommandType;
import am.imsdk.facade.MainPhotoApi;
import am.imsdk.facade.NicknameApi;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.task.friendship.BlacklistTask;
import am.imsdk.task.friendship.MakeFriendTask;
import am.imsdk.task.photo.AvatarUploadTask;
import am.imsdk.util.Codec;
import am.imsdk.util.EventBus;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.around.IMMyselfAround;
import imsdk.data.customerservice.IMSDKCustomerService;
import imsdk.data.customerservice.IMSDKCustomerService.IMCustomerServiceInfo;
import imsdk.data.customuserinfo.IMSDKCustomUserInfo;
import imsdk.data.mainphoto.IMSDKMainPhoto;
import imsdk.data.nickname.IMSDKNickname;
import imsdk.data.relations.IMMyselfRelations;
import imsdk.stubs.StandIn;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;

/** Relations, nearby users, customer service, nicknames, main photos and custom user info against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
	/**
	 * Values for the "type" field of the relation-list commands; relations() and relate() pass
	 * them through unchanged.
	 */
	private static final int FRIENDS = 1, BLACKLIST = 2;

	@After
	public void tearDown() throws InterruptedException {
		// JUnit runs this even when a test fails, so each test's TestSdk.start is always paired
		// with a stop.
		TestSdk.stop();
	}

	/** The peer's friends or blacklist as the stand-in keeps them. */
	private static List<Long> relations(Peer p, int type) throws Exception {
		// Asks the server for the peer's list of the given type; the order of "uidlist" is kept,
		// which matters because the tests compare the result with Arrays.asList.
		JSONArray a = p.call(CommandType.IM_CMD_TEAM_GET_MEMBER_FROM_WB, new JSONObject().put("type", type))
				.getJSONArray("uidlist");
		// Copied into a List of Long so that it equals an Arrays.asList of boxed long uids.
		List<Long> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++) {
			list.add(a.getLong(i));
		}
		return list;
	}

	private static void relate(Peer p, long uid, int type) throws Exception {
		p.call(CommandType.IM_CMD_TEAM_ADD_MEMBER_2_WB, new JSONObject().put("uid", uid).put("type", type));
		// Checked right after the call, so a refused add fails the setup at once instead of
		// surfacing later as a wrong relation.
		assertEquals(0, p.lastError);
	}

	/** alice exists with friend bob and blacklisted carol on the stand-in; then the SDK logs alice in. */
	private static Peer[] aliceWithRelations() throws Exception {
		TestSdk.start(null);
		// bob and carol must exist before alice's relations are written, since relate needs their
		// uids.
		Peer bob = TestSdk.peer("bob", "secret2"), carol = TestSdk.peer("carol", "secret3");
		Peer alice = TestSdk.peer("alice", "secret1");
		relate(alice, bob.uid, FRIENDS);
		relate(alice, carol.uid, BLACKLIST);
		// alice's own peer connection is closed before the SDK logs in as alice.
		alice.close();
		TestSdk.login("alice", "secret1");
		// Without this wait, the isMyFriend and isMyBlacklistUser checks could run before the SDK
		// has loaded the lists.
		TestSdk.await(() -> IMPrivateMyself.getInstance().isRelationsInitedAndLogined());
		// alice's peer is closed, so tests that need her server-side view open a new one with
		// TestSdk.peer.
		return new Peer[] {bob, carol};
	}

	private static void run(BaseAction task) throws InterruptedException {
		Result r = new Result();
		// Listeners are set before start so that a task finishing during start still reaches the
		// Result.
		task.failedListener = r::onFailure;
		task.actionDoneEndListener = r::onSuccess;
		task.start();
		r.assertSuccess();
	}

	@Test
	public void relationsSyncAtLogin() throws Exception {
		aliceWithRelations();
		// Each user is checked on both lists, so one wrongly placed on both would fail.
		assertTrue(IMMyselfRelations.isMyFriend("bob"));
		assertFalse(IMMyselfRelations.isMyBlacklistUser("bob"));
		assertTrue(IMMyselfRelations.isMyBlacklistUser("carol"));
		assertFalse(IMMyselfRelations.isMyFriend("carol"));
	}

	/**
	 * alice agrees to bob's request (MakeFriendTask): bob gets the agreement. carol agrees to alice's as her
	 * MakeFriendTask would: alice's SDK takes it and sets its side. The stand-in then has both as alice's friends.
	 */
	@Test
	public void agreeingMakesBothFriends() throws Exception {
		TestSdk.start(null);
		Peer bob = TestSdk.peer("bob", "secret2"), carol = TestSdk.peer("carol", "secret3");
		long alice = TestSdk.register("alice", "secret1");
		List<Object> requests = new ArrayList<>();
		Observer observer = (o, msg) -> requests.add(msg);
		// The type-10 message bob sends below is what alice's SDK turns into a
		// ReceiveFriendRequest event; waiting for it makes sure the request is known before alice
		// agrees.
		EventBus.getInstance().addObserver("ReceiveFriendRequest", observer);
		bob.call(CommandType.IM_CMD_IM_SEND_USER_MSG,
				new JSONObject().put("touid", alice).put("msgtype", 10).put("msgcontent", "hello"));
		TestSdk.await(() -> requests.size() == 1);
		// Removed right away so the observer does not collect events from the rest of the test.
		EventBus.getInstance().removeObserver(observer);
		MakeFriendTask agree = new MakeFriendTask();
		agree.customUserId = "bob";
		run(agree);
		// Checked straight after run: the local friend list is already updated when the task
		// reports success.
		assertTrue(IMMyselfRelations.isMyFriend("bob"));
		TestSdk.await(() -> bob.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).size() == 1);
		JSONObject push = bob.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).get(0);
		// Type 11 is the type carol sends below to play the agreement her MakeFriendTask would
		// send.
		assertEquals(11, push.getInt("msgtype"));
		assertEquals(alice, push.getLong("fromuid"));

		carol.call(CommandType.IM_CMD_IM_SEND_USER_MSG,
				new JSONObject().put("touid", alice).put("msgtype", 11).put("msgcontent", ""));
		// carol does on the server what her MakeFriendTask would; alice's SDK only has to pick up
		// the change.
		relate(carol, alice, FRIENDS);
		TestSdk.await(() -> IMMyselfRelations.isMyFriend("carol"));
		// A fresh alice peer reads the server's view; the order-sensitive comparison also expects
		// bob, who was agreed first, before carol.
		assertEquals(Arrays.asList(bob.uid, carol.uid), relations(TestSdk.peer("alice", "secret1"), FRIENDS));
	}

	@Test
	public void blacklistingMovesAFriend() throws Exception {
		// bob starts as alice's friend, so the task must move him rather than just add him.
		Peer bob = aliceWithRelations()[0];
		BlacklistTask task = new BlacklistTask();
		task.customUserId = "bob";
		run(task);
		assertTrue(IMMyselfRelations.isMyBlacklistUser("bob"));
		assertFalse(IMMyselfRelations.isMyFriend("bob"));
		TestSdk.await(() -> bob.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).size() == 1);
		// Type 13 is also the type used as a blacklist notice in
		// aBlacklistNoticeTakesTheSenderOffMyLists.
		assertEquals(13, bob.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).get(0).getInt("msgtype"));
		Peer alice = TestSdk.peer("alice", "secret1");
		// An empty Arrays.asList equals any empty list, so this asserts that alice has no friends
		// left on the server.
		assertEquals(Arrays.asList(), relations(alice, FRIENDS));
		assertTrue(relations(alice, BLACKLIST).contains(bob.uid));
	}

	/** bob, alice's friend and recent contact, blacklists her: his notice takes him off both her lists. */
	@Test
	public void aBlacklistNoticeTakesTheSenderOffMyLists() throws Exception {
		Peer bob = aliceWithRelations()[0];
		long alice = IMPrivateMyself.getInstance().getUID();
		// An ordinary type-0 message makes bob a recent contact, so his later removal from that
		// list can be seen.
		bob.call(CommandType.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("touid", alice).put("msgtype", 0).put("msgcontent", "hi"));
		TestSdk.await(() -> IMPrivateRecentContacts.getInstance().containsCustomUserID("bob"));
		bob.call(CommandType.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("touid", alice).put("msgtype", 13).put("msgcontent", ""));
		// Waits until the server holds nothing pending for alice, taken here as the notice having
		// reached her SDK before the lists are checked.
		TestSdk.await(() -> TestSdk.standIn.im.pendingCount(alice) == 0);
		assertFalse(IMMyselfRelations.isMyFriend("bob"));
		assertFalse(IMPrivateRecentContacts.getInstance().containsCustomUserID("bob"));
	}

	/** Results of an OnAroundActionListener. */
	private static final class Around implements IMMyselfAround.OnAroundActionListener {
		/**
		 * Raw ArrayList because that is what the listener interface hands over; stays null until a
		 * success arrives.
		 */
		volatile ArrayList list;
		volatile String error;

		public void onSuccess(ArrayList customUserIDList) {
			list = customUserIDList;
		}

		public void onFailure(String error) {
			this.error = error;
		}
	}

	/** 29 located users west of me: a refresh gives me and the 27 nearest, the next page the last two, then the end. */
	@Test
	public void nearbyUsersNearestFirstByPage() throws Exception {
		TestSdk.start(null);
		// "me" heads the expected order because my own position equals the fix, a distance of
		// zero.
		List<String> expected = new ArrayList<>(Arrays.asList("me"));
		for (int i = 1; i <= 29; i++) {
			// Peer ni sits i × 0.001 degrees west at the same latitude, so n1 is nearest and n29,
			// at 121.4447, farthest. The peer only queries with its position; the test relies on
			// that query placing it for later searches.
			TestSdk.peer("n" + i, "pw").call(CommandType.IM_CMD_AROUND_GET_AROUND_USER_LOCATION,
					new JSONObject().put("xpos", 121.4737 - i * 0.001).put("ypos", 31.2304).put("level", 1).put("page", 0));
			expected.add("n" + i);
		}
		TestSdk.register("me", "secret1");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager shadow = Shadows.shadowOf(lm);
		// Without an enabled GPS provider the refresh would have no source for a fix.
		shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(121.4737);
		fix.setLatitude(31.2304);
		fix.setTime(System.currentTimeMillis());

		Around first = new Around();
		IMMyselfAround.update(first);
		// The fix is only delivered once the SDK has registered for updates; simulating it earlier
		// would reach no listener.
		TestSdk.await(() -> !shadow.getLocationUpdateListeners().isEmpty());
		shadow.simulateLocation(fix);
		TestSdk.await(() -> first.list != null || first.error != null);
		// The first page holds 28 names: me plus n1 to n27.
		assertEquals(expected.subList(0, 28), first.list);
		Around next = new Around();
		IMMyselfAround.nextPage(next);
		TestSdk.await(() -> next.list != null || next.error != null);
		// The second page has only n28 and n29, fewer than a full page, after which the state is
		// ReachEnd.
		assertEquals(expected.subList(28, 30), next.list);
		assertEquals(expected, IMMyselfAround.getAllUsers());
		assertEquals(IMMyselfAround.State.ReachEnd, IMMyselfAround.getState());
		Around end = new Around();
		IMMyselfAround.nextPage(end);
		// Read without waiting: at ReachEnd, nextPage reports its failure before returning.
		assertEquals("Already Reach The End.", end.error);
	}

	/** With no position to be had, a refresh fails once the wait for a fix is over, and the state is Normal again. */
	@Test
	public void nearbyUsersRefreshWithoutAPositionFails() throws Exception {
		TestSdk.start(null);
		TestSdk.register("me", "secret1");
		Around none = new Around();
		IMMyselfAround.update(none);
		// Advancing the main looper's clock by ten seconds lets the SDK's wait for a fix run out
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		TestSdk.await(() -> none.error != null);
		assertEquals("无法获取经纬度信息", none.error);
		assertEquals(IMMyselfAround.State.Normal, IMMyselfAround.getState());
	}

	/** Results of an OnActionResultListener. */
	private static final class Answer implements IMMyself.OnActionResultListener {
		/**
		 * done is written after result or error, so once await sees done the other field is
		 * already set.
		 */
		volatile boolean done;
		volatile Object result;
		volatile String error;

		public void onSuccess(Object result) {
			this.result = result;
			done = true;
		}

		public void onFailure(String error) {
			this.error = error;
			done = true;
		}

		Object await() throws InterruptedException {
			TestSdk.await(() -> done);
			// A failure makes await fail the test rather than return null.
			assertNull(error);
			return result;
		}
	}

	@Test
	public void customerServiceSyncedAndRequested() throws Exception {
		StandIn s = TestSdk.start(null);
		TestSdk.register("alice", "secret1");
		// The list is filled after login, so reading it earlier could give an empty list.
		TestSdk.await(IMSDKCustomerService::isInitialized);
		List<?> list = IMSDKCustomerService.getList();
		assertEquals(2, list.size());
		assertTrue(list.containsAll(Arrays.asList("service_desk", "billing"))); // retired_agent is disabled
		assertEquals("Service Desk", IMSDKCustomerService.getCustomerServiceInfo("service_desk").getNickName());
		assertNull(IMSDKCustomerService.getCustomerServiceInfo("retired_agent"));

		// Dropping the cached entry forces the request below to fetch billing from the server.
		IMCustomerServiceMgr.getInstance().removeCSInfo(s.im.uidOf("billing")); // not yet cached
		assertNull(IMSDKCustomerService.getCustomerServiceInfo("billing"));
		Answer a = new Answer();
		IMSDKCustomerService.request("billing", 0, a);
		IMCustomerServiceInfo info = (IMCustomerServiceInfo) a.await();
		assertEquals("billing", info.getID());
		assertEquals("billing@example.com", info.getEmail());
		// The fetched info is now cached and served without another request.
		assertEquals("Billing", IMSDKCustomerService.getCustomerServiceInfo("billing").getNickName());

		TestSdk.restart(null); // the list is read back from the files
		// Compared as sets, so only the membership read back from the files is checked, not its
		// order.
		assertEquals(new HashSet<>(list), new HashSet<>(IMSDKCustomerService.getList()));
		assertEquals("Billing", IMSDKCustomerService.getCustomerServiceInfo("billing").getNickName());
	}

	/** alice sets hers and bob sees it on the stand-in; bob's, set there, reaches alice's IMSDKNickname once fetched. */
	@Test
	public void nicknameSetByOneSeenByAnother() throws Exception {
		TestSdk.start(null);
		Peer bob = TestSdk.peer("bob", "secret2");
		long alice = TestSdk.register("alice", "secret1");
		Result set = new Result();
		NicknameApi.syncNickname("Alice Liddell", 10, set);
		set.assertSuccess();
		// bob reads alice's baseinfo straight from the server; the value is Codec-encoded JSON
		// whose "n" field holds the nickname.
		JSONObject info = bob.call(CommandType.IM_CMD_USER_GET_INFO, new JSONObject().put("uidlist", new JSONArray()
				.put(alice)).put("propertylist", new JSONArray().put("baseinfo"))).getJSONArray("infolist").getJSONObject(0);
		assertEquals("Alice Liddell", new JSONObject(Codec.decode(info.getString("baseinfo"))).getString("n"));

		bob.call(CommandType.IM_CMD_USER_SET_INFO, new JSONObject().put("baseinfo", Codec.encode("{\"n\":\"Bob\"}")));
		// bob's new nickname is not in alice's cache until it is fetched.
		assertNull(IMSDKNickname.get("bob"));
		Answer fetched = new Answer();
		// Despite its name, this call fetches bob's nickname: its result is the value bob stored,
		// and it fills the cache read below.
		NicknameApi.setNickname("bob", 10, fetched);
		assertEquals("Bob", fetched.await());
		assertEquals("Bob", IMSDKNickname.get("bob"));
	}

	/** Results of an OnBitmapRequestProgressListener. */
	private static final class Photo implements IMSDKMainPhoto.OnBitmapRequestProgressListener {
		/**
		 * Every progress value reported, in order; the test checks the range and the final value.
		 */
		final List<Double> progress = new ArrayList<>();
		volatile boolean done;
		volatile byte[] data;
		volatile Bitmap bitmap;
		volatile String error;

		public void onSuccess(Bitmap bitmap, byte[] data) {
			this.bitmap = bitmap;
			this.data = data;
			done = true;
		}

		public void onProgress(double p) {
			progress.add(p);
		}

		public void onFailure(String error) {
			this.error = error;
			done = true;
		}
	}

	@Test
	public void mainPhotoUploadedThenFetchedByAnother() throws Exception {
		TestSdk.start(null);
		TestSdk.register("alice", "secret1");
		AvatarUploadTask empty = new AvatarUploadTask();
		// Zero bytes and no bitmap give the task nothing to upload, so it must fail.
		empty.bytes = new byte[0]; // and no bitmap
		Result refused = new Result();
		empty.failedListener = refused::onFailure;
		empty.start();
		assertEquals("IMSDK Error", refused.failure());
		byte[] jpeg = TestSdk.jpeg(8, 6);
		AvatarUploadTask upload = new AvatarUploadTask();
		upload.bytes = jpeg;
		run(upload);
		// A successful upload records its file id as alice's main photo.
		assertEquals(upload.fileId, IMPrivateMyself.getInstance().getMainPhotoFileID());

		IMMyself.logout();
		TestSdk.register("bob", "secret2");
		Photo photo = new Photo();
		// Run as bob, this fetches alice's main photo; the bytes must equal the uploaded JPEG
		// exactly.
		MainPhotoApi.uploadMainPhoto("alice", 10, photo);
		TestSdk.await(() -> photo.done);
		assertNull(photo.error);
		assertArrayEquals(jpeg, photo.data);
		assertNotNull(photo.bitmap);
		Photo thumb = new Photo();
		MainPhotoApi.uploadMainPhotoThumbnail("alice", 8, 6, thumb);
		TestSdk.await(() -> thumb.done);
		assertNull(thumb.error);
		assertNotNull(thumb.bitmap);
		assertFalse(thumb.progress.isEmpty());
		// The list is used as the assertion message, so a value outside 0 to 1 shows the whole
		// sequence.
		assertTrue(thumb.progress.toString(), thumb.progress.stream().allMatch(p -> p >= 0 && p <= 1));
		assertEquals(1.0, thumb.progress.get(thumb.progress.size() - 1), 0);
		// A width of zero yields null instead of a thumbnail, for bytes and URI alike.
		assertNull(MainPhotoApi.getMainPhotoThumbnailBytes("alice", 0, 6)); // e.g. a view not yet laid out
		assertNull(MainPhotoApi.getMainPhotoThumbnailUri("alice", 0, 6));
	}

	@Test
	public void customUserInfoRequestedAndWatched() throws Exception {
		TestSdk.start(null);
		Peer bob = TestSdk.peer("bob", "secret2");
		// bob's exinfo is set before alice registers, so her SDK can only learn it by requesting
		// it.
		bob.call(CommandType.IM_CMD_USER_SET_INFO, new JSONObject().put("exinfo", Codec.encode("{\"city\":\"Oslo\"}")));
		TestSdk.register("alice", "secret1");
		// A one-element array lets the lambda count calls, since a captured local must be
		// effectively final.
		int[] changed = new int[1];
		IMSDK.OnDataChangedListener listener = () -> changed[0]++;
		// Added before the request so the change caused by the fetch is counted.
		IMSDKCustomUserInfo.addOnDataChangedListener("bob", listener);
		Result r = new Result();
		IMSDKCustomUserInfo.request("bob", r);
		r.assertSuccess();
		assertEquals("{\"city\":\"Oslo\"}", IMSDKCustomUserInfo.get("bob"));
		// Exactly one change notice for the single fetch.
		assertEquals(1, changed[0]);
		IMSDKCustomUserInfo.removeOnDataChangedListener(listener);
	}
}
