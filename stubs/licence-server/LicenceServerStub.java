/*
 * Licence server stand-in (for com.zenvitec.lc.LicenseUtil.checkExpirationDate).
 *
 * The real licence server cannot be had here. This stand-in ALWAYS REFUSES: every licence check
 * gets the definite answer {"status":"invalid"} (HTTP 200), which LicenseUtil maps to
 * ExpirationStatus.Invalid. It never answers "valid"; no key, argument or setting changes that.
 *
 *   java stubs/licence-server/LicenceServerStub.java [port]     (port 0 or none: any free port)
 *
 * Listens on 127.0.0.1 only. Prints "listening on http://127.0.0.1:PORT/" first, then one line
 * per request. Stops when its standard input closes (the test that started it ends).
 * Point the app at it with the system property zenvitec.license.server=http://127.0.0.1:PORT/
 * (the tests in src/test/java/com/zenvitec/lc start it and set it).
 *
 * Protocol: POST /mmjeditor2/license/check, form fields key, product.
 * Answer: {"status":"valid","expires":"yyyy-MM-dd"} | {"status":"expired"} | {"status":"invalid"}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServerStub {
	static final String CHECK_PATH = "/mmjeditor2/license/check";
	static final String REFUSAL = "{\"status\":\"invalid\",\"message\":\"licence key not accepted\"}";

	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", LicenceServerStub::handle);
		server.start();
		System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
		System.out.flush();
		InputStream in = System.in;
		while (in.read() >= 0) {
		}
		server.stop(0);
	}

	static void handle(HttpExchange ex) throws java.io.IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int code;
		String answer;
		if ("POST".equals(ex.getRequestMethod()) && CHECK_PATH.equals(ex.getRequestURI().getPath())) {
			code = 200;
			// Key and product in the request body are ignored and every check gets this fixed
			// refusal, unlike the real server, which can also answer valid or expired.
			answer = REFUSAL;
		} else {
			code = 404;
			answer = "{\"status\":\"error\",\"message\":\"not found\"}";
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " [" + body + "] -> " + code + " " + answer);
		System.out.flush();
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
