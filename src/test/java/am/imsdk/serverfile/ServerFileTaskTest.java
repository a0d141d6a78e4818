package am.imsdk.serverfile;

import static org.junit.Assert.assertEquals;

import am.imsdk.TestSdk;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FileDownloader against the stand-in file server, where the file is not there; the job tests cover the transfers. */
@RunWith(RobolectricTestRunner.class)
public class ServerFileTaskTest {
	@After
	public void tearDown() throws InterruptedException {
		TestSdk.stop();
	}

	@Test
	public void downloadOfAnUnknownFileFails() throws Exception {
		TestSdk.start(null);
		TestSdk.register("mia", "secret1");
		FileDownloader down = new FileDownloader();
		down.fileId = "f0123456789abcdef0123456789abcdef"; // nothing stored under it: errcode 1
		String[] end = new String[1];
		down.actionDoneEndListener = () -> end[0] = "done";
		down.failedListener = error -> end[0] = error;
		down.start();
		TestSdk.await(() -> end[0] != null);
		assertEquals("Illegal FileID", end[0]);
	}
}
