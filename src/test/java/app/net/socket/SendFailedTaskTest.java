/*
 * Checks that running a SendFailedTask on the logged-in SocketClient drops the connection and
 * connects again. An observer on SOCKET_UPDATED records the client's status at each update, so the
 * test can show it passed through None. The wait needs all three signs of a full recovery: a new
 * send thread, a renewed login and the Connected status.
 */
package app.net.socket;

import static org.junit.Assert.assertTrue;

import am.imsdk.TestSdk;
import am.imsdk.command.CommandFactory;
import am.imsdk.command.user.SetupLoginRequest;
import am.imsdk.facade.IMMyselfApi;
import am.imsdk.util.EventBus;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendFailedTaskTest {
	@After
	public void tearDown() throws InterruptedException {
		TestSdk.stop();
	}

	/** A failed write (posted by the send thread, run on the UI thread) drops the connection and connects again. */
	@Test
	public void failedSendReconnects() throws Exception {
		TestSdk.start(null);
		TestSdk.register("mona", "secret13");
		SocketClient client = CommandFactory.getInstance();
		// Kept so the wait can tell that a new send thread replaced this one.
		SendThread failed = client.mSendThread;
		List<SocketClient.ConnStatus> seen = new ArrayList<>();
		Observer o = (observable, data) -> seen.add(client.getStatus());
		EventBus.getInstance().addObserver("SOCKET_UPDATED", o);
		new SendFailedTask(client, new SetupLoginRequest()).run();
		TestSdk.await(() -> client.mSendThread != failed && IMMyselfApi.isLogined()
				&& client.getStatus() == SocketClient.ConnStatus.Connected);
		EventBus.getInstance().removeObserver(o);
		// The recorded statuses are the assertion message, so a failure shows the sequence
		// actually seen.
		assertTrue(seen.toString(), seen.contains(SocketClient.ConnStatus.None));
	}
}
