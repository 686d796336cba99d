/*
 * System-info server stand-in (for com.zenvitec.nt.notify.NtSysInfoManager).
 *
 * The real CDN that serves the app's daily system information cannot be had here. This stand-in
 * answers GET /sysinfo_<product>.json?last=<date> with the JSON file it is given, unchanged (the
 * notices "WebSite.notify" with their url and serial, the manual/support URLs, promotions ...,
 * in the shape NtSysInfoManager.connectionDidFinishLoading parses). The file is read again on
 * every request, so editing it (e.g. a new notify serial) changes the next answer.
 * Any other path gets 404.
 *
 *   java stubs/sysinfo-server/SysInfoServer.java <json-file> [port]    (port 0 or none: any free port)
 *   e.g. java stubs/sysinfo-server/SysInfoServer.java stubs/sysinfo-server/sysinfo.json 8090
 *
 * Listens on 127.0.0.1 only. Prints "listening on http://127.0.0.1:PORT/" first, then one line
 * per request. Stops when its standard input closes (the test that started it ends).
 * Point the app at it with the system property zenvitec.sysinfo.server=http://127.0.0.1:PORT/
 * (the tests of nt.notify and nt.cabinet start it and set it).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class SysInfoServer {
	static Path _json;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/sysinfo-server/SysInfoServer.java <json-file> [port]");
			System.exit(2);
		}
		_json = Paths.get(args[0]);
		int port = (args.length > 1) ? Integer.parseInt(args[1]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", SysInfoServer::handle);
		server.start();
		System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
		System.out.flush();
		while (System.in.read() >= 0) {
		}
		server.stop(0);
	}

	static void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		int code = 404;
		byte[] out = "not found".getBytes(StandardCharsets.UTF_8);
		if ("GET".equals(ex.getRequestMethod()) && path.matches("/sysinfo_[^/]+\\.json")) {
			code = 200;
			// Every product name in the path gets the same file, and the last query is ignored,
			// whereas the real server serves a separate file per product.
			out = Files.readAllBytes(_json);
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
		System.out.flush();
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
