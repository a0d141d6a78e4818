/*
 * Checks EventBus delivery under Robolectric, where the test runs on the main looper's thread. A
 * post from another thread waits in the main looper's queue and reaches observers only when that
 * looper runs. A post from the main thread reaches observers at once, in the order they were
 * added. It survives an observer removing itself during delivery and calls an observer added twice
 * under one key only once.
 */
package am.imsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {
	private final EventBus bus = EventBus.getInstance();
	private final List<String> calls = new ArrayList<String>();

	private Observer recorder(final String name) {
		// Each record holds the observer, the data and the running thread's name, so a test checks
		// delivery thread as well as order.
		return (o, data) -> calls.add(name + ":" + data + "@" + Thread.currentThread().getName());
	}

	@Test
	public void postFromAnotherThreadIsDeliveredOnTheMainThread() throws Exception {
		bus.addObserver("EventBusTest.worker", recorder("a"));
		Thread worker = new Thread(() -> bus.post("EventBusTest.worker", 7), "worker");
		worker.start();
		worker.join();
		// The worker has ended, yet nothing ran: the post is queued until the looper is idled.
		assertTrue(calls.isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[a:7@" + Looper.getMainLooper().getThread().getName() + "]", calls.toString());
		bus.removeObservers("EventBusTest.worker");
	}

	@Test
	public void postOnTheUiThreadIsSynchronousInOrderAndToleratesRemovalDuringDelivery() {
		assertSame(Looper.getMainLooper(), Looper.myLooper());
		String key = "EventBusTest.ui";
		final Observer[] self = new Observer[1];
		self[0] = (o, data) -> {
			calls.add("first");
			// Removes itself while the bus is delivering this key; the second observer must still
			// be called.
			bus.removeObserver(self[0]);
		};
		Observer second = recorder("second");
		bus.addObserver(key, self[0]);
		// The same observer under a second key; the later silent post there shows removeObserver
		// dropped it from both keys.
		bus.addObserver("EventBusTest.other", self[0]);
		bus.addObserver(key, second);
		// Added twice, yet the expected record holds one call for it.
		bus.addObserver(key, second);

		bus.post(key, "x");
		String main = Thread.currentThread().getName();
		assertEquals("[first, second:x@" + main + "]", calls.toString());

		bus.post("EventBusTest.other");
		bus.removeObservers(key);
		bus.post(key);
		assertEquals(2, calls.size());
	}
}
