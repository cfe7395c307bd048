/*
 * Stand-in for the installer's web services and download server. The beans keep their URLs
 * (http://rpc.installer-host.example/...): a JVM that runs them is pointed here with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. It answers
 *   /mycc/                       the caller's country, from the ADDRESS=CC pairs given at start (empty if unknown)
 *   /vzrpc/rpc.php?msg=&payload= installation can-offer / offer-accepted, client-install-stats log
 *   /files/NAME                  the file NAME from FILES_DIR (404 when missing)
 * Usage: InstallerServer PORT FILES_DIR OFFERS ADDRESS=CC...
 */
package com.calremex.install4j.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerServer {

	private static final Pattern VALUE = Pattern.compile("([\\w-]+):\"([^\"]*)\"");

	private final HttpServer server;
	private final File filesDir;
	private final Set<String> offers = Collections.synchronizedSet(new HashSet<String>());
	private final Map<String, String> countries;

	/** The client-install-stats events received, each with its values. */
	public final List<Map<String, String>> events = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public InstallerServer(int port, File filesDir, String offers, Map<String, String> countries) throws IOException {
		this.filesDir = filesDir;
		this.offers.addAll(Arrays.asList(offers.split(",")));
		this.countries = countries;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/mycc/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String cc = InstallerServer.this.countries.get(exchange.getRemoteAddress().getAddress().getHostAddress());
				send(exchange, 200, cc == null ? "" : cc);
			}
		});
		server.createContext("/vzrpc/rpc.php", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				rpc(exchange);
			}
		});
		server.createContext("/files/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(InstallerServer.this.filesDir, exchange.getRequestURI().getPath().substring("/files/".length()));
				if (file.isFile()) {
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "no such file");
				}
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void rpc(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String part : (raw == null ? "" : raw).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				query.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
			}
		}
		String payload = query.containsKey("payload") ? query.get("payload") : "";
		Map<String, String> command = values(payload);
		int start = payload.indexOf("values:{");
		Map<String, String> values = start < 0 ? new HashMap<String, String>()
				: values(payload.substring(start + 8, payload.indexOf('}', start)));
		String op = command.get("listener-id") + " " + command.get("op-id");

		if (op.equals("installation can-offer")) {
			boolean canInstall = offers.contains(values.get("offer"));
			send(exchange, 200, "{\"replies\":[{\"seq-id\":1,\"response\":{\"can-install\":" + canInstall + "},\"status\":\"ok\"}]}");
		} else if (op.equals("installation offer-accepted")) {
			offers.remove(values.get("offer"));
			System.out.println("Server: offer accepted: " + values.get("offer"));
			send(exchange, 200, "{\"replies\":[{\"seq-id\":1,\"response\":{},\"status\":\"ok\"}]}");
		} else if (op.equals("client-install-stats log")) {
			System.out.println("Server: install event " + values);
			events.add(values);
			send(exchange, 200, "{\"replies\":[{\"seq-id\":1,\"response\":{},\"status\":\"ok\"}]}");
		} else {
			send(exchange, 404, "unknown command " + op);
		}
	}

	private static Map<String, String> values(String text) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		Matcher m = VALUE.matcher(text);
		while (m.find()) {
			values.put(m.group(1), m.group(2));
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		send(exchange, status, body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> countries = new HashMap<String, String>();
		for (int i = 3; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			countries.put(pair[0], pair[1]);
		}
		InstallerServer server = new InstallerServer(Integer.parseInt(args[0]), new File(args[1]), args[2], countries);
		System.out.println("Server: listening on 127.0.0.1:" + server.getPort());
	}
}
