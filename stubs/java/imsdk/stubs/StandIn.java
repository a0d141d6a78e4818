// Starts the stand-ins for the SDK's IM, file and address servers, not the real servers.
package imsdk.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the three stand-ins for the SDK's servers on loopback, in-process: the IM server (TCP, ImServer), the file
 * server (HTTP, FileServer) and the address service (UDP, SisServer). Data files come from a directory such as
 * stubs/data: customer-service.json (customer-service accounts) and emoticons/ (the emoticon bundle's files).
 */
public final class StandIn {
	public final ImServer im;
	public final FileServer files;
	private final SisServer sis;

	/** A port of 0 takes any free port. */
	public StandIn(int imPort, int filePort, int sisPort, File dataDir) throws IOException, JSONException {
		File service = new File(dataDir, "customer-service.json");
		im = new ImServer(imPort, service.isFile()
				? new JSONObject(new String(Files.readAllBytes(service.toPath()), StandardCharsets.UTF_8)) : null);
		files = new FileServer(filePort, new File(dataDir, "emoticons"));
		sis = new SisServer(sisPort, im.getPort());
	}

	public int getImPort() {
		return im.getPort();
	}

	public int getFilePort() {
		return files.getPort();
	}

	public int getSisPort() {
		return sis.getPort();
	}

	public void stop() {
		sis.stop();
		files.stop();
		im.stop();
	}

	/**
	 * Usage: StandIn [imPort filePort sisPort [dataDir]] (defaults 0 0 0 stubs/data). Then each line
	 * "sys <customUserID> <text>" on standard input pushes a system message to that user.
	 */
	public static void main(String[] args) throws Exception {
		int[] ports = new int[3];
		for (int i = 0; i < 3 && i < args.length; i++) {
			ports[i] = Integer.parseInt(args[i]);
		}
		StandIn s = new StandIn(ports[0], ports[1], ports[2], new File(args.length > 3 ? args[3] : "stubs/data"));
		System.out.println("im " + s.getImPort() + " file " + s.getFilePort() + " sis " + s.getSisPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			String[] w = line.trim().split(" ", 3);
			try {
				if (w.length == 3 && w[0].equals("sys")) {
					System.out.println("systemmsgid " + s.im.pushSystemMessage(s.im.uidOf(w[1]), w[2]));
				}
			} catch (IllegalArgumentException e) {
				System.out.println(e.getMessage());
			}
		}
		Thread.currentThread().join(); // serve until killed
	}
}
