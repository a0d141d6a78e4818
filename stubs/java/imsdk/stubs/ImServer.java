// Stand-in for the SDK's IM server (TCP), not the real server.
package imsdk.stubs;

import am.imsdk.command.CommandType;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the IM server (TCP) that app.net.socket.SocketClient talks to. Packets: a 24-byte header (length,
 * cmd type, version, seq id, error code, 12 reserved bytes; big-endian) and a UTF-8 JSON body, at most 2048 bytes.
 * A reply echoes the request's cmd type and seq id; pushes have seq id 0. Keeps accounts, teams, relations,
 * positions and undelivered messages in memory. A connection gets pushes once it has sent SETUP_LOGIN (which the
 * SDK sends after every log-in); then it also gets every message it has not yet acknowledged.
 */
public final class ImServer {
	static final int BAD_PARAMS = 1, NOT_LOGGED_IN = 2, UNKNOWN_COMMAND = 3, TOO_LARGE = 4, LIMIT = 5,
			NOT_FOUND = 6, NOT_ALLOWED = 7, EXISTS = 8, LOGIN_CONFLICT = 14, WRONG_PASSWORD = 100;
	/** The "sid" of a log-in reply, which the client uses as its command timeout in seconds. */
	static final int SID = 20;
	static final int PAGE = 28, MAX_PACKET = 2048;

	static final class User {
		long uid, setupId;
		String app, cid, password = "", baseinfo = "", exinfo;
		JSONObject service; // the account's data when it is a customer-service account
		boolean located;
		double x, y;
		final Set<Long> friends = new LinkedHashSet<>(), blacklist = new LinkedHashSet<>();
		final Map<String, byte[]> pending = new LinkedHashMap<>(); // pushes kept until acknowledged
		Conn conn;
	}

	static final class Team {
		long id, founder, maxcount = 500;
		int type;
		String name, exinfo = "";
		final Set<Long> members = new LinkedHashSet<>(), left = new LinkedHashSet<>();
	}

	private final ServerSocket server;
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<String, User> byCid = new HashMap<>(); // app + " " + cid; customer service under app ""
	private final Map<Long, Team> teams = new LinkedHashMap<>();
	private final List<User> service = new ArrayList<>();
	private long kefu, csver, nextUser = 1, nextMsg = 1, nextSetup = 1;
	/** Team IDs are never reused in one process, as a real server's never are (the SDK caches teams process-wide). */
	private static final AtomicLong nextTeam = new AtomicLong(0x100);

	/** port 0 takes any free port; serviceData is {csver, kefu: cid, accounts: [{cid, nickname, email, tel, fid, v, enable}]} or null. */
	public ImServer(int port, JSONObject serviceData) throws IOException, JSONException {
		if (serviceData != null) {
			csver = serviceData.optLong("csver", 1);
			JSONArray accounts = serviceData.getJSONArray("accounts");
			for (int i = 0; i < accounts.length(); i++) {
				User u = newUser("", accounts.getJSONObject(i).getString("cid"), 6);
				u.service = accounts.getJSONObject(i);
				service.add(u);
				if (u.cid.equals(serviceData.optString("kefu"))) {
					kefu = u.uid;
				}
			}
		}
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true) {
					Conn c = new Conn(server.accept());
					conns.add(c);
					daemon(c);
				}
			} catch (IOException e) {
				// closed by stop()
			}
		});
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Conn c : conns) {
			c.close();
		}
	}

	/** Admin call: pushes a system message to a user (kept until acknowledged); returns its systemmsgid. */
	public synchronized long pushSystemMessage(long uid, String text) throws JSONException {
		User u = users.get(uid);
		long id = nextMsg++;
		byte[] push = packet(CommandType.IM_PUSH_CMD_IM_SYSTEM_MSG.getValue(), 0, 0, new JSONObject().put("touid", uid)
				.put("systemmsgid", id).put("sendtime", now()).put("msgcontent", text));
		if (u == null || push == null) {
			throw new IllegalArgumentException("no user " + uid + " or text too long");
		}
		deliver(u, "s" + id, push);
		return id;
	}

	/** The uid of a custom user id in any app, 0 if none. */
	public synchronized long uidOf(String cid) {
		for (User u : users.values()) {
			if (u.cid.equals(cid)) {
				return u.uid;
			}
		}
		return 0;
	}

	/** How many pushes the user has not acknowledged yet. */
	public synchronized int pendingCount(long uid) {
		User u = users.get(uid);
		return u == null ? 0 : u.pending.size();
	}

	/** Admin call: closes the user's connection from the server side, as a network drop would. */
	public synchronized void dropConnection(long uid) {
		User u = users.get(uid);
		if (u != null && u.conn != null) {
			u.conn.close();
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "stand-in im");
		t.setDaemon(true);
		t.start();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** The packet, or null when it would be over 2048 bytes. */
	static byte[] packet(int type, int seq, int error, JSONObject body) {
		byte[] json = body.toString().getBytes(StandardCharsets.UTF_8);
		if (24 + json.length > MAX_PACKET) {
			return null;
		}
		return ByteBuffer.allocate(24 + json.length).putShort((short) (24 + json.length)).putShort((short) type)
				.putShort((short) 1).putShort((short) seq).putInt(error).put(new byte[12]).put(json).array();
	}

	private User newUser(String app, String cid, int lowNibble) {
		User u = new User();
		u.uid = nextUser++ << 4 | lowNibble;
		u.app = app;
		u.cid = cid.length() > 0 ? cid : "u" + u.uid;
		users.put(u.uid, u);
		byCid.put(app + " " + u.cid, u);
		return u;
	}

	private User find(String app, String cid) {
		User u = byCid.get(app + " " + cid);
		return u != null ? u : byCid.get(" " + cid);
	}

	private void deliver(User to, String key, byte[] push) {
		to.pending.put(key, push);
		if (to.conn != null && to.conn.ready) {
			to.conn.send(push);
		}
	}

	private synchronized void closed(Conn c) {
		conns.remove(c);
		if (c.user != null && c.user.conn == c) {
			c.user.conn = null;
		}
	}

	private synchronized void handle(Conn c, int type, int seq, String text) {
		JSONObject reply = new JSONObject();
		CommandType t = CommandType.fromValue(type);
		int error;
		try {
			error = t == null ? UNKNOWN_COMMAND
					: answer(c, t, text.trim().length() == 0 ? new JSONObject() : new JSONObject(text), reply);
		} catch (JSONException e) {
			error = BAD_PARAMS;
		}
		byte[] p = packet(type, seq, error, reply);
		c.send(p != null ? p : packet(type, seq, TOO_LARGE, new JSONObject()));
		if (t == CommandType.IM_CMD_USER_SETUP_LOGIN && error == 0) {
			for (byte[] push : c.user.pending.values()) {
				c.send(push);
			}
		}
	}

	private int logIn(Conn c, User u, JSONObject reply) throws JSONException {
		if (u.conn != null && u.conn != c) {
			Conn older = u.conn;
			older.user = null;
			older.ready = false;
			older.send(packet(CommandType.IM_PUSH_CMD_USER_LOGIN_CONFLICT.getValue(), 0, 0, new JSONObject()));
		}
		if (c.user != null && c.user != u) {
			c.user.conn = null;
		}
		c.user = u;
		c.ready = false;
		u.conn = c;
		reply.put("uid", u.uid).put("sid", SID).put("cid", u.cid);
		return 0;
	}

	private int answer(Conn c, CommandType t, JSONObject p, JSONObject r) throws JSONException {
		User me = c.user;
		switch (t) {
		case IM_CMD_USER_REGISTER: {
			String cid = p.optString("cid");
			if (cid.length() > 0 && find(p.getString("appkey"), cid) != null) {
				return EXISTS;
			}
			User u = newUser(p.getString("appkey"), cid, 1);
			u.password = p.optString("password");
			return logIn(c, u, r);
		}
		case IM_CMD_USER_PURE: { // login 0 registers; login 1 logs in, registering an unknown id
			String app = p.getString("appkey"), cid = p.getString("cid"), password = p.getString("password");
			User u = find(app, cid);
			if (u == null) {
				u = newUser(app, cid, 1);
				u.password = password;
			} else if (p.getInt("login") == 0) {
				return EXISTS;
			} else if (!u.password.equals(password)) {
				return WRONG_PASSWORD;
			}
			return logIn(c, u, r);
		}
		case IM_CMD_USER_LOGIN: {
			User u = users.get(p.getLong("uid"));
			if (u == null || !u.cid.equals(p.getString("cid")) || !u.app.equals(p.getString("appkey"))) {
				return NOT_FOUND;
			}
			if (!u.password.equals(p.getString("password"))) {
				return WRONG_PASSWORD;
			}
			// an auto log-in from a setup other than the user's latest one: the user has logged in elsewhere since
			if (p.optInt("auto") == 1 && u.setupId != 0 && u.setupId != p.getLong("setupid")) {
				return LOGIN_CONFLICT;
			}
			return logIn(c, u, r);
		}
		case IM_CMD_USER_HELLO:
			return 0;
		default:
			if (me == null) {
				return NOT_LOGGED_IN;
			}
		}
		switch (t) {
		case IM_CMD_USER_GET_SETUP_ID:
			r.put("setupid", nextSetup++);
			return 0;
		case IM_CMD_USER_SETUP_LOGIN:
			me.setupId = p.getLong("setupid");
			c.ready = me.setupId != 0;
			return c.ready ? 0 : BAD_PARAMS;
		case IM_CMD_USER_MODIFY_PASSWORD:
			if (!me.password.equals(p.getString("oldpsw"))) {
				return WRONG_PASSWORD;
			}
			me.password = p.getString("newpsw");
			return 0;
		case IM_CMD_USER_GET_UID: {
			JSONArray cids = p.getJSONArray("cidlist"), uids = new JSONArray();
			for (int i = 0; i < cids.length(); i++) {
				User u = find(p.getString("appkey"), cids.getString(i));
				uids.put(u == null ? 0 : u.uid);
			}
			r.put("uidlist", uids);
			return 0;
		}
		case IM_CMD_USER_GET_INFO: {
			JSONArray uids = p.getJSONArray("uidlist"), props = p.getJSONArray("propertylist"), list = new JSONArray();
			for (int i = 0; i < uids.length(); i++) {
				User u = users.get(uids.getLong(i));
				JSONObject e = new JSONObject().put("uid", uids.getLong(i));
				for (int j = 0; u != null && j < props.length(); j++) {
					String key = props.getString(j);
					e.putOpt(key, key.equals("cid") ? u.cid : key.equals("baseinfo") ? u.baseinfo
							: key.equals("exinfo") ? u.exinfo : null);
				}
				list.put(e);
			}
			r.put("infolist", list);
			return 0;
		}
		case IM_CMD_USER_SET_INFO:
			me.baseinfo = p.optString("baseinfo", me.baseinfo);
			me.exinfo = p.has("exinfo") ? p.getString("exinfo") : me.exinfo;
			return 0;
		case IM_CMD_USER_GET_APP_INFO:
			r.put("csver", csver);
			if (kefu != 0) {
				r.put("kefu", kefu);
			}
			return 0;
		case IM_CMD_USER_GET_CUSTOMER_SERVICE_LIST: {
			JSONArray list = new JSONArray();
			for (User u : service) {
				list.put(new JSONObject().put("csid", u.uid).put("v", u.service.optLong("v", 1)));
			}
			r.put("csidverlist", list);
			return 0;
		}
		case IM_CMD_USER_GET_CUSTOMER_SERVICE_INFO: {
			JSONArray uids = p.getJSONArray("uidlist"), list = new JSONArray();
			for (int i = 0; i < uids.length(); i++) {
				User u = users.get(uids.getLong(i));
				if (u != null && u.service != null) {
					list.put(new JSONObject(u.service.toString()).put("uid", u.uid));
				}
			}
			r.put("cslist", list);
			return 0;
		}
		case IM_CMD_TEAM_CREATE: {
			Team team = new Team();
			team.id = nextTeam.getAndIncrement();
			team.type = p.getInt("teamtype");
			team.name = p.getString("teamname");
			team.founder = me.uid;
			team.members.add(me.uid);
			teams.put(team.id, team);
			r.put("teamid", team.id).put("maxcount", team.maxcount);
			return 0;
		}
		case IM_CMD_TEAM_GET_ALL: {
			JSONArray ids = new JSONArray();
			for (Team team : teams.values()) {
				if (team.members.contains(me.uid)) {
					ids.put(team.id);
				}
			}
			r.put("teamidlist", ids);
			return 0;
		}
		case IM_CMD_TEAM_GET_INFO: {
			JSONArray ids = p.getJSONArray("teamidlist"), list = new JSONArray();
			for (int i = 0; i < ids.length(); i++) {
				Team team = teams.get(ids.getLong(i));
				if (team != null) {
					list.put(new JSONObject().put("teamid", team.id).put("teamtype", team.type).put("teamname", team.name)
							.put("uid", team.founder).put("coreinfo", "").put("exinfo", team.exinfo)
							.put("maxcount", team.maxcount));
				}
			}
			r.put("teaminfolist", list);
			return 0;
		}
		case IM_CMD_IM_SEND_USER_MSG: {
			User to = users.get(p.getLong("touid"));
			if (to == null) {
				return NOT_FOUND;
			}
			long id = nextMsg++, time = now();
			byte[] push = packet(CommandType.IM_PUSH_CMD_IM_USER_MSG.getValue(), 0, 0, new JSONObject()
					.put("fromuid", me.uid).put("touid", to.uid).put("msgid", id).put("sendtime", time)
					.put("msgcontent", p.getString("msgcontent")).put("msgtype", p.getInt("msgtype")));
			if (push == null) {
				return TOO_LARGE;
			}
			deliver(to, "u" + me.uid + "_" + id, push);
			r.put("msgid", id).put("sendtime", time);
			return 0;
		}
		case IM_CMD_IM_USER_MSG_RECEIVED:
			me.pending.remove("u" + p.getLong("uid") + "_" + p.getLong("msgid"));
			return 0;
		case IM_CMD_IM_TEAM_MSG_RECEIVED:
			me.pending.remove("t" + p.getLong("teamid") + "_" + p.getLong("msgid"));
			return 0;
		case IM_CMD_IM_SYSTEM_MSG_RECEIVED:
			me.pending.remove("s" + p.getLong("systemmsgid"));
			return 0;
		case IM_CMD_TEAM_ADD_MEMBER_2_WB:
		case IM_CMD_TEAM_DEL_MEMBER_FROM_WB:
		case IM_CMD_TEAM_GET_MEMBER_FROM_WB: {
			int type = p.getInt("type");
			if (type != 1 && type != 2) {
				return BAD_PARAMS;
			}
			Set<Long> list = type == 1 ? me.friends : me.blacklist;
			if (t == CommandType.IM_CMD_TEAM_GET_MEMBER_FROM_WB) {
				r.put("uidlist", new JSONArray(list));
				return 0;
			}
			long uid = p.getLong("uid");
			if (t == CommandType.IM_CMD_TEAM_DEL_MEMBER_FROM_WB) {
				list.remove(uid);
				return 0;
			}
			if (uid == me.uid || !users.containsKey(uid)) {
				return BAD_PARAMS;
			}
			list.add(uid);
			(type == 1 ? me.blacklist : me.friends).remove(uid); // the two lists exclude each other
			return 0;
		}
		case IM_CMD_AROUND_GET_AROUND_USER_LOCATION: {
			me.x = p.getDouble("xpos");
			me.y = p.getDouble("ypos");
			me.located = true;
			List<User> near = new ArrayList<>();
			for (User u : users.values()) {
				if (u.located && u.app.equals(me.app)) {
					near.add(u);
				}
			}
			double cos = Math.cos(Math.toRadians(me.y));
			near.sort(Comparator.comparingDouble(u -> Math.pow((u.x - me.x) * cos, 2) + Math.pow(u.y - me.y, 2)));
			JSONArray list = new JSONArray();
			for (int i = p.optInt("page") * PAGE; i >= 0 && i < near.size() && list.length() < PAGE; i++) {
				list.put(new JSONObject().put("uid", near.get(i).uid).put("xpos", near.get(i).x).put("ypos", near.get(i).y));
			}
			r.put("userlocations", list);
			return 0;
		}
		case IM_CMD_TEAM_DELETE:
		case IM_CMD_TEAM_SET_INFO:
		case IM_CMD_TEAM_GET_MEMBERS:
		case IM_CMD_TEAM_ADD_MEMBER:
		case IM_CMD_TEAM_REMOVE_MEMBER:
		case IM_CMD_IM_SEND_TEAM_MSG: {
			Team team = teams.get(p.getLong(t == CommandType.IM_CMD_IM_SEND_TEAM_MSG ? "toteamid" : "teamid"));
			return team == null ? NOT_FOUND : team(me, team, t, p, r);
		}
		default:
			return UNKNOWN_COMMAND;
		}
	}

	/** The commands on one existing team. */
	private int team(User me, Team team, CommandType t, JSONObject p, JSONObject r) throws JSONException {
		boolean member = team.members.contains(me.uid);
		switch (t) {
		case IM_CMD_TEAM_DELETE:
			if (team.founder != me.uid) {
				return NOT_ALLOWED;
			}
			teams.remove(team.id);
			return 0;
		case IM_CMD_TEAM_SET_INFO:
			if (!member) {
				return NOT_ALLOWED;
			}
			team.name = p.optString("teamname", team.name);
			team.exinfo = p.optString("exinfo", team.exinfo);
			return 0;
		case IM_CMD_TEAM_GET_MEMBERS:
			r.put("members", new JSONArray(team.members));
			return 0;
		case IM_CMD_TEAM_ADD_MEMBER: {
			long uid = p.getLong("uid");
			if (!member) {
				return NOT_ALLOWED;
			}
			if (!users.containsKey(uid)) {
				return NOT_FOUND;
			}
			if (!team.members.contains(uid) && team.members.size() >= team.maxcount) {
				return LIMIT;
			}
			team.members.add(uid);
			team.left.remove(uid);
			return 0;
		}
		case IM_CMD_TEAM_REMOVE_MEMBER: {
			long uid = p.getLong("uid");
			if (uid != me.uid && team.founder != me.uid) {
				return NOT_ALLOWED;
			}
			if (team.members.remove(uid)) {
				team.left.add(uid); // may still send the one notice that follows its leaving
			}
			return 0;
		}
		case IM_CMD_IM_SEND_TEAM_MSG: {
			if (!member && !team.left.remove(me.uid)) {
				return NOT_ALLOWED;
			}
			long id = nextMsg++, time = now();
			byte[] push = packet(CommandType.IM_PUSH_CMD_IM_TEAM_MSG.getValue(), 0, 0, new JSONObject()
					.put("fromuid", me.uid).put("toteamid", team.id).put("msgid", id).put("sendtime", time)
					.put("msgcontent", p.getString("msgcontent")).put("msgtype", p.getInt("msgtype")));
			if (push == null) {
				return TOO_LARGE;
			}
			for (long uid : team.members) {
				if (uid != me.uid) {
					deliver(users.get(uid), "t" + team.id + "_" + id, push);
				}
			}
			r.put("msgid", id).put("sendtime", time);
			return 0;
		}
		default:
			return UNKNOWN_COMMAND;
		}
	}

	final class Conn implements Runnable {
		private final Socket socket;
		User user;
		boolean ready;

		Conn(Socket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				byte[] head = new byte[24];
				while (true) {
					in.readFully(head);
					ByteBuffer h = ByteBuffer.wrap(head);
					int length = h.getShort(0) & 0xFFFF, type = h.getShort(2) & 0xFFFF, seq = h.getShort(6) & 0xFFFF;
					if (length < 24 || length > MAX_PACKET) {
						break;
					}
					byte[] body = new byte[length - 24];
					in.readFully(body);
					handle(this, type, seq, new String(body, StandardCharsets.UTF_8));
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				close();
				closed(this);
			}
		}

		synchronized void send(byte[] packet) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write(packet);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
