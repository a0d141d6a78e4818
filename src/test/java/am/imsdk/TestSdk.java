package am.imsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.base.lib.app.env.AppEnv;
import am.imsdk.action.LoginAction;
import am.imsdk.command.CommandFactory;
import am.imsdk.command.CommandType;
import am.imsdk.facade.GroupApi;
import am.imsdk.facade.IMMyselfApi;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.kefu.IMCustomerServiceMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.util.Codec;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import imsdk.data.IMMyself;
import imsdk.stubs.StandIn;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared test setup, end to end against in-process stand-ins: {@code StandIn s = TestSdk.start(null);} (fresh
 * stand-ins, a clean SDK, then IMMyselfApi.init reading imsdk.properties that point at them), {@code TestSdk.register("alice", "secret1")} or
 * {@code TestSdk.login(..)} (returns the uid), {@code TestSdk.restart(listener)} (a simulated app restart: the
 * in-memory state is reloaded from the files and init runs again), and {@code TestSdk.stop()} in {@code @After}.
 * The SDK is a singleton, so a second account is a {@link Peer}: a raw-protocol client, {@code TestSdk.peer("bob", "pw")}.
 * {@link Result} records an OnActionListener's outcome; {@link #await} runs the paused main looper until a condition holds;
 * {@link #awaitSendWindow} waits out the SDK's one-send-a-second rule. Voice tests add {@code @Config(shadows = AmrRecorder.class)}.
 * Robolectric keeps static state between tests; start/stop make each test independent (use fresh account ids anyway).
 */
public final class TestSdk {
	public static final String APP_KEY = "abcdefghijklmnopqrstuvwx";
	public static StandIn standIn;
	private static final List<Peer> peers = new ArrayList<>();

	/** Fresh stand-ins on free loopback ports, a clean SDK, then IMMyselfApi.init with the properties pointing at them. */
	public static StandIn start(IMMyself.OnAutoLoginListener listener) throws Exception {
		stop();
		standIn = new StandIn(0, 0, 0, new File("stubs/data"));
		Context app = RuntimeEnvironment.getApplication();
		writeProperties(app, standIn.getImPort(), standIn.getFilePort());
		freshProcess(app);
		assertTrue(IMMyselfApi.init(app, APP_KEY, listener));
		awaitSendWindow();
		return standIn;
	}

	/** A simulated app restart: the connection goes, the state comes back from the files, and init runs again. */
	public static void restart(IMMyself.OnAutoLoginListener listener) {
		quiet();
		Context app = RuntimeEnvironment.getApplication();
		freshProcess(app);
		assertTrue(IMMyselfApi.init(app, APP_KEY, listener));
	}

	/**
	 * Ends the session quietly, closes the peers and stops the stand-ins. Call it in @After. File transfers run as
	 * AsyncTasks: they end first, while the stand-ins still answer, so that none reports into the next test.
	 */
	public static void stop() throws InterruptedException {
		ThreadPoolExecutor transfers = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		await(() -> transfers.getActiveCount() == 0 && transfers.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle(); // their results
		if (AppEnv.getContext() != null) {
			quiet();
		}
		for (Peer p : peers) {
			p.close();
		}
		peers.clear();
		if (standIn != null) {
			standIn.stop();
			standIn = null;
		}
	}

	/** Registers a new account through the SDK (which logs it in) and returns its uid. */
	public static long register(String id, String password) throws InterruptedException {
		setUser(id, password);
		Result r = new Result();
		IMMyselfApi.register(10, r);
		r.assertSuccess();
		return IMPrivateMyself.getInstance().getUID();
	}

	/** Logs an existing account in with its password (login(false, ...)) and returns its uid. */
	public static long login(String id, String password) throws InterruptedException {
		setUser(id, password);
		Result r = new Result();
		IMMyselfApi.login(false, 10, r);
		r.assertSuccess();
		return IMPrivateMyself.getInstance().getUID();
	}

	/** Makes id (a fresh String, as an app would pass it) the current user with this password. */
	public static void setUser(String id, String password) {
		assertTrue(IMMyself.setCustomUserID(new String(id)));
		assertTrue(IMMyself.setPassword(new String(password)));
	}

	/** Logs a second account in to the stand-in over the raw protocol (registering it if new). */
	public static Peer peer(String id, String password) throws Exception {
		return peer(id, password, APP_KEY);
	}

	/** The same, for an app with another key (the stand-in keeps each app's accounts apart). */
	public static Peer peer(String id, String password, String appKey) throws Exception {
		Peer p = new Peer(standIn.getImPort());
		peers.add(p);
		JSONObject r = p.call(CommandType.IM_CMD_USER_PURE, new JSONObject().put("login", 1).put("platform", "a")
				.put("cid", id).put("password", Codec.encodePassword(password)).put("appkey", appKey));
		assertEquals("log-in of " + id, 0, p.lastError);
		p.uid = r.getLong("uid");
		long setupId = p.call(CommandType.IM_CMD_USER_GET_SETUP_ID, new JSONObject()).getLong("setupid");
		p.call(CommandType.IM_CMD_USER_SETUP_LOGIN, new JSONObject().put("setupid", setupId)); // now it gets pushes
		return p;
	}

	/** Runs the paused main looper until the condition holds (at most 10 s). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The SDK takes one text or bitmap a second (one-to-one and group, counted across tests): waits until it takes one. */
	public static void awaitSendWindow() throws InterruptedException {
		await(() -> System.currentTimeMillis()
				- Math.max(IMMyselfApi.getLastSendTextTimeMillis(), GroupApi.getLastSendTime()) >= 1000);
	}

	/** Runs the paused main looper for a while, for checks that something does not happen. */
	public static void idleFor(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A blank width x height bitmap as JPEG bytes, at quality 50 as the SDK sends photos. */
	public static byte[] jpeg(int width, int height) {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, jpeg);
		return jpeg.toByteArray();
	}

	private static void writeProperties(Context app, int imPort, int filePort) throws IOException {
		File dir = new File(app.getFilesDir(), "messaging.example"); // the app dir that init names
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "imsdk.properties"))) {
			w.write("sv_domain=localhost\nsv_host=127.0.0.1\nsv_port=" + imPort + "\nfs_host=127.0.0.1\nfs_port="
					+ filePort + "\n");
		}
	}

	/** No listeners, no login action, status None, socket closed: nothing reacts to what follows. */
	private static void quiet() {
		IMMyselfApi.setListener(null);
		IMMyselfApi.setOnReceiveTextListener(null);
		IMMyself.setOnReceiveBitmapListener(null);
		IMMyselfApi.setOnConnectionChangedListener(null);
		IMMyselfApi.setOnLoginStatusChangedListener(null);
		LoginAction.resetInstance();
		IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
		CommandFactory.getInstance().closeSocket();
	}

	/** The singletons a new process would load from this app's files; init then sees a new context and sets up again. */
	private static void freshProcess(Context app) {
		AppEnv.setContext(new ContextWrapper(app)); // same files dir as app
		AppEnv.setAppDirName("messaging.example");
		IMAppSettings.resetInstance();
		IMUsersMgr.resetInstance();
		ReflectionHelpers.callStaticMethod(IMCustomerServiceMgr.class, "resetInstance");
	}

	/** Records the outcome of an action (progress is ignored). */
	public static final class Result implements IMMyself.OnActionListener, IMMyself.OnActionProgressListener {
		public volatile boolean done, success;
		public volatile String error;

		public void onSuccess() {
			success = done = true;
		}

		public void onFailure(String error) {
			this.error = error;
			done = true;
		}

		public void onProgress(double progress) {
		}

		public void await() throws InterruptedException {
			TestSdk.await(() -> done);
		}

		public void assertSuccess() throws InterruptedException {
			await();
			assertTrue("failed: " + error, success);
		}

		/** Waits for a failure and returns its message. */
		public String failure() throws InterruptedException {
			await();
			assertTrue("succeeded", !success);
			assertNotNull(error);
			return error;
		}
	}

	/**
	 * A second account as a raw-protocol client of the stand-in IM server: {@link #call} sends a command and returns
	 * the reply body (its error code in {@link #lastError}); pushes (seq id 0) are collected in {@link #pushes}.
	 */
	public static final class Peer {
		public long uid;
		public volatile int lastError;
		/** The pushes received so far, as {"type": cmd type, "body": {...}}. */
		public final List<JSONObject> pushes = new ArrayList<>();
		private final Socket socket;
		private final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
		private int seq;

		Peer(int port) throws IOException {
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
			Thread t = new Thread(this::read, "test peer");
			t.setDaemon(true);
			t.start();
		}

		public JSONObject call(CommandType type, JSONObject params) throws Exception {
			int s = ++seq;
			byte[] body = params.toString().getBytes(StandardCharsets.UTF_8);
			OutputStream out = socket.getOutputStream();
			out.write(ByteBuffer.allocate(24 + body.length).putShort((short) (24 + body.length))
					.putShort((short) type.getValue()).putShort((short) 1).putShort((short) s).putInt(0)
					.put(new byte[12]).put(body).array());
			out.flush();
			for (;;) {
				Object[] r = replies.poll(10, TimeUnit.SECONDS);
				assertNotNull("no reply to " + type, r);
				if ((int) r[0] == s) {
					lastError = (int) r[1];
					return (JSONObject) r[2];
				}
			}
		}

		/** Uploads bytes to the stand-in file server as this account, as FileUploader does; returns the file id. */
		public String upload(byte[] bytes) throws Exception {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + standIn.getFilePort()
					+ "/file/upload?fromuid=" + uid + "&vercode=" + Codec.digest(bytes.length + "" + uid)).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(bytes);
			}
			return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("fid");
		}

		/** The bodies of the pushes of this type received so far. */
		public List<JSONObject> pushes(CommandType type) {
			List<JSONObject> list = new ArrayList<>();
			synchronized (pushes) {
				for (JSONObject p : pushes) {
					if (p.optInt("type") == type.getValue()) {
						list.add(p.optJSONObject("body"));
					}
				}
			}
			return list;
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		private void read() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] head = new byte[24];
				for (;;) {
					in.readFully(head);
					ByteBuffer h = ByteBuffer.wrap(head);
					byte[] body = new byte[(h.getShort(0) & 0xFFFF) - 24];
					in.readFully(body);
					String text = new String(body, StandardCharsets.UTF_8);
					JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
					int type = h.getShort(2) & 0xFFFF, s = h.getShort(6) & 0xFFFF;
					if (s == 0) {
						synchronized (pushes) {
							pushes.add(new JSONObject().put("type", type).put("body", json));
						}
					} else {
						replies.add(new Object[] {s, h.getInt(8), json});
					}
				}
			} catch (Exception e) {
				// closed
			}
		}
	}
}
