/*
 * Drives the example app from start to finish. It writes the SDK's properties file so that both
 * the IM server and the file server point at StandIn, registers bob as a peer client, and launches
 * ExampleActivity. It then waits until bob holds the greeting, acknowledges it and replies, and
 * waits again until the local history with bob has both messages. The file and TestSdk.standIn
 * must be in place before the activity is built, because onCreate calls init and login at once.
 */
package am.imsdk.example;

import am.imsdk.TestSdk;
import am.imsdk.command.CommandType;
import am.imsdk.facade.ChatHistoryHelper;
import imsdk.stubs.StandIn;
import java.io.File;
import java.io.FileWriter;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example app under Robolectric against the stand-in servers of stubs/, with "bob" as a second account
 * that answers the example's text. Started only by the README's example command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
	@After
	public void stop() throws InterruptedException {
		// Runs after each run so the SDK and StandIn are shut down before the next one.
		TestSdk.stop();
	}

	@Test
	public void run() throws Exception {
		StandIn standIn = new StandIn(0, 0, 0, new File("stubs/data"));
		TestSdk.standIn = standIn;
		File appDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "messaging.example");
		appDir.mkdirs();
		try (FileWriter w = new FileWriter(new File(appDir, "imsdk.properties"))) {
			w.write("sv_domain=localhost\nsv_host=127.0.0.1\nsv_port=" + standIn.getImPort() + "\nfs_host=127.0.0.1\nfs_port="
					+ standIn.getFilePort() + "\n");
		}
		TestSdk.Peer bob = TestSdk.peer(ExampleActivity.PEER, "bob-secret", ExampleActivity.APP_KEY);

		Robolectric.buildActivity(ExampleActivity.class).setup();

		// Blocks until bob has been pushed at least one user message, which is the example's
		// greeting.
		TestSdk.await(() -> !bob.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).isEmpty());
		JSONObject msg = bob.pushes(CommandType.IM_PUSH_CMD_IM_USER_MSG).get(0);
		System.out.println("example: " + ExampleActivity.PEER + " received: " + msg.getString("msgcontent"));
		// Acknowledges the greeting by its msgid and sender uid.
		bob.call(CommandType.IM_CMD_IM_USER_MSG_RECEIVED,
				new JSONObject().put("msgid", msg.getLong("msgid")).put("uid", msg.getLong("fromuid")));
		// Replies to the sender's uid, with msgtype 0.
		bob.call(CommandType.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("msgtype", 0)
				.put("touid", msg.getLong("fromuid")).put("msgcontent", "Hi " + ExampleActivity.USER + ", got it."));
		// Two messages are expected: the greeting sent by the example plus bob's reply.
		TestSdk.await(() -> ChatHistoryHelper.getChatMessageCount(ExampleActivity.PEER) == 2);
	}
}
