/*
 * Stand-in for the collaboration lobby server ("cosmos": CreateUniqueID, CreateRoom, LoginRoom,
 * GetRoomInfo, UpdateRoomInfo) and the gallery/media server ("gallery": PostForShareAnytime,
 * TentativeRegistMedia, UploadMedia, GetMediaList, SetMediaTitle, DeleteMediaFile) that
 * com.zenvitec.ns.service.* and com.zenvitec.media.service.* call. It listens on 127.0.0.1 only,
 * keeps devices, rooms, gallery posts and media in memory, checks the credentials each request
 * carries and answers from what it was sent, in the shape NsCollaboURLConnection parses:
 * 2xx + a JSON object, or an error status + {"error":"CODE","message":"..."}.
 *
 * Run:   java stubs/collabo-server/CollaboServer.java <port> [userId:email:password ...]
 * Point the app at it with -Dnoteanytime.collaboServer=http://127.0.0.1:<port>/
 * Tests start it in-process: CollaboServer.start(0), addUser(...), stop().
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
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CollaboServer {
	public static final int PROTOCOL_VERSION = 3;

	/** An answer other than 2xx. */
	static class Failure extends Exception {
		final int status;
		final String code;
		Failure(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	static class User {
		String userId, email, password;
	}

	static class Room {
		String id, owner, title, roomType, password, mode = "free";
		Object role = new LinkedHashMap<String, Object>();
	}

	static class Media {
		String recordId, userId, title, contentType, suffix, ownerType, roomId, driveId, createMediaTime;
		byte[] data;
	}

	private final HttpServer _server;
	private final List<User> _users = new ArrayList<>();
	private final Map<String, String> _devices = new HashMap<>();
	private final Map<String, Room> _rooms = new LinkedHashMap<>();
	private final Map<String, Media> _media = new LinkedHashMap<>();
	private int _serial = 0;
	private int _requests = 0;

	public static void main(String[] args) throws IOException {
		CollaboServer server = start(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] u = args[i].split(":", 3);
			server.addUser(u[0], u[1], u[2]);
		}
		System.out.println("CollaboServer on " + server.getBaseURL());
	}

	/** Starts on 127.0.0.1 (port 0 picks a free port). */
	public static CollaboServer start(int port) throws IOException {
		return new CollaboServer(port);
	}

	private CollaboServer(int port) throws IOException {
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
		_users.add(u);
	}

	/** Opens a room as if its owner had created it; returns its id. */
	public synchronized String createRoom(String owner, String title, String roomType) {
		Room room = new Room();
		room.id = "room-" + (++_serial);
		room.owner = owner;
		room.title = title;
		room.roomType = roomType;
		_rooms.put(room.id, room);
		return room.id;
	}

	/** How many requests have reached the server. */
	public synchronized int requestCount() {
		return _requests;
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		_requests++;
		String path = ex.getRequestURI().getPath();
		int status = 200;
		Object reply;
		try {
			Map<String, Part> form = "GET".equals(ex.getRequestMethod())
					? parseQuery(ex.getRequestURI().getRawQuery()) : parseMultipart(ex);
			reply = dispatch(path, form);
		} catch (Failure f) {
			status = f.status;
			Map<String, Object> err = new LinkedHashMap<>();
			err.put("error", f.code);
			err.put("message", f.getMessage());
			reply = err;
		}
		byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Object dispatch(String path, Map<String, Part> form) throws Failure {
		switch (path) {
		case "/cosmos/CreateUniqueID": return createUniqueID(form);
		case "/cosmos/CreateRoom": return createRoom(form);
		case "/cosmos/LoginRoom": return loginRoom(form);
		case "/cosmos/GetRoomInfo": return roomInfo(room(text(form, "roomID")), auth(form, true));
		case "/cosmos/UpdateRoomInfo": return updateRoomInfo(form);
		case "/gallery/PostForShareAnytime": return postGallery(form);
		case "/gallery/TentativeRegistMedia": return tentativeRegist(form);
		case "/gallery/UploadMedia": return upload(form);
		case "/gallery/GetMediaList": return mediaList(form);
		case "/gallery/SetMediaTitle": return setTitles(form);
		case "/gallery/DeleteMediaFile": return deleteMedia(form);
		default: throw new Failure(404, "NOT_FOUND", "no such call: " + path);
		}
	}

	// ---- cosmos ----

	private Object createUniqueID(Map<String, Part> form) throws Failure {
		Map<String, Object> auth = json(form, "authInfo");
		String code = str(auth, "deviceCode");
		if (code == null || code.isEmpty()) throw new Failure(400, "BAD_REQUEST", "deviceCode missing");
		String deviceId = "dev-" + UUID.randomUUID();
		_devices.put(deviceId, code);
		return map("deviceID", deviceId, "protocolVersion", PROTOCOL_VERSION);
	}

	/** Checks the device and, for authType cabinet, the user; returns the user or null for a guest. */
	private User auth(Map<String, Part> form, boolean cabinetOnly) throws Failure {
		Map<String, Object> auth = json(form, "authInfo");
		String deviceId = str(auth, "deviceID");
		if (deviceId == null || !_devices.containsKey(deviceId) || !_devices.get(deviceId).equals(str(auth, "deviceCode"))) {
			throw new Failure(401, "DEVICE", "unknown device");
		}
		if (!"cabinet".equals(str(auth, "authType"))) {
			if (cabinetOnly) throw new Failure(401, "AUTH", "cabinet login required");
			return null;
		}
		for (User u : _users) {
			if (u.email.equals(str(auth, "userID")) && u.password.equals(str(auth, "userPassword"))) return u;
		}
		throw new Failure(401, "AUTH", "wrong user or password");
	}

	private Object createRoom(Map<String, Part> form) throws Failure {
		User user = auth(form, true);
		Map<String, Object> info = json(form, "roomInfo");
		Room room = new Room();
		room.roomType = roomType(str(info, "roomType"));
		room.id = "room-" + (++_serial);
		room.owner = user.email;
		room.title = new String(Base64.getDecoder().decode(String.valueOf(str(info, "title"))), StandardCharsets.UTF_8);
		room.password = str(info, "roomPassword2");
		if (info.get("role") != null) room.role = info.get("role");
		_rooms.put(room.id, room);
		return roomInfo(room, user);
	}

	private Object loginRoom(Map<String, Part> form) throws Failure {
		User user = auth(form, false);
		Room room = room(text(form, "roomID"));
		boolean owner = user != null && user.email.equals(room.owner);
		if (!owner && room.password != null && !room.password.isEmpty() && !room.password.equals(text(form, "roomPassword2"))) {
			throw new Failure(403, "ROOM_PASSWORD", "wrong room password");
		}
		Map<String, Object> reply = roomInfo(room, user);
		reply.put("protocolVersion", PROTOCOL_VERSION);
		return reply;
	}

	private Object updateRoomInfo(Map<String, Part> form) throws Failure {
		User user = auth(form, true);
		Room room = room(text(form, "roomID"));
		if (!user.email.equals(room.owner)) throw new Failure(403, "NOT_OWNER", "only the owner may change the room");
		Map<String, Object> info = json(form, "roomInfo");
		if (info.containsKey("roomType")) room.roomType = roomType(str(info, "roomType"));
		if (info.containsKey("role")) room.role = info.get("role");
		if (info.containsKey("mode")) {
			String mode = str(info, "mode");
			if (!"free".equals(mode) && !"readonly".equals(mode)) throw new Failure(400, "BAD_REQUEST", "mode " + mode);
			room.mode = mode;
		}
		return roomInfo(room, user);
	}

	private Room room(String id) throws Failure {
		Room room = _rooms.get(id);
		if (room == null) throw new Failure(404, "ROOM", "no room " + id);
		return room;
	}

	private static String roomType(String type) throws Failure {
		if (!"casual".equals(type) && !"formal".equals(type)) throw new Failure(400, "BAD_REQUEST", "roomType " + type);
		return type;
	}

	private static Map<String, Object> roomInfo(Room room, User user) {
		String userRole = (user == null) ? "guest" : user.email.equals(room.owner) ? "owner" : "member";
		return map("roomID", room.id, "title", room.title, "roomType", room.roomType, "mode", room.mode,
				"owner", room.owner, "role", room.role, "userRole", userRole);
	}

	// ---- gallery ----

	private Object postGallery(Map<String, Part> form) throws Failure {
		if (!"post".equals(text(form, "cmd"))) throw new Failure(400, "BAD_REQUEST", "cmd must be post");
		Room room = room(text(form, "roomId"));
		Part doc = form.get("document"), image = form.get("image");
		if (doc == null || image == null) throw new Failure(400, "BAD_REQUEST", "document and image required");
		return map("postID", "post-" + (++_serial), "roomId", room.id, "title", text(form, "title"),
				"text", text(form, "text"), "timezone", text(form, "timezone"),
				"documentSize", doc.data.length, "imageSize", image.data.length);
	}

	private User mediaUser(Map<String, Part> form) throws Failure {
		for (User u : _users) {
			if (u.userId.equals(text(form, "userId")) && u.password.equals(text(form, "password"))) return u;
		}
		throw new Failure(401, "AUTH", "wrong user or password");
	}

	private Object tentativeRegist(Map<String, Part> form) throws Failure {
		User user = mediaUser(form);
		Media m = new Media();
		m.recordId = "media-" + (++_serial);
		m.userId = user.userId;
		m.title = text(form, "title");
		m.contentType = text(form, "contentType");
		m.suffix = text(form, "suffix");
		m.ownerType = text(form, "ownerType");
		m.roomId = text(form, "roomId");
		m.driveId = text(form, "driveId");
		m.createMediaTime = text(form, "createMediaTime");
		_media.put(m.recordId, m);
		return map("recordId", m.recordId, "title", m.title);
	}

	private Object upload(Map<String, Part> form) throws Failure {
		Media m = _media.get(text(form, "recordId"));
		if (m == null) throw new Failure(404, "RECORD", "not registered: " + text(form, "recordId"));
		if (m.data != null) throw new Failure(409, "UPLOADED", "already uploaded");
		Part file = form.get("mediaFile");
		if (file == null) throw new Failure(400, "BAD_REQUEST", "mediaFile missing");
		m.data = file.data;
		return map("recordId", m.recordId, "size", m.data.length);
	}

	private Object mediaList(Map<String, Part> form) throws Failure {
		User user = mediaUser(form);
		List<Object> list = new ArrayList<>();
		for (Media m : _media.values()) {
			if (m.userId.equals(user.userId) && m.data != null) {
				list.add(map("recordId", m.recordId, "title", m.title, "contentType", m.contentType, "suffix", m.suffix,
						"size", m.data.length, "ownerType", m.ownerType, "createMediaTime", m.createMediaTime));
			}
		}
		return map("mediaList", list);
	}

	/** The numbered records (recordId0, recordId1, ...) of the request, each the user's own. */
	private List<Media> ownRecords(Map<String, Part> form, User user) throws Failure {
		List<Media> list = new ArrayList<>();
		for (int i = 0; form.containsKey("recordId" + i); i++) {
			Media m = _media.get(text(form, "recordId" + i));
			if (m == null || !m.userId.equals(user.userId)) throw new Failure(404, "RECORD", "no record " + text(form, "recordId" + i));
			list.add(m);
		}
		if (list.isEmpty()) throw new Failure(400, "BAD_REQUEST", "no recordId0");
		return list;
	}

	private Object setTitles(Map<String, Part> form) throws Failure {
		List<Media> list = ownRecords(form, mediaUser(form));
		for (int i = 0; i < list.size(); i++) {
			list.get(i).title = text(form, "title" + i);
		}
		return map("updated", list.size());
	}

	private Object deleteMedia(Map<String, Part> form) throws Failure {
		List<Media> list = ownRecords(form, mediaUser(form));
		for (Media m : list) {
			_media.remove(m.recordId);
		}
		return map("deleted", list.size());
	}

	// ---- request parsing ----

	static class Part {
		byte[] data;
		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	private static String text(Map<String, Part> form, String name) {
		Part p = form.get(name);
		return (p != null) ? p.text() : null;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(Map<String, Part> form, String name) throws Failure {
		try {
			return (Map<String, Object>) Json.parse(String.valueOf(text(form, name)));
		} catch (RuntimeException e) {
			throw new Failure(400, "BAD_REQUEST", name + " is not a JSON object");
		}
	}

	private static String str(Map<String, Object> m, String key) {
		Object v = m.get(key);
		return (v != null) ? v.toString() : null;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	private static Map<String, Part> parseQuery(String query) {
		Map<String, Part> form = new HashMap<>();
		if (query == null) return form;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			Part p = new Part();
			p.data = URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
			form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), p);
		}
		return form;
	}

	private static Map<String, Part> parseMultipart(HttpExchange ex) throws IOException, Failure {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int b = type.indexOf("boundary=");
		if (!type.startsWith("multipart/form-data") || b < 0) throw new Failure(400, "BAD_REQUEST", "multipart/form-data expected");
		String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			in.transferTo(buf);
		}
		// ISO-8859-1 keeps one char per byte, so binary parts survive the split
		String body = buf.toString(StandardCharsets.ISO_8859_1);
		Map<String, Part> form = new HashMap<>();
		for (String section : body.split(java.util.regex.Pattern.quote(boundary))) {
			int head = section.indexOf("\r\n\r\n");
			if (head < 0) continue;
			String headers = section.substring(0, head);
			String data = section.substring(head + 4);
			if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) continue;
			Part p = new Part();
			p.data = data.getBytes(StandardCharsets.ISO_8859_1);
			form.put(name.group(1), p);
		}
		return form;
	}

	/** Minimal JSON reader/writer (objects, arrays, strings, numbers, true/false/null). */
	static class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json j = new Json(text);
			Object v = j.value();
			j.ws();
			if (j.i != text.length()) throw new IllegalArgumentException("trailing text");
			return v;
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		}

		private Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (s.charAt(i) == '}') { i++; return m; }
				while (true) {
					ws();
					String k = string();
					ws();
					expect(':');
					m.put(k, value());
					ws();
					if (s.charAt(i++) == '}') return m;
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == ']') { i++; return l; }
				while (true) {
					l.add(value());
					ws();
					if (s.charAt(i++) == ']') return l;
				}
			}
			if (c == '"') return string();
			int start = i;
			while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			String word = s.substring(start, i);
			switch (word) {
			case "true": return true;
			case "false": return false;
			case "null": return null;
			default: return Double.parseDouble(word);
			}
		}

		private void expect(char c) {
			if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c);
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') return sb.toString();
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: sb.append(e);
					}
				} else {
					sb.append(c);
				}
			}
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
			if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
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
}
