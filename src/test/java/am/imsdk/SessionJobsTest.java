/*
 * Runs end-to-end checks of the IMMyself session against the in-process servers that TestSdk.start
 * launches on free loopback ports: init, register, password and one-key log-in, auto-login at a
 * restart, reconnection, conflicts, logout, password change, status reporting, system pushes and
 * the address service. Every test begins with TestSdk.start, drives IMMyselfApi and IMMyself, and
 * waits either through TestSdk.await or through a Result that records the action listener's
 * outcome. Several tests then compare what the listeners appended to the shared events list
 * against an exact ordered list. TestSdk.stop in tearDown returns the static SDK state and the
 * servers to a clean point for the next test.
 */
package am.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am.base.lib.app.env.AppEnv;
import am.base.lib.config.AppConfig;
import am.imsdk.TestSdk.Result;
import am.imsdk.command.CommandFactory;
import am.imsdk.facade.IMMyselfApi;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import app.net.socket.SocketClient.ConnStatus;
import imsdk.data.IMMyself;
import imsdk.data.IMMyself.LoginStatus;
import imsdk.stubs.StandIn;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The session jobs of imsdk.data.IMMyself against the stand-in IM server, one test each. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
	/** What the listeners report, in order. */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Runs after each test and ends in this order: pending AsyncTask transfers, then the SDK
	 * session and listeners, then the peers, then the servers. Without it the singleton state
	 * would leak into the next test.
	 */
	@After
	public void tearDown() throws InterruptedException {
		// stop also runs at the start of TestSdk.start, but calling it here means the last test's
		// sockets do not stay open.
		TestSdk.stop();
	}

	@Test
	public void initTakesALegalKeyAndTheServerFromItsProperties() throws Exception {
		// start already asserted that init accepts the 24-letter APP_KEY, so this test only needs
		// to check the rejected keys.
		StandIn s = TestSdk.start(null); // init with a legal key returned true
		// The first rejected key is one letter short of APP_KEY. The second has the right length
		// of 24 but ends in a '-'. For both, init returns false and leaves its message in
		// IMParamJudge.getLastError.
		assertFalse(IMMyselfApi.init(RuntimeEnvironment.getApplication(), "abcdefghijklmnopqrstuvw", null));
		assertEquals("非法appKey", IMParamJudge.getLastError());
		assertFalse(IMMyselfApi.init(RuntimeEnvironment.getApplication(), "abcdefghijklmnopqrstuvw-", null));
		assertEquals("非法appKey", IMParamJudge.getLastError());
		CommandFactory.getInstance().reconnect(); // goes where imsdk.properties says
		TestSdk.await(() -> CommandFactory.getInstance().getStatus() == ConnStatus.Connected);
		assertEquals("127.0.0.1:" + s.getImPort(), AppConfig.getInstance().currentImAddress);
	}

	/**
	 * Covers three cases: a first register that succeeds and logs in, a second register of the
	 * same id, and a register of an id that exists only on the server.
	 */
	@Test
	public void registerCreatesAnAccountOnlyOnce() throws Exception {
		StandIn s = TestSdk.start(null);
		long uid = TestSdk.register("alice", "secret1");
		assertEquals(s.im.uidOf("alice"), uid);
		assertTrue(IMMyselfApi.isLogined());
		// Logout first, because register of an existing id is expected to fail without touching
		// the logged-out state.
		IMMyself.logout();
		TestSdk.setUser("alice", "secret1");
		Result again = new Result();
		IMMyselfApi.register(10, again);
		assertEquals("CustomUserID Already Exist", again.failure());
		TestSdk.peer("carol", "secret3"); // taken on the server, unknown to this app
		TestSdk.setUser("carol", "secret3");
		Result taken = new Result();
		IMMyselfApi.register(10, taken);
		// Only the fact of failure is checked here, not its text; the status must still be None
		// afterwards.
		taken.failure();
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
	}

	/**
	 * Walks through four log-ins in turn: a password log-in of an account made outside the SDK, a
	 * one-key log-in of a known id, a one-key log-in with no id, and a one-key log-in after a
	 * password change, ending with a wrong password.
	 */
	@Test
	public void loginWithPasswordOrOneKey() throws Exception {
		StandIn s = TestSdk.start(null);
		TestSdk.peer("dave", "secret4"); // an account this app has not seen
		// dave was created over the raw protocol, so a matching uid shows that a password log-in
		// needs no earlier register through the SDK.
		assertEquals(s.im.uidOf("dave"), TestSdk.login("dave", "secret4"));
		IMMyself.logout();
		Result oneKey = new Result(); // one key, known account: log-in by uid
		IMMyselfApi.login(true, 10, oneKey);
		oneKey.assertSuccess();
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
		IMMyself.logout();
		TestSdk.setUser("", ""); // one key, no account: the server makes one and names it
		Result fresh = new Result();
		IMMyselfApi.login(true, 10, fresh);
		fresh.assertSuccess();
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
		// The id chosen by the server is read back through getCustomUserID, and its uid on the
		// server must equal the uid the SDK now holds.
		assertEquals(s.im.uidOf(IMMyself.getCustomUserID()), IMPrivateMyself.getInstance().getUID());
		Result changed = new Result(); // then one key with a password other than the one-key one kept
		IMMyselfApi.modifyPassword(IMMyself.getPassword(), "newkey44", changed);
		changed.assertSuccess();
		IMMyself.logout();
		TestSdk.setUser(IMMyself.getCustomUserID(), "newkey44");
		Result again = new Result();
		IMMyselfApi.login(true, 10, again);
		again.assertSuccess();
		// The new password must not appear as plain text anywhere in the DL file in the app
		// directory.
		assertFalse(new String(Files.readAllBytes(new File(AppEnv.getAppDir(), "DL").toPath())).contains("newkey44"));
		IMMyself.logout();
		TestSdk.setUser("dave", "wrong44");
		Result wrong = new Result();
		// false selects a password log-in, which has to reject the wrong password and leave the
		// status at None.
		IMMyselfApi.login(false, 10, wrong);
		assertEquals("Wrong Password", wrong.failure());
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
	}

	/**
	 * Points the SDK at a one-shot raw TCP server whose log-in reply carries uid 0. The SDK must
	 * report a server error, stay logged out and close the socket.
	 */
	@Test
	public void loginWithAZeroUidInTheReplyFails() throws Exception {
		TestSdk.start(null);
		// Port 0 picks a free port, and a backlog of 1 is enough because only the SDK connects.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread answer = new Thread(() -> { // replies {"uid":0,"sid":30} to the log-in, then waits for the close
				try (Socket c = server.accept()) {
					DataInputStream in = new DataInputStream(c.getInputStream());
					byte[] head = new byte[24];
					in.readFully(head);
					// Reads the rest of the request: the unsigned length in the first short counts
					// the 24-byte header, so the body holds length minus 24 bytes.
					in.readFully(new byte[(ByteBuffer.wrap(head).getShort(0) & 0xffff) - 24]);
					byte[] body = "{\"uid\":0,\"sid\":30}".getBytes(StandardCharsets.UTF_8);
					// Builds the reply header. The total length goes first, 18 body bytes plus 24
					// makes 42. Next comes bytes 2 to 7 of the request, which hold the command
					// type and the sequence number, as Peer.read parses them. Then an int 0 at
					// offset 8, which is the error code. The body starts at offset 24.
					c.getOutputStream().write(ByteBuffer.allocate(24 + body.length).putShort((short) (24 + body.length))
							.put(head, 2, 6).putInt(0).position(24).put(body).array());
					// Blocks until the SDK closes its end; read then returns -1 and the thread
					// ends.
					in.read();
				} catch (IOException e) {
				}
			});
			answer.start();
			// Overrides the address from imsdk.properties, so the log-in below reaches this socket
			// and not the IM server.
			CommandFactory.getInstance().setDefaultIMAddress("127.0.0.1:" + server.getLocalPort());
			TestSdk.setUser("mia", "secret13");
			Result r = new Result();
			IMMyselfApi.login(false, 10, r);
			assertEquals("IMSDK Server Error", r.failure());
			assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
			// Waits up to 10 s. A thread still alive means the SDK never closed the connection
			// after rejecting the reply.
			answer.join(10000);
			assertFalse("socket left open", answer.isAlive());
		}
	}

	/**
	 * Registers, restarts with an auto-login listener, and expects exactly one began and one
	 * success, followed by the same uid.
	 */
	@Test
	public void autoLoginAtTheNextInit() throws Exception {
		TestSdk.start(null);
		long uid = TestSdk.register("erin", "secret5");
		// restart resets IMAppSettings and reloads it from the files, so this waits until a setup
		// id has been obtained and kept.
		TestSdk.await(() -> IMAppSettings.getInstance().mSetupID != 0);
		TestSdk.restart(autoLoginRecorder());
		TestSdk.await(() -> events.size() >= 2 && IMMyselfApi.isLogined());
		TestSdk.idleFor(300); // and no more
		// The 300 ms of idling above must not have added a third event, such as a repeated attempt
		// or a failure.
		assertEquals(Arrays.asList("began", "success"), events);
		assertEquals(uid, IMPrivateMyself.getInstance().getUID());
	}

	/**
	 * The server drops the socket of this uid. The SDK must report a non-conflict disconnect, pass
	 * through Reconnecting, and report the reconnect.
	 */
	@Test
	public void reconnectsAfterTheServerDropsTheConnection() throws Exception {
		StandIn s = TestSdk.start(null);
		long uid = TestSdk.register("frank", "secret6"); // a first log-in of the id
		TestSdk.await(() -> IMAppSettings.getInstance().mSetupID != 0);
		// The listeners are attached only after the first log-in, so its status changes do not
		// appear in events.
		IMMyselfApi.setOnConnectionChangedListener(connectionRecorder());
		IMMyselfApi.setOnLoginStatusChangedListener((was, is) -> events.add(was + ">" + is));
		s.im.dropConnection(uid);
		TestSdk.await(() -> events.contains("reconnected"));
		// The order is fixed: the connection listener sees the drop before the status leaves
		// Logined, and reports the reconnect only after the status is back at Logined.
		assertEquals(Arrays.asList("disconnected false", "Logined>Reconnecting", "Reconnecting>Logined", "reconnected"),
				events);
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
	}

	@Test
	public void loginElsewhereDisconnectsWithConflict() throws Exception {
		// A raw-protocol log-in of the same account while the SDK holds it must end the SDK
		// session with a conflict and no reconnect attempt.
		TestSdk.start(null);
		TestSdk.register("gina", "secret7");
		IMMyselfApi.setOnConnectionChangedListener(connectionRecorder());
		TestSdk.peer("gina", "secret7");
		TestSdk.await(() -> !events.isEmpty());
		TestSdk.idleFor(300);
		// After 300 ms more of idling, a single disconnected true with no reconnected means the
		// SDK gave up the session.
		assertEquals(Collections.singletonList("disconnected true"), events);
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
	}

	/**
	 * After logout both the status and the socket are None. A restart with an auto-login listener
	 * must then start nothing within 500 ms.
	 */
	@Test
	public void logoutEndsTheSessionForGood() throws Exception {
		TestSdk.start(null);
		TestSdk.register("hank", "secret8");
		TestSdk.await(() -> IMAppSettings.getInstance().mSetupID != 0);
		IMMyself.logout();
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		// ConnStatus None shows that logout closed the socket itself, not just the session status.
		assertEquals(ConnStatus.None, CommandFactory.getInstance().getStatus());
		TestSdk.restart(autoLoginRecorder());
		TestSdk.idleFor(500);
		// Not even began appears, so no saved log-in survived the logout into the files that
		// restart reads.
		assertEquals(Collections.emptyList(), events);
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		assertEquals(ConnStatus.None, CommandFactory.getInstance().getStatus());
	}

	/**
	 * Changes the password and checks several things: the kept password is used by auto-login
	 * after a restart, a wrong or blank old password is rejected, and only the new password logs
	 * in.
	 */
	@Test
	public void modifyPasswordChangesTheLogIn() throws Exception {
		TestSdk.start(null);
		TestSdk.register("ivan", "secret9");
		IMPrivateMyself me = IMPrivateMyself.getInstance();
		// The restart at 210 reloads the settings from the files, so the group and app information
		// setup must finish before the change.
		TestSdk.await(() -> me.isGroupInfoInitedInFactAndLogined() && me.isAppInfoInitedInFactAndLogined()); // no saves after
		Result changed = new Result();
		IMMyselfApi.modifyPassword("secret9", "newpass9", changed);
		changed.assertSuccess();
		TestSdk.restart(autoLoginRecorder()); // the new password was kept
		TestSdk.await(() -> events.size() >= 2 && IMMyselfApi.isLogined());
		assertEquals(Arrays.asList("began", "success"), events);
		Result wrong = new Result();
		// Here the current password is newpass9, so secret9 no longer counts as the old one.
		IMMyselfApi.modifyPassword("secret9", "other99", wrong);
		assertEquals("old password incorrect", wrong.failure());
		Result blank = new Result();
		// An old password of one space is treated as missing, not as a wrong password.
		IMMyselfApi.modifyPassword(" ", "other99", blank);
		assertEquals("oldPassword is null", blank.failure());
		IMMyself.logout();
		TestSdk.setUser("ivan", "secret9");
		Result old = new Result();
		IMMyselfApi.login(false, 10, old);
		assertEquals("Wrong Password", old.failure());
		// TestSdk.login asserts success, so this line is the check that the new password works.
		TestSdk.login("ivan", "newpass9");
	}

	/**
	 * The status listener must see each transition once and in order, both for a registered log-in
	 * with its logout and for a rejected log-in.
	 */
	@Test
	public void statusListenerReportsEachChange() throws Exception {
		TestSdk.start(null);
		IMMyselfApi.setOnLoginStatusChangedListener((was, is) -> events.add(was + ">" + is));
		TestSdk.register("judy", "secret10");
		IMMyself.logout();
		TestSdk.setUser("judy", "wrong10");
		Result wrong = new Result();
		IMMyselfApi.login(false, 10, wrong);
		wrong.failure();
		// Waits for five entries: two from the register, one from the logout, and two from the
		// failed log-in.
		TestSdk.await(() -> events.size() >= 5);
		assertEquals(Arrays.asList("None>Logining", "Logining>Logined", "Logined>None", "None>Logining", "Logining>None"),
				events);
	}

	/**
	 * A system push to the uid must reach onReceiveSystemText, never onReceiveText, and the server
	 * must hold nothing still pending for the uid afterwards.
	 */
	@Test
	public void systemMessageReachesTheListenerAndIsAcknowledged() throws Exception {
		StandIn s = TestSdk.start(null);
		long uid = TestSdk.register("kate", "secret11");
		IMMyselfApi.setOnReceiveTextListener(new IMMyself.OnReceiveTextListener() {
			public void onReceiveText(String text, String from, long time) {
				events.add("text " + text);
			}

			public void onReceiveSystemText(String text, long time) {
				events.add("system " + text);
			}
		});
		s.im.pushSystemMessage(uid, "maintenance at noon");
		// A pending count of 0 means the SDK acknowledged the push; waiting for it also keeps the
		// push from arriving after the check.
		TestSdk.await(() -> !events.isEmpty() && s.im.pendingCount(uid) == 0);
		assertEquals(Collections.singletonList("system maintenance at noon"), events);
	}

	/**
	 * With no IM address in the properties, init has to ask the address service. The test checks a
	 * service that never answers, then one that does.
	 */
	@Test
	public void addressServiceSuppliesTheIMAddress() throws Exception {
		StandIn s = TestSdk.start(null);
		// Overwrites the properties in the app directory, keeping only the file server host and
		// port.
		try (FileWriter w = new FileWriter(new File(AppEnv.getAppDir(), "imsdk.properties"))) { // no sv_ keys now
			w.write("fs_host=127.0.0.1\nfs_port=" + s.getFilePort() + "\n");
		}
		// A UDP socket that receives but never replies, standing in for an address service that
		// does not answer.
		try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			AppConfig.getInstance().sisAddress = "127.0.0.1:" + silent.getLocalPort(); // one that never answers
			AppConfig.getInstance().saveFile();
			TestSdk.restart(null);
			DatagramPacket probe = new DatagramPacket(new byte[128], 128);
			// receive throws if no probe arrives within 10 s, which fails the test.
			silent.setSoTimeout(10000);
			silent.receive(probe);
			// Binding the probe's source port succeeds only after the SDK has closed the UDP
			// socket it probed from.
			TestSdk.await(() -> { // the probe gives its socket up
				try (DatagramSocket free = new DatagramSocket(probe.getPort())) {
					return true;
				} catch (SocketException e) {
					return false;
				}
			});
		}
		AppConfig.getInstance().sisAddress = "127.0.0.1:" + s.getSisPort(); // the saved address service
		AppConfig.getInstance().saveFile();
		TestSdk.restart(null); // init probes it
		TestSdk.await(() -> AppConfig.getInstance().imAddressList.size() > 0);
		String im = "127.0.0.1:" + s.getImPort();
		// The list holds exactly one entry, the IM address that the service returned.
		assertEquals(Collections.singletonList(im), AppConfig.getInstance().imAddressList);
		TestSdk.register("leo", "secret12");
		// The register has to connect through the address from the service, since the properties
		// no longer name one.
		assertEquals(im, AppConfig.getInstance().currentImAddress);
	}

	/**
	 * Records auto-login callbacks into events as began, success or failure with its conflict
	 * flag. Restart passes it to init.
	 */
	private IMMyself.OnAutoLoginListener autoLoginRecorder() {
		return new IMMyself.OnAutoLoginListener() {
			public void onAutoLoginBegan() {
				events.add("began");
			}

			public void onAutoLoginSuccess() {
				events.add("success");
			}

			public void onAutoLoginFailure(boolean conflict) {
				events.add("failure " + conflict);
			}
		};
	}

	/**
	 * Records connection callbacks into events as disconnected with its conflict flag, or
	 * reconnected.
	 */
	private IMMyself.OnConnectionChangedListener connectionRecorder() {
		return new IMMyself.OnConnectionChangedListener() {
			public void onDisconnected(boolean conflict) {
				events.add("disconnected " + conflict);
			}

			public void onReconnected() {
				events.add("reconnected");
			}
		};
	}
}
