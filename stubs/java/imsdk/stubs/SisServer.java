// Stand-in for the SDK's address service (SIS, UDP), not the real server.
package imsdk.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the address service (SIS, UDP) probed by app.net.socket.UdpProbeTask: a 128-byte datagram that starts
 * with 0x00 0x80 "UA" is answered with one datagram {"ips":["127.0.0.1:<IM port>"]}. Anything else is ignored.
 */
public final class SisServer {
	private final DatagramSocket socket;

	/** port 0 takes any free port; imPort is the IM server's port to hand out. */
	public SisServer(int port, int imPort) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		byte[] answer = ("{\"ips\":[\"127.0.0.1:" + imPort + "\"]}").getBytes(StandardCharsets.UTF_8);
		Thread t = new Thread(() -> {
			byte[] buf = new byte[2048];
			try {
				while (true) {
					DatagramPacket probe = new DatagramPacket(buf, buf.length);
					socket.receive(probe);
					if (probe.getLength() >= 4 && buf[0] == 0 && buf[1] == (byte) 0x80 && buf[2] == 'U' && buf[3] == 'A') {
						socket.send(new DatagramPacket(answer, answer.length, probe.getSocketAddress()));
					}
				}
			} catch (IOException e) {
				// closed by stop()
			}
		}, "stand-in sis");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void stop() {
		socket.close();
	}
}
