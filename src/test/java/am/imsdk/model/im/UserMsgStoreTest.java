package am.imsdk.model.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import am.imsdk.TestSdk;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserMsgStoreTest {
	/** A received message, then an unsent one (key at index 0) as IMMyselfApi.sendText stores it, read back after reinit. */
	@Test
	public void unsentMessageHistoryAndRecentContactsSurviveReinit() throws Exception {
		TestSdk.initAs("me", 1001, 1);
		String other = "10086"; // all-digit custom user IDs are legal
		IMUsersMgr.getInstance().bindCustomUserID(other, 1002);
		IMUserMsg recv = IMUserMsgsMgr.getInstance().getRecvMsg(other, 7);
		recv.mContent = "hi";
		assertTrue(recv.saveFile());
		IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(other);
		history.addRecvMsgKey(7);
		long t = 1700000000;
		IMUserMsg msg = IMUserMsgsMgr.getInstance().getUnsentMsg(other, t);
		msg.mContent = "hello";
		msg.mUserMsgType = IMUserMsg.UserMsgType.Normal;
		assertTrue(msg.saveFile());
		history.addSendMsgKey(t);
		assertTrue(history.saveFile());
		assertTrue(IMPrivateRecentContacts.getInstance().addUserToFront(other));
		assertTrue(IMPrivateRecentContacts.getInstance().saveFile());

		IMPrivateMyself.getInstance().reinit(); // drops every cache: what follows comes from the files
		history = IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(other);
		assertEquals(Arrays.asList("" + t, "R_7"), history.mAryUserMsgKeys);
		IMUserMsg unsent = history.getMsg(0);
		assertEquals("hello", unsent.mContent);
		assertEquals(IMUserMsg.UserMsgType.Normal, unsent.mUserMsgType);
		assertEquals(-1, unsent.mStatus);
		assertEquals("hi", history.getMsg(1).mContent);
		assertEquals(Collections.singletonList(other), IMPrivateRecentContacts.getInstance().getCustomUserIDsList());
		assertEquals(Collections.singletonList(1002L), IMPrivateRecentContacts.getInstance().getUIDsList());

		// the send succeeds later: the key becomes S_<msgid> in place, as SendUserMsgTask and sendText do
		unsent.mMsgID = 42;
		IMUserMsgsMgr.getInstance().moveToSent(unsent);
		assertTrue(unsent.saveFile());
		history.updateMsgKey(unsent);
		assertTrue(history.saveFile());
		IMPrivateMyself.getInstance().reinit();
		history = IMUserMsgHistoriesMgr.getInstance().getChatMsgHistory(other);
		assertEquals(Arrays.asList("S_42", "R_7"), history.mAryUserMsgKeys);
		assertEquals("hello", history.getMsg(0).mContent);
		assertEquals(0, history.getMsg(0).mStatus);
	}
}
