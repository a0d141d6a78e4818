package am.imsdk.serverfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import am.imsdk.TestSdk;
import am.imsdk.task.serverfile.FileUploader;
import imsdk.stubs.FileServer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FileUploader and FileDownloader against the stand-in file server (messages-files.md §3); thumbnails: UserMessagingJobsTest. */
@RunWith(RobolectricTestRunner.class)
public class ServerFileTaskTest {
	private FileServer server;

	@Before
	public void setUp() throws Exception {
		server = new FileServer(0, new File("no-emoticons"));
		TestSdk.initAs("me", 1001, server.getPort()); // init sets ServerFileTask.sServerAddress from fs_host/fs_port
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Starts the task and waits for its end: null when done, else the failure. */
	private static String run(ServerFileTask task) throws Exception {
		String[] end = new String[1];
		task.actionDoneEndListener = () -> end[0] = "";
		task.failedListener = error -> end[0] = error;
		task.start();
		TestSdk.await(() -> end[0] != null);
		return end[0].isEmpty() ? null : end[0];
	}

	@Test
	public void uploadedBytesDownloadUnchanged() throws Exception {
		byte[] bytes = new byte[300000];
		new Random(1).nextBytes(bytes);
		FileUploader up = new FileUploader();
		up.bytes = bytes;
		List<Double> progress = new ArrayList<>();
		up.progressListener = progress::add;
		assertNull(run(up));
		assertTrue(progress.stream().anyMatch(p -> p > 0 && p < 100));
		FileDownloader down = new FileDownloader();
		down.fileId = up.fileId;
		assertNull(run(down));
		assertArrayEquals(bytes, down.buffer);

		down = new FileDownloader();
		down.fileId = "f0123456789abcdef0123456789abcdef"; // nothing stored under it: errcode 1
		assertEquals("Illegal FileID", run(down));
	}
}
