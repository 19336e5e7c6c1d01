// Stand-in for the SMS gateway server, which cannot be had here. Accepts the one account it is
// started with, refuses numbers that are not 11 digits and prints each message it accepts.
// Run: java stubs/gateway/SmsGateway.java <port> <username> <password>
package gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpServer;

public class SmsGateway {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("SMS gateway on http://127.0.0.1:" + server.getAddress().getPort() + "/mt.do");
	}

	/** Starts the gateway on 127.0.0.1; port 0 takes a free port. */
	public static HttpServer start(int port, final String username, final String password) throws IOException {
		final AtomicLong ids = new AtomicLong();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = parse(exchange.getRequestBody());
			String answer = answer(form, username, password, ids);
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		return server;
	}

	private static synchronized String answer(Map<String, String> form, String username, String password,
			AtomicLong ids) {
		if (!username.equals(form.get("username")) || !password.equals(form.get("password"))) {
			return "-10";
		}
		String phones = form.get("phones");
		if (phones == null || phones.trim().isEmpty()) {
			return "-12";
		}
		String content = form.get("content") == null ? "" : form.get("content");
		if (content.length() > 420) {
			return "-13";
		}
		List<String> accepted = new ArrayList<>();
		List<String> refused = new ArrayList<>();
		for (String phone : phones.split(",")) {
			(phone.trim().matches("\\d{11}") ? accepted : refused).add(phone.trim());
		}
		long id = ids.incrementAndGet();
		for (String phone : accepted) {
			System.out.println("SMS " + id + " to " + phone + ": " + content);
		}
		return accepted.size() + "|" + id + "|" + String.join(",", refused);
	}

	private static Map<String, String> parse(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		byte[] buf = new byte[4096];
		for (int len = in.read(buf); len != -1; len = in.read(buf)) {
			text.append(new String(buf, 0, len, "ISO-8859-1"));
		}
		Map<String, String> form = new HashMap<>();
		for (String pair : text.toString().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
