package am.imsdk.command.team;

import static org.junit.Assert.assertEquals;

import am.imsdk.TestSdk;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.userinfo.IMUsersMgr;
import app.net.socket.SocketClient;
import imsdk.data.relations.IMMyselfRelations;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local friends list and blacklist as the relation commands' replies change them. */
@RunWith(RobolectricTestRunner.class)
public class UserRelationCmdTest {
	private static void set(SetUserRelationCmd.RelationType type, long uid) throws Exception {
		SetUserRelationCmd cmd = new SetUserRelationCmd(); // as MakeFriendTask / BlacklistTask set it
		cmd.mType = type;
		cmd.mUID = uid;
		cmd.onRecvSuccess(new JSONObject()); // the reply carries nothing
	}

	private static void remove(SetUserRelationCmd.RelationType type, long uid) throws Exception {
		RemoveUserRelationCmd cmd = new RemoveUserRelationCmd();
		cmd.relationType = type;
		cmd.uid = uid;
		cmd.onRecvSuccess(new JSONObject());
	}

	private static void assertRelation(boolean friend, boolean blacklisted) {
		assertEquals("friend", friend, IMMyselfRelations.isMyFriend("eve"));
		assertEquals("blacklisted", blacklisted, IMMyselfRelations.isMyBlacklistUser("eve"));
	}

	/** A relation set on one list leaves the other; removing touches only its own list; both lists are saved. */
	@Test
	public void listsExcludeEachOther() throws Exception {
		TestSdk.initAs("fay", 2201, 1);
		IMUsersMgr.getInstance().bindCustomUserID("eve", 2202);
		SocketClient.getInstance().setUserId(2201);
		set(SetUserRelationCmd.RelationType.Friends, 2202);
		assertRelation(true, false);
		set(SetUserRelationCmd.RelationType.BlackList, 2202);
		assertRelation(false, true);
		IMPrivateMyself.getInstance().reinit(); // from here on the lists come from their files
		assertRelation(false, true);
		set(SetUserRelationCmd.RelationType.Friends, 2202);
		IMPrivateMyself.getInstance().reinit();
		assertRelation(true, false);

		remove(SetUserRelationCmd.RelationType.BlackList, 2202);
		assertRelation(true, false);
		set(SetUserRelationCmd.RelationType.BlackList, 2202);
		remove(SetUserRelationCmd.RelationType.BlackList, 2202);
		assertRelation(false, false);
	}
}
