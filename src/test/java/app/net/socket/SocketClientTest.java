/*
 * Each test binds a loopback ServerSocket, points the CommandFactory's SocketClient at it and
 * plays the server by hand, reading the client's framed request and writing framed replies. Frames
 * carry a 24-byte big-endian header with length, type, version, seq ID, error code and reserved
 * bytes, followed by UTF-8 JSON. The tests check that only a reply with the request's seq ID
 * completes it and that a nonzero error code takes the failure path. They also check that pushes
 * with no handler or no JSON are skipped, and that a frame shorter than its header makes the
 * client reconnect.
 */
package app.net.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static am.imsdk.TestSdk.await;

import am.base.lib.app.env.AppEnv;
import am.base.lib.config.AppConfig;
import am.imsdk.command.CommandFactory;
import am.imsdk.command.CommandType;
import am.imsdk.command.user.GetAppInfo;
import am.imsdk.model.IMAppSettings;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives GetAppInfo through SocketClient against a one-connection server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {
	/**
	 * The request body must carry this back as its appkey field.
	 */
	private static final String APP_KEY = "abcdefghijkl012345678901";
	private final List<String> results = new ArrayList<String>();
	private ServerSocket server;
	private Socket peer;
	private SocketClient client;

	@Before
	public void connect() throws Exception {
		AppEnv.setContext(RuntimeEnvironment.getApplication());
		AppEnv.setAppDirName("messaging.example");
		AppConfig.init();
		IMAppSettings.resetInstance();
		IMAppSettings.getInstance().mAppKey = APP_KEY;
		// Port 0 takes any free port and backlog 1 allows one pending connection; the 10 s timeout
		// stops accept from hanging if the client never dials.
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(10000);
		client = CommandFactory.getInstance();
		// The address is set before reconnect so the client's connection lands on this server, and
		// accept pairs peer with it.
		client.setDefaultIMAddress("127.0.0.1:" + server.getLocalPort());
		client.setTimeoutSeconds(10);
		client.reconnect();
		peer = server.accept();
		await(() -> client.getStatus() == SocketClient.ConnStatus.Connected);
	}

	@After
	public void close() throws IOException {
		client.closeSocket();
		peer.close();
		server.close();
		// Resets the settings singleton so the app key and customer-service UID do not carry into
		// other tests.
		IMAppSettings.resetInstance();
	}

	@Test
	public void replyWithTheSameSeqIdReachesOnRecvSuccessThenRecvEndListener() throws Exception {
		GetAppInfo cmd = new GetAppInfo();
		cmd.recvEndListener = json -> results.add(json.getLong("kefu") + " " + IMAppSettings.getInstance().mCustomerServiceUID);
		client.sendCommand(null); // no command: only wakes the send thread
		cmd.send();
		ByteBuffer header = readRequest(new JSONObject().put("appkey", APP_KEY));
		// Bytes 6 to 7 hold the seq ID as an unsigned short, hence the mask.
		assertEquals(cmd.getSeqId(), header.getShort(6) & 0xffff);

		// seq % 0xffff + 1 always differs from seq: 5 gives 6, 65534 gives 65535, and 65535 wraps
		// to 1.
		reply(cmd.getSeqId() % 0xffff + 1, 0, "{\"kefu\":66}"); // another seq id: dropped
		reply(cmd.getSeqId(), 0, "{\"kefu\":77}");
		await(() -> !results.isEmpty());
		// Both numbers are 77: the JSON the listener got and mCustomerServiceUID, already set when
		// the listener ran; the 66 reply never shows.
		assertEquals("[77 77]", results.toString());
	}

	@Test
	public void replyWithAnErrorCodeReachesCommonFailedListenerAsRecvError() throws Exception {
		GetAppInfo cmd = new GetAppInfo();
		cmd.commonFailedListener = (type, code, json) -> results.add(type + " " + code + " " + json);
		cmd.recvEndListener = json -> fail("success path after an error reply");
		cmd.send();
		readRequest(new JSONObject().put("appkey", APP_KEY));

		reply(cmd.getSeqId(), 5, "{}");
		await(() -> !results.isEmpty());
		assertEquals("[RecvError 5 {}]", results.toString());
		// The error reply left the customer-service UID at its reset value of 0.
		assertEquals(0, IMAppSettings.getInstance().mCustomerServiceUID);
	}

	@Test
	public void pushWithNoHandlerOrNoJsonIsDroppedAndTheNextFrameRead() throws Exception {
		GetAppInfo cmd = new GetAppInfo();
		cmd.recvEndListener = json -> results.add("kefu " + json.getLong("kefu"));
		cmd.send();
		readRequest(new JSONObject().put("appkey", APP_KEY));

		frame(CommandType.IM_CMD_USER_GET_APP_INFO.getValue(), 0, 0, "{}"); // no push handler for this type
		frame(CommandType.IM_PUSH_CMD_IM_SYSTEM_MSG.getValue(), 0, 0, "maintenance"); // not JSON
		// The real reply arrives after both skipped frames; its success shows the reader stayed on
		// frame boundaries.
		reply(cmd.getSeqId(), 0, "{\"kefu\":77}");
		await(() -> !results.isEmpty());
		assertEquals("[kefu 77]", results.toString());
	}

	@Test
	public void frameShorterThanItsHeaderReconnects() throws Exception {
		// Accepts the client's next connection in the background; its completion is the sign that
		// the client reconnected.
		FutureTask<Socket> next = new FutureTask<>(server::accept);
		new Thread(next).start();
		// The declared length 10 is below the 24-byte header; only 6 bytes are set, and the other
		// 18 written are zero.
		peer.getOutputStream().write(ByteBuffer.allocate(24).putShort((short) 10)
				.putShort((short) CommandType.IM_CMD_USER_GET_APP_INFO.getValue()).putShort((short) 1).array());
		await(next::isDone);
		next.get().close();
	}

	/** Reads one request: 24-byte big-endian header (length, type, version 1, seq, error 0, reserved 0), then the JSON. */
	private ByteBuffer readRequest(JSONObject expectedParams) throws Exception {
		DataInputStream in = new DataInputStream(peer.getInputStream());
		byte[] head = new byte[24];
		in.readFully(head);
		ByteBuffer header = ByteBuffer.wrap(head);
		// The length field counts the header, so the body is length minus 24; a 40-byte frame has
		// a 16-byte body.
		byte[] body = new byte[(header.getShort(0) & 0xffff) - 24];
		in.readFully(body);
		assertEquals(CommandType.IM_CMD_USER_GET_APP_INFO.getValue(), header.getShort(2) & 0xffff);
		assertEquals(1, header.getShort(4));
		assertTrue(header.getShort(6) != 0);
		// Bytes 8 to 23 are the 4-byte error code and 12 reserved bytes, all zero in a request.
		for (int i = 8; i < 24; i++) {
			assertEquals(0, head[i]);
		}
		// Both sides are parsed and serialized again, so the comparison does not depend on how the
		// client formatted its body.
		assertEquals(expectedParams.toString(), new JSONObject(new String(body, StandardCharsets.UTF_8)).toString());
		return header;
	}

	private void reply(int seqId, int errorCode, String json) throws IOException {
		frame(CommandType.IM_CMD_USER_GET_APP_INFO.getValue(), seqId, errorCode, json);
	}

	private void frame(int type, int seqId, int errorCode, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		ByteBuffer packet = ByteBuffer.allocate(24 + body.length);
		// Writes length, type, version 1 and seq ID as shorts and the error code as an int, 12
		// bytes in all, then moves to 24, leaving the reserved bytes zero.
		packet.putShort((short) (24 + body.length)).putShort((short) type)
				.putShort((short) 1).putShort((short) seqId).putInt(errorCode).position(24);
		packet.put(body);
		peer.getOutputStream().write(packet.array());
		// The frame goes out in one write and is flushed so the client can read it at once.
		peer.getOutputStream().flush();
	}
}
