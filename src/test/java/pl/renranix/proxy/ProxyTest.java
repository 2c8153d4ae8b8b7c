/*
 * Starts the proxy once on a free port. Each test then sends one request through it to a one-shot
 * server and compares everything that comes back. The server writes its response in parts 0.3 s
 * apart, then echoes the request body. This way the tests check that the proxy keeps forwarding
 * across pauses and across several reads in both directions.
 */
package pl.renranix.proxy;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProxyTest {

	private static int proxyPort;

	@BeforeClass
	public static void startProxy() throws IOException {
		// Binding to port 0 and closing again gives a port number that was free; the proxy then
		// listens on it.
		ServerSocket free = new ServerSocket(0);
		proxyPort = free.getLocalPort();
		free.close();
		// Proxy.main has to return once it is listening, or the class setup would never finish.
		Proxy.main(new String[] { String.valueOf(proxyPort) });
	}

	@Test
	public void plainGetReturnsWholeBody() throws Exception {
		char[] body = new char[10000];
		Arrays.fill(body, 'x');
		// the body comes 0.3 s after the headers
		String head = "HTTP/1.1 200 OK\r\nContent-Length: 10000\r\n\r\n";
		assertEquals(head + new String(body), send("GET", serve(head, new String(body)), ""));
	}

	@Test
	public void postForwardsHeadersAndBodyBeyondOneRead() throws Exception {
		char[] body = new char[3000];
		Arrays.fill(body, 'y');
		String head = "HTTP/1.1 200 OK\r\nContent-Length: 3000\r\n\r\n";
		// Only the head is served, then the server echoes the 3000-byte request body; it only
		// comes back whole if the proxy forwarded all of it.
		assertEquals(head + new String(body), send("POST", serve(head), new String(body)));
	}

	@Test(expected = ConnectException.class)
	public void listensOnThisMachineOnly() throws Exception {
		new Socket("127.0.0.2", proxyPort).close();
	}

	@Test
	public void chunkedResponseKeepsClosingChunk() throws Exception {
		String head = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n";
		// The closing zero-length chunk arrives 0.3 s after the first chunk and must still reach
		// the client.
		assertEquals(head + "5\r\nhello\r\n6\r\n world\r\n0\r\n\r\n", send("GET", serve(head, "5\r\nhello\r\n", "6\r\n world\r\n0\r\n\r\n"), ""));
	}

	/** Serves one request: reads its head and body, sends the parts 0.3 s apart, then the body back, and closes. */
	private static int serve(final String... parts) throws IOException {
		final ServerSocket server = new ServerSocket(0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Socket socket = server.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					int length = 0;
					// Headers end at the first empty line; "Content-Length: " is 16 characters, so
					// the substring from 16 is the number.
					for (String header; !(header = in.readLine()).isEmpty();) {
						length = header.startsWith("Content-Length: ") ? Integer.parseInt(header.substring(16)) : length;
					}
					char[] body = new char[length];
					// Loops until all body characters are in, since one read can return fewer.
					for (int read = 0; read < length; read += in.read(body, read, length - read)) {
					}
					OutputStream out = socket.getOutputStream();
					for (String part : parts) {
						out.write(part.getBytes("UTF-8"));
						out.flush();
						Thread.sleep(300);
					}
					out.write(new String(body).getBytes("UTF-8"));
					socket.close();
					server.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		// The socket is already bound, so a client can connect before the thread reaches accept.
		return server.getLocalPort();
	}

	/** Sends a request for the server's page through the proxy; gives all that comes back. */
	private static String send(String method, int serverPort, String body) throws IOException {
		Socket socket = new Socket("127.0.0.1", proxyPort);
		socket.setSoTimeout(5000);
		// The absolute-form request line is what a proxy receives; Content-Length is always sent,
		// even when it is 0.
		socket.getOutputStream().write((method + " http://127.0.0.1:" + serverPort + "/ HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes("UTF-8"));
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// Collects everything until end of stream, so the result is complete only once the
		// server's close has reached the client through the proxy.
		while ((count = in.read(buffer)) != -1) {
			response.write(buffer, 0, count);
		}
		socket.close();
		return response.toString("UTF-8");
	}
}
