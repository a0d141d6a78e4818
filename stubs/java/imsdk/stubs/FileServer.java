// Stand-in for the SDK's file server (HTTP), not the real server.
package imsdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the file server (HTTP) of am.imsdk.serverfile.FileDownloader, ImageDownloader and the uploader:
 * POST /file/upload?fromuid=&vercode= with the raw bytes gives {"errcode":0,"fid":...}; POST /file/download or
 * /file/image with the form fid, fromuid, vercode gives {"errcode":0,"url":...}; GET /file/get/<fid> gives the bytes.
 * vercode is the lowercase MD5 hex of length+uid (upload) or fid+uid (download). Also serves the emoticon bundle
 * (a 1402-byte JSON header of names and sizes, then the files) under its fixed fid. Files are kept in memory.
 */
public final class FileServer {
	private static final String EMOTICON_FID = "c00491677735021792154de316703732c531514bce841cfe25872";
	static final int HEADER = 1402;

	private final HttpServer http;
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	/** port 0 takes any free port; emoticonDir holds face.xml and the images of the bundle (skipped when absent). */
	public FileServer(int port, File emoticonDir) throws IOException {
		if (new File(emoticonDir, "face.xml").isFile()) {
			files.put(EMOTICON_FID, bundle(emoticonDir));
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/file/upload", this::upload);
		http.createContext("/file/download", this::locate);
		http.createContext("/file/image", this::locate);
		http.createContext("/file/get/", this::get);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The bundle: face.xml first, then the other files by name, after a header padded with spaces. */
	static byte[] bundle(File dir) throws IOException {
		String[] names = dir.list();
		Arrays.sort(names, (a, b) -> a.equals("face.xml") ? -1 : b.equals("face.xml") ? 1 : a.compareTo(b));
		StringBuilder header = new StringBuilder("[");
		ByteArrayOutputStream bodies = new ByteArrayOutputStream();
		for (String name : names) {
			byte[] bytes = Files.readAllBytes(new File(dir, name).toPath());
			header.append(header.length() > 1 ? "," : "").append("{\"").append(name).append("\":").append(bytes.length)
					.append('}');
			bodies.write(bytes);
		}
		header.append(']');
		if (header.length() > HEADER) {
			throw new IOException("emoticon header over " + HEADER + " bytes");
		}
		while (header.length() < HEADER) {
			header.append(' ');
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header.toString().getBytes(StandardCharsets.US_ASCII));
		bodies.writeTo(out);
		return out.toByteArray();
	}

	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> map = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	/** A known non-zero uid with its check code, or null. */
	private static String uid(Map<String, String> f, String checked) {
		String uid = f.getOrDefault("fromuid", "0");
		return !uid.matches("[1-9][0-9]*") || !md5(checked + uid).equals(f.get("vercode")) ? null : uid;
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length); // -1 sends Content-Length: 0
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void json(HttpExchange ex, String json) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		reply(ex, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	private void upload(HttpExchange ex) throws IOException {
		byte[] bytes = ex.getRequestBody().readAllBytes();
		if (!ex.getRequestMethod().equals("POST") || uid(form(ex.getRequestURI().getRawQuery()), "" + bytes.length) == null) {
			json(ex, "{\"errcode\":2}");
			return;
		}
		String fid = "f" + UUID.randomUUID().toString().replace("-", "");
		files.put(fid, bytes);
		json(ex, "{\"errcode\":0,\"fid\":\"" + fid + "\"}");
	}

	private void locate(HttpExchange ex) throws IOException {
		Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String fid = f.getOrDefault("fid", "");
		if (!ex.getRequestMethod().equals("POST") || uid(f, fid) == null) {
			json(ex, "{\"errcode\":2}");
		} else if (!files.containsKey(fid)) {
			json(ex, "{\"errcode\":1}");
		} else {
			json(ex, "{\"errcode\":0,\"url\":\"http://127.0.0.1:" + getPort() + "/file/get/" + fid + "\"}");
		}
	}

	private void get(HttpExchange ex) throws IOException {
		byte[] bytes = files.get(ex.getRequestURI().getPath().substring("/file/get/".length()));
		if (bytes == null) {
			reply(ex, 404, new byte[0]);
		} else {
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			reply(ex, 200, bytes);
		}
	}
}
