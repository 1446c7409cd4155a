// Stand-in for the framework's own server: order requests (/order) and token checks (/token), on
// this machine only. Run it alone with: java -cp target/classes com.elravik.server.FrameworkServer [port]
package com.elravik.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FrameworkServer {
	private final HttpServer mServer;

	public FrameworkServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/order", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> p = form(exchange);
				String error = order(p);
				answer(exchange, error != null ? error : "{\"status\":\"ok\",\"data\":{\"order_id\":\"" + UUID.randomUUID()
						+ "\",\"channel_product_id\":" + quote(p.get("plugin_id") + "_" + p.get("Product_Id"))
						+ ",\"order_expand\":{\"status\":\"ok\",\"transid\":\"" + UUID.randomUUID() + "\"}}}");
			}
		});
		mServer.createContext("/token", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> p = form(exchange);
				String uid = p.getOrDefault("uid", "");
				String token = p.getOrDefault("token", "");
				answer(exchange, uid.isEmpty() ? fail(2001, "uid is empty") : token.isEmpty() ? fail(2002, "token is empty")
						: "{\"status\":\"ok\",\"common\":{\"uid\":" + quote(p.get("channel") + "_" + uid)
						+ "},\"ext\":" + quote("userName=" + p.get("userName")) + "}");
			}
		});
		mServer.start();
	}

	/** The address to put into the settings as server_url. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Null for a well-formed order, else the answer that refuses it. */
	private static String order(Map<String, String> p) {
		if (p.getOrDefault("Product_Id", "").isEmpty() || p.getOrDefault("uid", "").isEmpty()) {
			return fail(1001, "Product_Id and uid are needed");
		}
		try {
			if (Double.parseDouble(p.getOrDefault("Product_Price", "")) > 0
					&& Integer.parseInt(p.getOrDefault("Product_Count", "1")) > 0) {
				return null;
			}
		} catch (NumberFormatException e) {
			// refused below
		}
		return fail(1002, "Product_Price and Product_Count must be positive numbers");
	}

	private static String fail(int errorNo, String error) {
		return "{\"status\":\"fail\",\"data\":{\"error_no\":\"" + errorNo + "\",\"error\":" + quote(error) + "}}";
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void answer(HttpExchange exchange, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		FrameworkServer server = new FrameworkServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("framework server at " + server.getUrl());
	}
}
