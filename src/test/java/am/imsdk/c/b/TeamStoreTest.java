package am.imsdk.c.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.imsdk.TestSdk;
import am.imsdk.command.team.CreateTeamCmd;
import am.imsdk.command.team.GetTeamInfoCmd;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.teaminfo.IMPrivateTeamInfo;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Codec;
import app.net.socket.Command;
import app.net.socket.SocketClient;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMSDKGroup;
import java.util.Arrays;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The team store as the team commands' replies fill it (delivered the way SocketClient's RecvDispatchTask does). */
@RunWith(RobolectricTestRunner.class)
public class TeamStoreTest {
	private static void reply(Command cmd, String json) throws Exception {
		JSONObject jo = new JSONObject(json);
		cmd.onRecvSuccess(jo);
		if (cmd.recvEndListener != null) {
			cmd.recvEndListener.onRecvEnd(jo);
		}
	}

	private static IMPrivateTeamInfo fromFile(long teamID) {
		IMPrivateTeamInfo t = new IMPrivateTeamInfo(); // what IMTeamsMgr.getTeamInfo reads on a cache miss
		t.mTeamID = teamID;
		assertTrue(t.readFromFile());
		return t;
	}

	/** CreateTeamCmd's reply: the creator is founder, owner and only member; the group is mine, also after reinit. */
	@Test
	public void createReplyKeepsFounderOwnerAndMembers() throws Exception {
		TestSdk.initAs("ann", 2001, 1);
		SocketClient.getInstance().setUserId(2001); // as LoginAction does: the command's sender
		CreateTeamCmd cmd = new CreateTeamCmd(); // as group/task/TeamInfoSync sets it for createGroup
		cmd.mTeamType = IMPrivateTeamInfo.TeamType.Group;
		cmd.mTeamName = "club";
		reply(cmd, "{\"teamid\":10753,\"maxcount\":200}");

		IMGroupInfo group = IMSDKGroup.getGroupInfo("2a01");
		assertEquals("club", group.getGroupName());
		assertEquals("ann", group.getOwnerCustomUserID());
		assertEquals(Collections.singletonList("ann"), group.getMemberList());
		assertEquals(200, group.getMaxUserCount());
		assertEquals(Collections.singletonList(10753L), IMPrivateMyself.getInstance().getGroupIDsList());

		IMPrivateMyself.getInstance().reinit();
		assertEquals(Collections.singletonList(10753L), IMPrivateMyself.getInstance().getGroupIDsList());
		IMPrivateTeamInfo stored = fromFile(10753);
		assertEquals(IMPrivateTeamInfo.TeamType.Group, stored.mTeamType);
		assertEquals("club", stored.mTeamName);
		assertEquals(2001, stored.mFounderUID);
		assertEquals(2001, stored.mOwnerUID);
		assertEquals(Collections.singletonList(2001L), stored.getUIDsList());
		assertEquals(Collections.singletonList("ann"), stored.getCustomUserIDsList());
	}

	/**
	 * After an IMSDKGroupInfoUpdate push TeamMsgReceiver fetches GetTeamInfo with a TeamInfoUpdateCallback: the reply
	 * is stored (exinfo decoded, owner = founder) and the IMGroupInfo already handed out shows it.
	 */
	@Test
	public void infoUpdateReplyReachesStoreAndGroupInfo() throws Exception {
		TestSdk.initAs("cat", 2101, 1);
		IMUsersMgr.getInstance().bindCustomUserID("dan", 2102);
		SocketClient.getInstance().setUserId(2101);
		IMGroupInfo group = IMSDKGroup.getGroupInfo("2b01");
		assertEquals("", group.getGroupName());

		GetTeamInfoCmd cmd = new GetTeamInfoCmd();
		cmd.recvEndListener = new TeamInfoUpdateCallback(new TeamMsgReceiver(), null); // the push itself is not needed here
		cmd.addTeamId(11009);
		String exinfo = "{\"topic\":\"chess & go\"}";
		reply(cmd, "{\"teaminfolist\":[{\"teamid\":11009,\"teamtype\":1,\"teamname\":\"chess\",\"uid\":2102,"
				+ "\"coreinfo\":\"\",\"exinfo\":\"" + Codec.encode(exinfo) + "\",\"maxcount\":50}]}");

		assertEquals("chess", group.getGroupName());
		assertEquals(exinfo, group.getCustomGroupInfo());
		assertEquals("dan", group.getOwnerCustomUserID());
		assertEquals(50, group.getMaxUserCount());
		IMPrivateTeamInfo stored = fromFile(11009);
		assertEquals(exinfo, stored.mExInfo);
		assertEquals(Arrays.asList(2102L, 2102L), Arrays.asList(stored.mFounderUID, stored.mOwnerUID));
	}
}
