/*
 * Stand-in for the licence server: a small HTTP server on localhost that always refuses.
 *
 * The game asks the address in auth-value of src/main/resources/fi (http://localhost:8089/auth)
 * once its 31-day trial is over. Every answer here starts with '1', never '0', so
 * Authorize_HOST.checkResponse returns 10 and the game shows its refusal and ends.
 *
 * Start it with: java stubs/LicenceServer.java [port]   (port 8089 by default)
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class LicenceServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		final byte[] refusal = "1".getBytes(StandardCharsets.US_ASCII);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);

		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, refusal.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(refusal);
			}
		});
		server.start();
		System.out.println("Licence server stand-in refusing every request on http://localhost:" + port + "/");
	}
}
