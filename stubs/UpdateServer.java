// Stand-in for the update server that the tray program asks at start for the newest version.
// Start: java stubs/UpdateServer.java PORT VERSION [LINK]
// It answers /versions/NowyGadaczUpdates, also asked in the absolute form that a proxy gets, with
// VERSION on the first line and LINK, when given, on the second. The tray program reaches it with
// -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

	public static void main(final String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/versions/NowyGadaczUpdates", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				System.out.println("asked: " + exchange.getRequestURI());
				String answer = args[1] + "\n" + (args.length > 2 ? args[2] + "\n" : "");
				byte[] body = answer.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
	}
}
