package jp.maru.mrd.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the mediation and icon ad servers: serves the files under stubs/adserver/www as
 * they are on 127.0.0.1:PORT (404 for any other path) and keeps the paths it was asked for.
 */
public class AdServerStub {

	public static final int PORT = 18765;
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private static final File ROOT = new File("stubs/adserver/www");
	private static HttpServer server;

	public static void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path);
			File file = new File(ROOT, path);
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	public static void stop() {
		server.stop(0);
		requests.clear();
	}
}
