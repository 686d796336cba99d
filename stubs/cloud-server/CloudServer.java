/*
 * Stand-in for the cloud cabinet server (sign-in service and storage) that com.zenvitec.cs.dc.CsCloudService,
 * com.zenvitec.sd.cs.SdCloudService and com.zenvitec.dm.impl.sync.FMWebDAVRequest call. It listens on
 * 127.0.0.1 only and keeps users, sessions, shared drives, invitations and note files in memory.
 *
 *   POST mmjeditor2/2.0/<call>   form fields, JSON reply {"errorCode":N,"message":..,"isUnderMaintenance":..,"maintMessage":..,...}
 *        getMaintenanceInfo, login, logout, getUserInfo, getDriveList, createDrive, deleteDrive,
 *        unreferenceDrive, renameDrive, replyToDrive
 *   POST sd/1.0/<call>           getDriveProperties (driveId)
 *   GET  dav/<space>/            list of the space's notes; space "my" is the user's own cabinet, else a drive id
 *   GET|PUT|DELETE dav/<space>/<docId>   a note file (PUT carries ?tags=/a/b/)
 * The session id travels as the form field "sessionId" or the header "X-Session".
 * It holds no user: a test adds one (addUser) and, for drives, makes them (addDrive, invite).
 *
 * Run:   java stubs/cloud-server/CloudServer.java <port> [userId:email:password ...]
 * Point the app at it with -Dnoteanytime.cloudServer=http://127.0.0.1:<port>/
 * Tests start it in-process: CloudServer.start(0), addUser(...), stop().
 */
package com.zenvitec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CloudServer {
	public static final int STATUS_OUT_OF_SPACE = 2;
	public static final long DRIVE_QUOTA = 1024L * 1024 * 1024;

	static class User {
		String userId, email, password, nickname;
		int userType = 4;
	}

	static class Drive {
		String id, name, owner;
		int status;
		boolean deleted;
		final Set<String> admins = new LinkedHashSet<>();
		final Set<String> members = new LinkedHashSet<>();
		final Map<String, String> invited = new LinkedHashMap<>();	// userId -> inviter
	}

	static class Note {
		byte[] data;
		String tags;
		int revision;
		long modified;
	}

	/** An answer with an error code. */
	static class Failure extends Exception {
		final int code;
		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final HttpServer _server;
	private final Map<String, User> _users = new LinkedHashMap<>();
	private final Map<String, String> _sessions = new HashMap<>();
	private final Map<String, Drive> _drives = new LinkedHashMap<>();
	private final Map<String, Map<String, Note>> _spaces = new HashMap<>();
	private boolean _maintenance;
	private String _maintMessage = "";
	private int _serial;
	private int _revision;
	private final List<String> _calls = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		CloudServer server = start(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] u = args[i].split(":", 3);
			server.addUser(u[0], u[1], u[2]);
		}
		System.out.println("CloudServer on " + server.getBaseURL());
	}

	/** Starts on 127.0.0.1 (port 0 picks a free port). */
	public static CloudServer start(int port) throws IOException {
		return new CloudServer(port);
	}

	private CloudServer(int port) throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		_server.createContext("/", this::handle);
		_server.start();
	}

	public String getBaseURL() {
		return "http://127.0.0.1:" + _server.getAddress().getPort() + "/";
	}

	public void stop() {
		_server.stop(0);
	}

	public synchronized void addUser(String userId, String email, String password) {
		User u = new User();
		u.userId = userId;
		u.email = email;
		u.password = password;
		u.nickname = email.split("@")[0];
		_users.put(email, u);
	}

	/** Makes a drive owned (and administered) by owner, with the other members; returns its id. */
	public synchronized String addDrive(String owner, String name, String... members) {
		Drive d = new Drive();
		d.id = "drive-" + (++_serial);
		d.name = name;
		d.owner = owner;
		d.admins.add(owner);
		d.members.add(owner);
		for (String m : members) {
			d.members.add(m);
		}
		_drives.put(d.id, d);
		return d.id;
	}

	public synchronized void invite(String driveId, String userId, String inviter) {
		_drives.get(driveId).invited.put(userId, inviter);
	}

	/** Takes a member out of a drive, as its administrator would. */
	public synchronized void removeMember(String driveId, String userId) {
		_drives.get(driveId).members.remove(userId);
		_drives.get(driveId).admins.remove(userId);
	}

	public synchronized void setDriveStatus(String driveId, int status) {
		_drives.get(driveId).status = status;
	}

	public synchronized void setMaintenance(boolean on, String message) {
		_maintenance = on;
		_maintMessage = message;
	}

	/** Puts a note into a space as another device would ("my:<userId>" or a drive id). */
	public synchronized void putNote(String space, String docId, String tags, byte[] data) {
		Note n = new Note();
		n.data = data;
		n.tags = tags;
		n.revision = ++_revision;
		n.modified = System.currentTimeMillis();
		notes(space).put(docId, n);
	}

	public synchronized byte[] getNote(String space, String docId) {
		Note n = notes(space).get(docId);
		return (n != null) ? n.data : null;
	}

	public synchronized String getDriveName(String driveId) {
		Drive d = _drives.get(driveId);
		return (d != null && !d.deleted) ? d.name : null;
	}

	public synchronized Set<String> getMembers(String driveId) {
		return new LinkedHashSet<>(_drives.get(driveId).members);
	}

	/** Calls received, in order ("mmjeditor2/2.0/login", "PUT dav/my/doc1", ...). */
	public synchronized List<String> calls() {
		return new ArrayList<>(_calls);
	}

	private Map<String, Note> notes(String space) {
		return _spaces.computeIfAbsent(space, k -> new LinkedHashMap<>());
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		String method = ex.getRequestMethod();
		byte[] body = read(ex.getRequestBody());
		Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
		if ("POST".equals(method)) {
			form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
		}
		String session = form.containsKey("sessionId") ? form.get("sessionId") : ex.getRequestHeaders().getFirst("X-Session");
		_calls.add(path.startsWith("dav/") ? method + " " + path : path);
		Map<String, Object> reply = new LinkedHashMap<>();
		byte[] raw = null;
		try {
			if (path.startsWith("mmjeditor2/2.0/")) {
				cabinet(path.substring("mmjeditor2/2.0/".length()), form, session, reply);
			} else if (path.startsWith("sd/1.0/")) {
				drive(path.substring("sd/1.0/".length()), form, session, reply);
			} else if (path.startsWith("dav/")) {
				raw = dav(method, path.substring(4), form, session, body, reply);
			} else {
				throw new Failure(100, "unknown call " + path);
			}
			reply.put("errorCode", 0);
		} catch (Failure f) {
			reply.put("errorCode", f.code);
			reply.put("message", f.getMessage());
		}
		reply.put("isUnderMaintenance", _maintenance);
		reply.put("maintMessage", _maintMessage);
		byte[] out = (raw != null) ? raw : write(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", (raw != null) ? "application/octet-stream" : "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private void cabinet(String call, Map<String, String> form, String session, Map<String, Object> reply) throws Failure {
		if ("getMaintenanceInfo".equals(call)) {
			return;
		}
		if (_maintenance) {
			throw new Failure(100, _maintMessage);
		}
		if ("login".equals(call)) {
			User u = _users.get(form.get("email"));
			if (u == null || !u.password.equals(form.get("password"))) {
				throw new Failure(-202, "wrong e-mail address or password");
			}
			String sid = UUID.randomUUID().toString();
			_sessions.put(sid, u.userId);
			putUser(u, reply);
			reply.put("sessionId", sid);
			return;
		}
		User u = user(session);
		switch (call) {
		case "logout":
			_sessions.remove(session);
			break;
		case "getUserInfo":
			putUser(u, reply);
			break;
		case "getDriveList": {
			List<Object> drives = new ArrayList<>();
			List<Object> invited = new ArrayList<>();
			for (Drive d : _drives.values()) {
				if (d.deleted) {
					continue;
				}
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("driveId", d.id);
				m.put("name", d.name);
				if (d.members.contains(u.userId)) {
					m.put("owner", d.owner.equals(u.userId));
					m.put("admin", d.admins.contains(u.userId));
					m.put("status", d.status);
					drives.add(m);
				} else if (d.invited.containsKey(u.userId)) {
					m.put("inviter", d.invited.get(u.userId));
					invited.add(m);
				}
			}
			reply.put("drives", drives);
			reply.put("invitedDrives", invited);
			break;
		}
		case "createDrive": {
			String name = checkName(form.get("driveName"));
			reply.put("driveId", addDrive(u.userId, name));
			break;
		}
		case "deleteDrive": {
			Drive d = member(form.get("driveId"), u);
			admin(d, u);
			d.deleted = true;
			break;
		}
		case "renameDrive": {
			Drive d = member(form.get("driveId"), u);
			admin(d, u);
			d.name = checkName(form.get("driveName"));
			break;
		}
		case "unreferenceDrive": {
			Drive d = member(form.get("driveId"), u);
			if (d.owner.equals(u.userId)) {
				throw new Failure(151, "the owner cannot leave the drive");
			}
			d.members.remove(u.userId);
			d.admins.remove(u.userId);
			break;
		}
		case "replyToDrive": {
			Drive d = _drives.get(form.get("driveId"));
			if (d == null || d.deleted) {
				throw new Failure(155, "the drive has been deleted");
			}
			if (d.invited.remove(u.userId) == null) {
				throw new Failure(156, "not invited to the drive");
			}
			if ("true".equals(form.get("isAccept"))) {
				d.members.add(u.userId);
			}
			break;
		}
		default:
			throw new Failure(100, "unknown call " + call);
		}
	}

	private void drive(String call, Map<String, String> form, String session, Map<String, Object> reply) throws Failure {
		User u = user(session);
		Drive d = _drives.get(form.get("driveId"));
		if (d == null || d.deleted) {
			throw new Failure(11011, "the drive has been deleted");
		}
		if (!d.members.contains(u.userId)) {
			throw new Failure(11007, "no access to the drive");
		}
		if (!"getDriveProperties".equals(call)) {
			throw new Failure(11008, "operation denied: " + call);
		}
		long used = 0;
		for (Note n : notes(d.id).values()) {
			used += n.data.length;
		}
		reply.put("usedBytes", used);
		reply.put("quotaBytes", DRIVE_QUOTA);
		reply.put("memberCount", d.members.size());
		List<String> members = new ArrayList<>();
		for (String id : d.members) {
			String email = id;
			for (User m : _users.values()) {
				if (m.userId.equals(id)) {
					email = m.email;
				}
			}
			members.add(email);
		}
		reply.put("members", members);
	}

	private byte[] dav(String method, String path, Map<String, String> form, String session, byte[] body, Map<String, Object> reply) throws Failure {
		User u = user(session);
		int slash = path.indexOf('/');
		String space = (slash < 0) ? path : path.substring(0, slash);
		String docId = (slash < 0) ? "" : path.substring(slash + 1);
		if ("my".equals(space)) {
			space = "my:" + u.userId;
		} else {
			Drive d = _drives.get(space);
			if (d == null || d.deleted) {
				throw new Failure(11011, "the drive has been deleted");
			}
			if (!d.members.contains(u.userId)) {
				throw new Failure(11007, "no access to the drive");
			}
		}
		Map<String, Note> notes = notes(space);
		if (docId.isEmpty()) {
			List<Object> files = new ArrayList<>();
			for (Map.Entry<String, Note> e : notes.entrySet()) {
				Map<String, Object> m = new LinkedHashMap<>();
				m.put("docId", e.getKey());
				m.put("tags", e.getValue().tags);
				m.put("revision", e.getValue().revision);
				m.put("modified", e.getValue().modified);
				m.put("size", e.getValue().data.length);
				files.add(m);
			}
			reply.put("files", files);
			return null;
		}
		switch (method) {
		case "GET": {
			Note n = notes.get(docId);
			if (n == null) {
				throw new Failure(404, "no such note " + docId);
			}
			return n.data;
		}
		case "PUT":
			putNote(space, docId, form.getOrDefault("tags", "/"), body);
			reply.put("revision", notes.get(docId).revision);
			return null;
		case "DELETE":
			notes.remove(docId);
			return null;
		default:
			throw new Failure(100, "unknown method " + method);
		}
	}

	private User user(String session) throws Failure {
		String userId = (session != null) ? _sessions.get(session) : null;
		for (User u : _users.values()) {
			if (u.userId.equals(userId)) {
				return u;
			}
		}
		throw new Failure(106, "not signed in");
	}

	private Drive member(String driveId, User u) throws Failure {
		Drive d = _drives.get(driveId);
		if (d == null || d.deleted) {
			throw new Failure(155, "the drive has been deleted");
		}
		if (!d.members.contains(u.userId)) {
			throw new Failure(157, "not a member of the drive");
		}
		return d;
	}

	private static void admin(Drive d, User u) throws Failure {
		if (!d.admins.contains(u.userId)) {
			throw new Failure(151, "permission denied");
		}
	}

	private static String checkName(String name) throws Failure {
		if (name == null || name.trim().isEmpty() || name.length() > 50) {
			throw new Failure(158, "invalid drive name");
		}
		return name;
	}

	private static void putUser(User u, Map<String, Object> reply) {
		reply.put("userId", u.userId);
		reply.put("email", u.email);
		reply.put("nickname", u.nickname);
		reply.put("userType", u.userType);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) > 0) {
			buf.write(chunk, 0, n);
		}
		return buf.toByteArray();
	}

	private static Map<String, String> parseForm(String text) {
		Map<String, String> form = new HashMap<>();
		if (text == null || text.isEmpty()) {
			return form;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static String write(Object v) {
		if (v == null) return "null";
		if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				if (sb.length() > 1) sb.append(',');
				sb.append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
			}
			return sb.append('}').toString();
		}
		if (v instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (List<?>) v) {
				if (sb.length() > 1) sb.append(',');
				sb.append(write(o));
			}
			return sb.append(']').toString();
		}
		if (v instanceof Number || v instanceof Boolean) return v.toString();
		StringBuilder sb = new StringBuilder("\"");
		for (char c : v.toString().toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}
}
