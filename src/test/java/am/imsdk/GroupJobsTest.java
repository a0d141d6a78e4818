/*
 * Drives the public group API end to end under Robolectric. TestSdk starts the server and the SDK;
 * alice signs in through the SDK, while bob and carol send raw commands to the same server through
 * Peer. Each test builds its scene with helpers (trio, createTeam, change, teamMsg). It then
 * checks both what the SDK reports, recorded by listen into events, photoSteps and photoTags, and
 * what the server holds, read through serverMembers and awaitPush. Group IDs are lowercase hex
 * strings on the SDK side and longs on the wire, converted by Long.toHexString and
 * Codec.hexToLong.
 */
package am.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.imsdk.TestSdk.Peer;
import am.imsdk.TestSdk.Result;
import am.imsdk.command.CommandType;
import am.imsdk.group.task.GroupQuit;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.imteam.IMTeamChatMsgHistory;
import am.imsdk.model.imteam.IMTeamMsgHistoriesMgr;
import am.imsdk.util.Codec;
import am.imsdk.util.EventBus;
import android.graphics.Bitmap;
import android.os.Looper;
import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The group jobs of imsdk.data.group (IMMyselfGroup, IMSDKGroup, IMGroupInfo) against the stand-ins, one test each.
 * alice is the SDK's account; bob and carol are raw-protocol Peers, and where one of them acts as a group's owner it
 * sends on the wire what the SDK's own group tasks send (GroupMemberChange, GroupDisband, GroupInfoUpdate).
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {
	/** What the group listeners report, in order. */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Maps each peer's uid to its custom user ID and is filled only by trio; serverMembers and the
	 * push checks turn uids back into names through it.
	 */
	private final Map<Long, String> names = new HashMap<>();
	/** The steps of a received group photo, and the tags they came with. */
	private final List<String> photoSteps = Collections.synchronizedList(new ArrayList<>());
	/**
	 * A set, so a size of 1 after a whole download proves that the announcement, each progress
	 * report and the bitmap all carried the same tag.
	 */
	private final Set<Long> photoTags = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Set by trio or by the test itself; serverMembers queries the server through bob.
	 */
	private Peer bob, carol;

	/**
	 * The group listeners are set through static setters, so they are cleared here instead of
	 * staying registered for the next test.
	 */
	@After
	public void tearDown() throws InterruptedException {
		IMMyselfGroup.setOnInitializedListener(null);
		IMMyselfGroup.setOnGroupEventsListener(null);
		IMMyselfGroup.setOnGroupMessageListener(null);
		TestSdk.stop();
	}

	/**
	 * alice's groups exist before the SDK logs in: one made by another connection under her own
	 * account, and bob's, which she has joined.
	 */
	@Test
	public void groupModuleInitialisesAtLogInAndAnswersFromIt() throws Exception {
		TestSdk.start(null);
		Peer elsewhere = TestSdk.peer("alice", "secret1"); // alice's groups from an earlier session
		String own = createTeam(elsewhere, "alices");
		bob = TestSdk.peer("bob", "secret2");
		String bobs = createTeam(bob, "bobs");
		// The uid of the elsewhere connection is alice's uid, so this makes the SDK's account a
		// member of bob's group.
		bob.call(CommandType.IM_CMD_TEAM_ADD_MEMBER, team(bobs).put("uid", elsewhere.uid));
		// An array so the lambda can count; the listener fires once per log-in, which the second
		// await relies on.
		int[] inits = {0};
		IMMyselfGroup.setOnInitializedListener(() -> inits[0]++);
		TestSdk.login("alice", "secret1");
		// The queries below wait for the listener so that they read the lists synced at this
		// log-in.
		TestSdk.await(() -> inits[0] == 1);
		assertTrue(IMMyselfGroup.isInitialized());
		// Compared as sets, because this test does not fix the list order.
		assertEquals(new HashSet<>(Arrays.asList(own, bobs)), new HashSet<>(IMMyselfGroup.getMyGroupsList()));
		// Only the group created under alice's account counts as her own, though she is a member
		// of both.
		assertEquals(Arrays.asList(own), IMMyselfGroup.getMyOwnGroupIDList());
		assertTrue(IMMyselfGroup.isMyOwnGroup(own));
		assertFalse(IMMyselfGroup.isMyOwnGroup(bobs));

		IMMyself.logout(); // bob drops alice meanwhile; the next log-in syncs the list afresh
		// Log-out clears the initialised flag at once, with no callback to wait for.
		assertFalse(IMMyselfGroup.isInitialized());
		bob.call(CommandType.IM_CMD_TEAM_REMOVE_MEMBER, team(bobs).put("uid", elsewhere.uid));
		TestSdk.login("alice", "secret1");
		// inits reaching 2 shows that the listener stays registered across the log-out.
		TestSdk.await(() -> inits[0] == 2);
		// bobs is gone, so the list was fetched from the server again rather than kept from the
		// first session.
		assertEquals(Arrays.asList(own), IMMyselfGroup.getMyGroupsList());
		assertEquals(Arrays.asList(own), IMMyselfGroup.getMyOwnGroupIDList());
		assertFalse(IMMyselfGroup.isGroupInMyList(bobs));
	}

	/**
	 * A fresh registration starts with no groups, and the group module still reports itself
	 * initialised.
	 */
	@Test
	public void createGroupReturnsTheNewGroupID() throws Exception {
		TestSdk.start(null);
		TestSdk.register("alice", "secret1");
		TestSdk.await(IMMyselfGroup::isInitialized);
		// result[0] holds the success value and result[1] the error; the await ends on either one.
		Object[] result = new Object[2];
		IMMyselfGroup.createGroup("friends", new IMMyself.OnActionResultListener() {
			public void onSuccess(Object groupID) {
				result[0] = groupID;
			}

			public void onFailure(String error) {
				result[1] = error;
			}
		});
		TestSdk.await(() -> result[0] != null || result[1] != null);
		// Asserting that the error is null makes a failure show its error text.
		assertEquals(null, result[1]);
		String id = (String) result[0];
		// The creator is the sole owner and sole member, and getGroupInfo already carries the name
		// without a separate request.
		assertEquals(Arrays.asList(id), IMMyselfGroup.getMyOwnGroupIDList());
		assertEquals("friends", IMSDKGroup.getGroupInfo(id).getGroupName());
		assertEquals(Arrays.asList("alice"), IMSDKGroup.getGroupInfo(id).getMemberList());
	}

	/**
	 * alice owns the trio and may change members. Each change is checked three ways: the notice to
	 * the affected user, the notice to the rest, and the member lists in the SDK and on the
	 * server.
	 */
	@Test
	public void ownerAddsAndRemovesMembers() throws Exception {
		String group = trio(true);
		IMGroupInfo info = IMSDKGroup.getGroupInfo(group);
		Result removed = new Result();
		IMMyselfGroup.removeMember(group, "carol", removed);
		removed.assertSuccess();
		// The removed user gets user message 32 whose content is the bare group ID.
		assertEquals(group, awaitPush(carol, CommandType.IM_PUSH_CMD_IM_USER_MSG, 32).getString("msgcontent"));
		// The remaining member gets team message 12, whose content is JSON naming the removed uid.
		assertEquals(carol.uid, new JSONObject(awaitPush(bob, CommandType.IM_PUSH_CMD_IM_TEAM_MSG, 12)
				.getString("msgcontent")).getLong("uid"));
		// info was taken before the removal, yet it already lacks carol.
		assertEquals(set("alice", "bob"), new HashSet<>(info.getMemberList()));
		assertEquals(serverMembers(group), new HashSet<>(info.getMemberList()));

		Result added = new Result();
		IMMyselfGroup.addMemeber(group, "carol", added);
		added.assertSuccess();
		// Adding mirrors removal, with codes 31 to the user and 11 to the team.
		assertEquals(group, awaitPush(carol, CommandType.IM_PUSH_CMD_IM_USER_MSG, 31).getString("msgcontent"));
		awaitPush(bob, CommandType.IM_PUSH_CMD_IM_TEAM_MSG, 11);
		assertEquals(set("alice", "bob", "carol"), new HashSet<>(info.getMemberList()));
		assertEquals(serverMembers(group), new HashSet<>(info.getMemberList()));
	}

	/**
	 * Here bob owns the group and alice is the one added and removed; she learns of each change
	 * only from the pushes that change() sends.
	 */
	@Test
	public void addedRemovedAndOtherMembersHearOfChanges() throws Exception {
		TestSdk.start(null);
		long alice = TestSdk.register("alice", "secret1");
		bob = TestSdk.peer("bob", "secret2");
		carol = TestSdk.peer("carol", "secret3");
		TestSdk.await(IMMyselfGroup::isInitialized);
		listen();
		String group = createTeam(bob, "bobs");
		change(bob, group, alice, "alice", true);
		bob.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, teamMsg(group, 0, "welcome")); // at once, before alice has the members
		// The welcome text may land before or after the join event, so it is removed by value and
		// the remaining events are compared in order below.
		TestSdk.await(() -> events.size() == 2 && IMMyselfGroup.isGroupInMyList(group));
		assertTrue(events.remove("text welcome in " + group + " from bob"));
		IMGroupInfo info = IMSDKGroup.getGroupInfo(group);
		// Compared as a list, so the order, owner first and then alice, is pinned here.
		assertEquals(Arrays.asList("bob", "alice"), info.getMemberList());
		change(bob, group, carol.uid, "carol", true);
		change(bob, group, carol.uid, "carol", false);
		// carol's join and her leaving each fire onGroupMemberUpdated for alice, so the list grows
		// from 1 ("added to") to 3.
		TestSdk.await(() -> events.size() == 3);
		// bob created the group, so alice is never its owner.
		assertFalse(IMMyselfGroup.isMyOwnGroup(group));
		// alice's own removal fires onRemovedFromGroup naming bob instead of a member update.
		change(bob, group, alice, "alice", false);
		TestSdk.await(() -> events.size() == 4);
		assertEquals(Arrays.asList("added to " + group, "members [bob, alice, carol] of " + group,
				"members [bob, alice] of " + group, "removed from " + group + " by bob"), events);
		assertFalse(IMMyselfGroup.isGroupInMyList(group));
	}

	/**
	 * alice quits bob's trio. A restart then shows that the quit was stored, and the others are
	 * checked for how they were told.
	 */
	@Test
	public void quitGroupLeavesMyListAndTheOthersSeeMeGo() throws Exception {
		String group = trio(false);
		Result quit = new Result();
		IMMyselfGroup.quitGroup(group, quit);
		quit.assertSuccess();
		assertFalse(IMMyselfGroup.isGroupInMyList(group));
		assertEquals(Collections.emptyList(), IMMyselfGroup.getMyGroupsList());
		// The restart logs in from stored state, so the test first waits until mSetupID has been
		// set.
		TestSdk.await(() -> IMAppSettings.getInstance().mSetupID != 0);
		TestSdk.restart(null); // logs in again from the stored state
		TestSdk.await(IMMyselfGroup::isInitialized);
		assertEquals(Collections.emptyList(), IMMyselfGroup.getMyGroupsList());
		// Each other member gets team message 12 from alice's uid, naming alice as the one who
		// left.
		for (Peer p : Arrays.asList(bob, carol)) {
			JSONObject push = awaitPush(p, CommandType.IM_PUSH_CMD_IM_TEAM_MSG, 12);
			assertEquals(names.get(push.getLong("fromuid")), "alice");
			assertEquals("alice", new JSONObject(push.getString("msgcontent")).getString("customUserID"));
		}
		assertEquals(set("bob", "carol"), serverMembers(group));
	}

	/** While the group list is not yet synced in fact (as after a registration), quitting and adding fail. */
	@Test
	public void quitAndAddFailUntilTheGroupListIsSynced() throws Exception {
		String group = trio(false);
		// Clears the synced flag after log-in, so the group sits in the list while the module
		// counts as not synced.
		IMPrivateMyself.getInstance().setGroupInfoInitedInFact(false);
		Result quit = new Result();
		IMMyselfGroup.quitGroup(group, quit);
		// Both calls fail with this text before anything reaches the server.
		assertEquals("group module not initialized yet.", quit.failure());
		Result added = new Result();
		IMMyselfGroup.addMemeber(group, "dave", added);
		assertEquals("group module not initialized yet.", added.failure());
		// The server membership is unchanged: alice was not removed and dave was not added.
		assertEquals(set("alice", "bob", "carol"), serverMembers(group));
	}

	/**
	 * Runs the GroupQuit task directly instead of through quitGroup, wiring its two listeners to a
	 * Result.
	 */
	@Test
	public void groupQuitTaskLeavesTheGroupAndTellsTheOthers() throws Exception {
		String group = trio(false);
		GroupQuit quit = new GroupQuit();
		// groupIdText takes the hex ID in the form the SDK shows it.
		quit.groupIdText = group;
		Result r = new Result();
		quit.failedListener = r::onFailure;
		quit.actionDoneEndListener = r::onSuccess;
		quit.start();
		r.assertSuccess();
		assertEquals(set("bob", "carol"), serverMembers(group));
		// carol hears of it through team message 14 sent from alice's uid.
		assertEquals("alice", names.get(awaitPush(carol, CommandType.IM_PUSH_CMD_IM_TEAM_MSG, 14).getLong("fromuid")));
	}

	@Test
	public void ownerDeletesGroupAndMembersAreTold() throws Exception {
		String group = trio(true);
		Result deleted = new Result();
		IMMyselfGroup.deleteGroup(group, deleted);
		deleted.assertSuccess();
		// The group leaves alice's list as soon as the delete succeeds.
		assertEquals(Collections.emptyList(), IMMyselfGroup.getMyGroupsList());
		// Every remaining member hears team message 13.
		awaitPush(bob, CommandType.IM_PUSH_CMD_IM_TEAM_MSG, 13);
		awaitPush(carol, CommandType.IM_PUSH_CMD_IM_TEAM_MSG, 13);
		bob.call(CommandType.IM_CMD_TEAM_GET_MEMBERS, team(group));
		assertEquals(6, bob.lastError); // not found: the team is gone
	}

	@Test
	public void memberHearsThatTheOwnerDeletedTheGroup() throws Exception {
		String group = trio(false);
		listen();
		bob.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, teamMsg(group, 13, "")); // as GroupDisband does
		// The delete follows the notice, in the same order GroupDisband uses.
		bob.call(CommandType.IM_CMD_TEAM_DELETE, team(group));
		// Only onGroupDeletedByUser fires, and it names bob.
		TestSdk.await(() -> events.size() == 1);
		assertEquals(Arrays.asList("deleted " + group + " by bob"), events);
		assertFalse(IMMyselfGroup.isGroupInMyList(group));
		// As in the quit test, a restart from stored state proves the deletion was kept.
		TestSdk.await(() -> IMAppSettings.getInstance().mSetupID != 0);
		TestSdk.restart(null); // logs in again from the stored state
		TestSdk.await(IMMyselfGroup::isInitialized);
		assertEquals(Collections.emptyList(), IMMyselfGroup.getMyGroupsList());
	}

	@Test
	@Config(shadows = AmrRecorder.class)
	public void groupTextPhotoAndVoiceAreSentAndReceived() throws Exception {
		String group = trio(false);
		listen();
		List<Object> recent = new ArrayList<>(); // each message sent or received moves the group up my recent ones
		Observer recentObserver = (o, data) -> recent.add(data);
		// Counts IMMyRecentGroupsDataChanged posts, which are checked against five messages below.
		EventBus.getInstance().addObserver("IMMyRecentGroupsDataChanged", recentObserver);
		Result text = new Result();
		IMMyselfGroup.sendText(group, "hello all", text); // group ID first, as its Javadoc says
		text.assertSuccess();
		// Waits out the one-second send window that the text opened, so the photo is not refused.
		TestSdk.awaitSendWindow();
		Result photo = new Result();
		// sendBitmap takes the bitmap first and the group ID second, unlike sendText.
		IMMyselfGroup.sendBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), group, 10, photo);
		photo.assertSuccess();
		assertTrue(IMMyselfGroup.startRecording(group));
		// A second of recording; AmrRecorder writes a short AMR file at prepare, so there is
		// something to send.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Result voice = new Result();
		// false means the recording is kept and sent.
		IMMyselfGroup.stopRecording(false, 10, voice);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the file is read 300 ms after the stop
		voice.assertSuccess();
		assertTrue(IMMyselfGroup.startRecording(group));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		IMMyselfGroup.stopRecording(true, 10, new Result()); // cancelled: the history below holds one voice
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// Each peer gets the text as type 0, the photo as type 3 with JSON carrying its width, and
		// the voice as type 2.
		for (Peer p : Arrays.asList(bob, carol)) {
			assertEquals("hello all", awaitPush(p, CommandType.IM_PUSH_CMD_IM_TEAM_MSG, 0).getString("msgcontent"));
			assertEquals(40, new JSONObject(awaitPush(p, CommandType.IM_PUSH_CMD_IM_TEAM_MSG, 3)
					.getString("msgcontent")).getInt("width"));
			awaitPush(p, CommandType.IM_PUSH_CMD_IM_TEAM_MSG, 2);
		}

		bob.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, teamMsg(group, 0, "hi alice"));
		// bob uploads a 24x16 JPEG and sends type 3 with its fileID and size, the same JSON fields
		// the SDK's photo carried.
		String fileID = bob.upload(TestSdk.jpeg(24, 16));
		bob.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, teamMsg(group, 3,
				new JSONObject().put("fileID", fileID).put("width", 24).put("height", 16).toString()));
		TestSdk.await(() -> events.size() == 2);
		assertEquals(Arrays.asList("text hi alice in " + group + " from bob", "bitmap 24x16 in " + group + " from bob"),
				events);
		assertEquals(5, recent.size()); // text, photo and voice sent, text and photo received
		EventBus.getInstance().removeObserver(recentObserver);
		// the photo is announced, its download runs to the end, then it arrives, all under one tag
		assertEquals("message " + fileID + " in " + group + " from bob", photoSteps.get(0));
		// Only the last two steps are pinned; how many progress reports come before 1.0 is left
		// open.
		assertEquals(Arrays.asList("progress 1.0", "bitmap"), photoSteps.subList(photoSteps.size() - 2, photoSteps.size()));
		assertEquals(1, photoTags.size());
		// Type 100 is a custom message whose content reaches the listener as the same text.
		carol.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, teamMsg(group, 100, "{\"move\":1}"));
		long me = IMPrivateMyself.getInstance().getUID();
		// Also waits until the server's pending count for alice's uid is zero, so the next message
		// is not mixed with this one.
		TestSdk.await(() -> events.size() == 3 && TestSdk.standIn.im.pendingCount(me) == 0);
		assertEquals("custom {\"move\":1} in " + group + " from carol", events.get(2));
		String longText = String.join("", Collections.nCopies(50, "{\"move\":2}")); // over 400: it travels as a file
		// The 10-character JSON taken 50 times makes 500 characters; carol uploads its
		// Codec-encoded bytes and sends type 104 with the file ID, yet alice's listener gets the
		// full text.
		carol.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, teamMsg(group, 104, carol.upload(Codec.encode(longText).getBytes("UTF-8"))));
		TestSdk.await(() -> events.size() == 4 && TestSdk.standIn.im.pendingCount(me) == 0);
		assertEquals("custom " + longText + " in " + group + " from carol", events.get(3));
		// Both custom messages, short and long, sit in the group's custom history; the chat
		// history below holds only the text, photo and voice ones.
		assertEquals(2, IMTeamMsgHistoriesMgr.getInstance().getCustomMsgHistory(Codec.hexToLong(group)).getMsgKeyCount());

		IMTeamChatMsgHistory history = IMTeamMsgHistoriesMgr.getInstance().getChatMsgHistory(Codec.hexToLong(group));
		List<String> kept = new ArrayList<>();
		// Keys begin with R_ for received and S_ for sent, so only the first two characters are
		// compared.
		for (Object key : history.mAryTeamMsgKeys) {
			kept.add(key.toString().substring(0, 2));
		}
		assertEquals(Arrays.asList("R_", "R_", "S_", "S_", "S_"), kept); // newest first
	}

	@Test
	public void nameAndCustomInfoAreCommittedPushedAndRefreshed() throws Exception {
		String group = trio(false);
		listen();
		IMGroupInfo info = IMSDKGroup.getGroupInfo(group);
		assertEquals("trio", info.getGroupName());
		// bob commits as GroupInfoUpdate does: the change, then team message 10
		bob.call(CommandType.IM_CMD_TEAM_SET_INFO, team(group).put("teamname", "jazz").put("exinfo", Codec.encode("{\"at\":9}")));
		bob.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, teamMsg(group, 10, ""));
		// The single team message 10 yields two events, name first and then info.
		TestSdk.await(() -> events.size() == 2);
		assertEquals(Arrays.asList("name jazz of " + group, "info {\"at\":9} of " + group), events);
		assertEquals("jazz", info.getGroupName());
		assertEquals("{\"at\":9}", info.getCustomGroupInfo());
		assertEquals("bob", info.getOwnerCustomUserID()); // the founder, as the update's reply names it
		// An empty exinfo clears the info, and the listener reports an empty string, hence the
		// double space in the expected event.
		bob.call(CommandType.IM_CMD_TEAM_SET_INFO, team(group).put("exinfo", "")); // cleared
		bob.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, teamMsg(group, 10, ""));
		TestSdk.await(() -> events.size() == 3);
		assertEquals("info  of " + group, events.get(2));
		assertEquals("", info.getCustomGroupInfo());

		info.setGroupName("blues");
		info.setCustomGroupInfo("{\"at\":10}");
		Result committed = new Result();
		// commitGroupInfo sends both local changes together, after which carol gets team message
		// 10 like any other update.
		info.commitGroupInfo(committed);
		committed.assertSuccess();
		awaitPush(carol, CommandType.IM_PUSH_CMD_IM_TEAM_MSG, 10);
		// Read back from the server: the name as given, and exinfo still Codec-encoded.
		JSONObject stored = bob.call(CommandType.IM_CMD_TEAM_GET_INFO,
				new JSONObject().put("teamidlist", new JSONArray().put(Codec.hexToLong(group))))
				.getJSONArray("teaminfolist").getJSONObject(0);
		assertEquals("blues", stored.getString("teamname"));
		assertEquals("{\"at\":10}", Codec.decode(stored.getString("exinfo")));

		bob.call(CommandType.IM_CMD_TEAM_SET_INFO, team(group).put("teamname", "soul")); // no push this time
		// dave joins without any notice, so only the explicit requests below can show him.
		Peer dave = TestSdk.peer("dave", "secret4");
		bob.call(CommandType.IM_CMD_TEAM_ADD_MEMBER, team(group).put("uid", dave.uid));
		Result info2 = new Result();
		// requestUpdateGroupInfo pulls the new name into info, and a fresh getGroupInfo returns it
		// too.
		info.requestUpdateGroupInfo(info2);
		info2.assertSuccess();
		assertEquals("soul", info.getGroupName());
		assertEquals("soul", IMSDKGroup.getGroupInfo(group).getGroupName());
		Result members = new Result();
		info.requestUpdateMemberList(members);
		members.assertSuccess();
		assertEquals(set("alice", "bob", "carol", "dave"), new HashSet<>(info.getMemberList()));
	}

	@Test
	public void aSecondSendWithinOneSecondIsRefused() throws Exception {
		String group = trio(false); // TestSdk.start waited for the window after other tests' sends
		Result photo = new Result();
		IMMyselfGroup.sendBitmap(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), group, 10, photo);
		Result text = new Result();
		IMMyselfGroup.sendText(group, "too soon", text);
		assertEquals("发送频率太快", text.error); // refused at once
		Result photo2 = new Result();
		// The first photo has not finished, yet the window already counts from its start, so a
		// second photo is refused as well.
		IMMyselfGroup.sendBitmap(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), group, 10, photo2);
		assertEquals("发送频率太快", photo2.error);
		// The first photo still succeeds despite the refusals after it.
		photo.assertSuccess();
		TestSdk.awaitSendWindow();
		Result later = new Result();
		IMMyselfGroup.sendText(group, "now", later);
		Result again = new Result();
		IMMyselfGroup.sendText(group, "again", again);
		assertEquals("发送频率太快", again.error); // a text starts the window too
		later.assertSuccess();
	}

	/**
	 * alice (this SDK) logs in after a group of alice, bob and carol was made, owned by alice (from an earlier
	 * session) or by bob; returns its ID once alice's group module holds it.
	 */
	private String trio(boolean aliceOwns) throws Exception {
		TestSdk.start(null);
		// alice first logs in as a Peer, so a group she owns can exist before the SDK logs in.
		Peer alice = TestSdk.peer("alice", "secret1");
		bob = TestSdk.peer("bob", "secret2");
		carol = TestSdk.peer("carol", "secret3");
		names.put(alice.uid, "alice");
		names.put(bob.uid, "bob");
		names.put(carol.uid, "carol");
		Peer owner = aliceOwns ? alice : bob;
		String group = createTeam(owner, "trio");
		// The owner is a member from creation and adds the other two by uid.
		for (Peer p : Arrays.asList(alice, bob, carol)) {
			if (p != owner) {
				owner.call(CommandType.IM_CMD_TEAM_ADD_MEMBER, team(group).put("uid", p.uid));
			}
		}
		TestSdk.login("alice", "secret1");
		TestSdk.await(() -> IMMyselfGroup.isGroupInMyList(group));
		return group;
	}

	/** What GroupMemberChange sends for an owner: the change, a notice to that user (31/32), one to the team (11/12). */
	private static void change(Peer owner, String group, long uid, String cid, boolean add) throws Exception {
		owner.call(add ? CommandType.IM_CMD_TEAM_ADD_MEMBER : CommandType.IM_CMD_TEAM_REMOVE_MEMBER,
				team(group).put("uid", uid));
		// The user notice carries the bare group ID, while the team notice carries JSON with uid
		// and customUserID.
		owner.call(CommandType.IM_CMD_IM_SEND_USER_MSG,
				new JSONObject().put("touid", uid).put("msgtype", add ? 31 : 32).put("msgcontent", group));
		owner.call(CommandType.IM_CMD_IM_SEND_TEAM_MSG, teamMsg(group, add ? 11 : 12,
				new JSONObject().put("uid", uid).put("customUserID", cid).toString()));
	}

	/**
	 * Records each event as a short line so that tests compare whole sequences. Photo
	 * announcements and progress go only to photoSteps, so events gets one line per received photo
	 * however many progress reports arrive.
	 */
	private void listen() {
		IMMyselfGroup.setOnGroupEventsListener(new IMMyselfGroup.OnGroupEventsListener() {
			// Left empty; the tests wait on isInitialized instead.
			public void onInitialized() {
			}

			public void onGroupDeletedByUser(String groupID, String from, long time) {
				events.add("deleted " + groupID + " by " + from);
			}

			public void onGroupNameUpdated(String name, String groupID, long time) {
				events.add("name " + name + " of " + groupID);
			}

			public void onCustomGroupInfoUpdated(String value, String groupID, long time) {
				events.add("info " + value + " of " + groupID);
			}

			public void onGroupMemberUpdated(ArrayList ids, String groupID, long time) {
				events.add("members " + ids + " of " + groupID);
			}

			public void onAddedToGroup(String groupID, long time) {
				events.add("added to " + groupID);
			}

			public void onRemovedFromGroup(String groupID, String from, long time) {
				events.add("removed from " + groupID + " by " + from);
			}
		});
		IMMyselfGroup.setOnGroupMessageListener(new IMMyselfGroup.OnGroupMessageListener() {
			public void onReceiveText(String content, String groupID, String from, long time) {
				events.add("text " + content + " in " + groupID + " from " + from);
			}

			public void onReceiveCustomMessage(String content, String groupID, String from, long time) {
				events.add("custom " + content + " in " + groupID + " from " + from);
			}

			public void onReceiveBitmapMessage(String groupID, String from, String bitmapID, long tag) {
				photoSteps.add("message " + bitmapID + " in " + groupID + " from " + from);
				photoTags.add(tag);
			}

			public void onReceiveBitmap(Bitmap bitmap, String groupID, String from, long tag) {
				events.add("bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " in " + groupID + " from " + from);
				photoSteps.add("bitmap");
				photoTags.add(tag);
			}

			public void onReceiveBitmapProgress(double progress, String groupID, String from, long tag) {
				photoSteps.add("progress " + progress);
				photoTags.add(tag);
			}
		});
	}

	/** The members of the group as the stand-in holds them. */
	private Set<String> serverMembers(String group) throws Exception {
		// bob asks the server, so this works only while bob is still in the group.
		JSONArray uids = bob.call(CommandType.IM_CMD_TEAM_GET_MEMBERS, team(group)).getJSONArray("members");
		Set<String> members = new HashSet<>();
		for (int i = 0; i < uids.length(); i++) {
			// A uid with no entry in names adds null to the set.
			members.add(names.get(uids.getLong(i)));
		}
		return members;
	}

	private static Set<String> set(String... ids) {
		return new HashSet<>(Arrays.asList(ids));
	}

	/** The peer creates a group (type Group) over the wire and returns its ID as the SDK shows it. */
	private static String createTeam(Peer p, String name) throws Exception {
		JSONObject r = p.call(CommandType.IM_CMD_TEAM_CREATE, new JSONObject().put("teamtype", 1).put("teamname", name));
		// Long.toHexString gives the lowercase hex form the group API uses; for example, teamid
		// 255 becomes "ff".
		return Long.toHexString(r.getLong("teamid"));
	}

	private static JSONObject team(String groupID) throws Exception {
		// The reverse conversion, "ff" back to 255, for the wire.
		return new JSONObject().put("teamid", Codec.hexToLong(groupID));
	}

	private static JSONObject teamMsg(String groupID, int type, String content) throws Exception {
		return new JSONObject().put("toteamid", Codec.hexToLong(groupID)).put("msgtype", type).put("msgcontent", content);
	}

	/** The first push of this type and message type that the peer got. */
	private static JSONObject awaitPush(Peer peer, CommandType type, int msgType) throws InterruptedException {
		JSONObject[] found = new JSONObject[1];
		// Rescans all pushes of the type on each check, so a push that arrived before this call is
		// found too; optInt gives 0 when msgtype is missing, which would match msgType 0.
		TestSdk.await(() -> {
			for (JSONObject p : peer.pushes(type)) {
				if (p.optInt("msgtype") == msgType) {
					found[0] = p;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}
}
