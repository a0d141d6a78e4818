package am.imsdk.c.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.imsdk.TestSdk;
import am.imsdk.command.team.CreateTeamCmd;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import app.net.socket.SocketClient;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMSDKGroup;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The team store as CreateTeamCmd's reply fills it (delivered the way SocketClient's RecvDispatchTask does). */
@RunWith(RobolectricTestRunner.class)
public class TeamStoreTest {
	/** The creator is founder, owner and only member; the group is mine, also after reinit and in its file. */
	@Test
	public void createReplyKeepsFounderOwnerAndMembers() throws Exception {
		TestSdk.initAs("ann", 2001, 1);
		SocketClient.getInstance().setUserId(2001); // as LoginAction does: the command's sender
		CreateTeamCmd cmd = new CreateTeamCmd(); // as group/task/TeamInfoSync sets it for createGroup
		cmd.mTeamType = IMPrivateTeamInfo.TeamType.Group;
		cmd.mTeamName = "club";
		cmd.onRecvSuccess(new JSONObject("{\"teamid\":10753,\"maxcount\":200}"));

		IMGroupInfo group = IMSDKGroup.getGroupInfo("2a01");
		assertEquals("club", group.getGroupName());
		assertEquals("ann", group.getOwnerCustomUserID());
		assertEquals(Collections.singletonList("ann"), group.getMemberList());
		assertEquals(200, group.getMaxUserCount());
		assertEquals(Collections.singletonList(10753L), IMPrivateMyself.getInstance().getGroupIDsList());

		IMPrivateMyself.getInstance().reinit();
		assertEquals(Collections.singletonList(10753L), IMPrivateMyself.getInstance().getGroupIDsList());
		IMPrivateTeamInfo stored = new IMPrivateTeamInfo(); // what IMTeamsMgr.getTeamInfo reads on a cache miss
		stored.mTeamID = 10753;
		assertTrue(stored.readFromFile());
		assertEquals(IMPrivateTeamInfo.TeamType.Group, stored.mTeamType);
		assertEquals("club", stored.mTeamName);
		assertEquals(2001, stored.mFounderUID);
		assertEquals(2001, stored.mOwnerUID);
		assertEquals(Collections.singletonList(2001L), stored.getUIDsList());
		assertEquals(Collections.singletonList("ann"), stored.getCustomUserIDsList());
	}
}
