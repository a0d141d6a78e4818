package am.imsdk;

import android.media.MediaRecorder;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The recorder writes no file under Robolectric; with {@code @Config(shadows = AmrRecorder.class)} it writes
 * {@link #AMR} at prepare(), as a device would.
 */
@Implements(MediaRecorder.class)
public class AmrRecorder extends ShadowMediaRecorder {
	/** A short AMR-NB file: the magic and five 12.2 kbps frames. */
	public static final byte[] AMR = amr();

	@Override
	@Implementation
	protected void prepare() {
		super.prepare();
		try {
			Files.write(Paths.get(getOutputPath()), AMR);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A recorder stopped right after its start: like a device's, stop() throws, as it has recorded nothing yet. */
	@Implements(MediaRecorder.class)
	public static class StoppedAtOnce extends AmrRecorder {
		@Override
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed");
		}
	}

	private static byte[] amr() {
		byte[] amr = new byte[6 + 5 * 32];
		System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
		for (int i = 6; i < amr.length; i += 32) {
			amr[i] = 0x3C;
		}
		return amr;
	}
}
