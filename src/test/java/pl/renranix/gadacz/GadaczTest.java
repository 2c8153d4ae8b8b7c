/*
 * Starts the tray program once for the whole class through Gadacz.main. Before that, it points
 * user.home at a fresh temporary directory and opens the reader socket on 17024. It also routes
 * HTTP proxy traffic to a local server that reports version 0.6.0. The tests click tray menu items
 * by calling their listeners, push chat packets through the program's proxy on 8081, and check the
 * reader socket, the clipboard and open windows. All tests share this one running program, so each
 * selects the synthesizer it needs before checking output.
 */
package pl.renranix.gadacz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import pl.renranix.gadacz.config.Configuration;

/**
 * Runs the tray program once, as main does, with the reader program and the update server played
 * by this test.
 */
public class GadaczTest {

	/**
	 * Temporary directory used as user.home, where the test expects nowyGadacz.cfg to be written.
	 */
	private static File home;
	private static ServerSocket readerServer;
	/**
	 * Lines the program sends on its one reader connection; reads time out after 5 s, so a missing
	 * line fails the test instead of hanging it.
	 */
	private static BufferedReader reader;
	private static HttpServer updateServer;

	@BeforeClass
	public static void startTrayProgram() throws Exception {
		home = Files.createTempDirectory("gadacz").toFile();
		// Set before the first save and before main, so the configuration lands in the temporary
		// directory and not in the real home.
		System.setProperty("user.home", home.getPath());
		// a name that is not in the menu: the program starts with the default
		Configuration.saveSynthezierName("Nieznany");
		updateServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		updateServer.createContext("/versions/NowyGadaczUpdates", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "0.6.0\n".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		updateServer.start();
		// HTTP requests that honour these standard proxy properties reach the update server
		// whatever host they name; they arrive in absolute form, and their path still matches the
		// context above.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(updateServer.getAddress().getPort()));
		// Bound before main, so the program's connection to the reader port waits in the backlog
		// until the accept below takes it.
		readerServer = new ServerSocket(17024);

		Gadacz.main(new String[0]);

		Socket readerSocket = readerServer.accept();
		readerSocket.setSoTimeout(5000);
		reader = new BufferedReader(new InputStreamReader(readerSocket.getInputStream(), "UTF-8"));
	}

	@AfterClass
	public static void stopServers() throws IOException {
		readerServer.close();
		updateServer.stop(0);
	}

	@Test
	public void trayMenuSwitchesSavesAndShowsSynthesizer() throws Exception {
		TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
		assertEquals("Nowy Gadacz :-) v0.5.2", icon.getToolTip());

		// Items are found by label prefix, so after selection the same call still finds the
		// relabelled Dant wybrany item.
		click(item("Dant"));
		assertEquals("Dant wybrany", item("Dant").getLabel());
		assertEquals("Expressivo", item("Expressivo").getLabel());
		// The choice is checked both through Configuration and as the raw file, which must hold
		// exactly the line Dant.
		assertEquals("Dant", Configuration.getSpeechSynthezier());
		assertEquals("Dant\n", new String(Files.readAllBytes(new File(home, "nowyGadacz.cfg").toPath()), "UTF-8"));

		// messages now land on the clipboard, Polish letters decoded from windows-1250
		Socket[] ends = tunnel();
		pass(ends[0], ends[1], packet(0x2d, "Cześć, jak się masz?"));
		String clipboard = "";
		// Polls up to 50 times 100 ms, since the text reaches the clipboard some time after the
		// packet has passed the tunnel.
		for (int i = 0; i < 50 && !clipboard.startsWith("Cze"); i++) {
			Thread.sleep(100);
			clipboard = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		}
		assertEquals("Cześć, jak się masz?", clipboard);

		click(item("O programie..."));
		boolean shown = false;
		for (Window window : Window.getWindows()) {
			// The About window is found by its title; the first component of its content pane must
			// be the text area, or the cast fails.
			if (window instanceof JFrame && window.isVisible() && "Informacje".equals(((JFrame) window).getTitle())) {
				String text = ((JTextArea) ((JFrame) window).getContentPane().getComponent(0)).getText();
				shown |= text.contains("Nowy Gadacz będzie używał syntezatora: Dant");
			}
		}
		assertTrue(shown);
	}

	@Test
	public void readsSentAndReceivedMessagesAloud() throws Exception {
		// Selecting Expressivo first keeps this test independent of the order JUnit runs tests in;
		// the reader is expected to hear the synthesizer's name first.
		click(item("Expressivo"));
		assertEquals("SayIt|Expressivo", reader.readLine());
		Socket[] ends = tunnel();
		// sent messages go from the client (ends[0]) to the server, received ones the other way
		Object[][] messages = { { 0x2d, "hello from the client" }, { 0x2e, "hello from the server" }, { 0x0b, "oksend" }, { 0x0a, "okrecv" } };
		for (Object[] message : messages) {
			int type = (Integer) message[0];
			// Types 0x2d and 0x0b travel from client to server, 0x2e and 0x0a the other way; each
			// must come out as one SayIt line with its text.
			boolean sent = type == 0x2d || type == 0x0b;
			pass(ends[sent ? 0 : 1], ends[sent ? 1 : 0], packet(type, (String) message[1]));
			assertEquals("SayIt|" + message[1], reader.readLine());
		}
		// a packet whose first read holds under 4 bytes
		byte[] split = packet(0x0b, "split");
		// Only 2 bytes arrive first, not even a whole type field, so the program has to wait for
		// the rest before reading the packet.
		pass(ends[0], ends[1], Arrays.copyOf(split, 2));
		pass(ends[0], ends[1], Arrays.copyOfRange(split, 2, split.length));
		assertEquals("SayIt|split", reader.readLine());
		// two packets in one read
		byte[] first = packet(0x0a, "first");
		byte[] second = packet(0x0a, "second");
		pass(ends[1], ends[0], ByteBuffer.allocate(first.length + second.length).put(first).put(second).array());
		assertEquals("SayIt|first", reader.readLine());
		assertEquals("SayIt|second", reader.readLine());
	}

	@Test
	public void updateCheckShowsNewerVersion() throws Exception {
		// Waits up to 100 times 100 ms for the dialog about the newer version, opened after the
		// check made at start.
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isVisible() && "Informacja o nowej wersji".equals(((JDialog) window).getTitle())) {
					JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
					assertTrue(pane.getMessage().toString().contains("(0.6.0)"));
					return;
				}
			}
			Thread.sleep(100);
		}
		fail("no dialog about the new version");
	}

	/**
	 * Returns the first popup item whose label starts with the given text, or fails the test with
	 * an AssertionError.
	 */
	private static MenuItem item(String label) {
		PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (menu.getItem(i).getLabel().startsWith(label)) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	private static void click(MenuItem item) {
		// Calls the first listener directly on the test thread, so its own work has run by the
		// time this returns.
		item.getActionListeners()[0].actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
	}

	/** Opens a CONNECT tunnel through the proxy on 8081; gives the client's and the server's ends. */
	private static Socket[] tunnel() throws IOException {
		// Listens on a free port and is closed once its single connection is accepted.
		ServerSocket chatServer = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", 8081);
		client.setSoTimeout(5000);
		client.getOutputStream().write(("CONNECT 127.0.0.1:" + chatServer.getLocalPort() + " HTTP/1.0\r\n\r\n").getBytes("UTF-8"));
		String established = "HTTP/1.0 200 Connection established\r\n\r\n";
		byte[] reply = new byte[established.length()];
		// Reads exactly the length of the expected reply, so no tunnel data is consumed with it.
		new DataInputStream(client.getInputStream()).readFully(reply);
		assertEquals(established, new String(reply, "UTF-8"));
		Socket server = chatServer.accept();
		server.setSoTimeout(5000);
		chatServer.close();
		return new Socket[] { client, server };
	}

	/** Writes the bytes at one end of the tunnel; they must reach the other end unchanged. */
	private static void pass(Socket from, Socket to, byte[] bytes) throws IOException {
		OutputStream os = from.getOutputStream();
		os.write(bytes);
		os.flush();
		// readFully waits for exactly the written count and fails on the 5 s timeout or at end of
		// stream.
		byte[] arrived = new byte[bytes.length];
		new DataInputStream(to.getInputStream()).readFully(arrived);
		assertArrayEquals(bytes, arrived);
	}

	/**
	 * A message packet, little-endian: type, length, the fields before the text (recipient,
	 * sequence, [time,] class), for the newer types the offsets of the plain text and of the
	 * attributes after it, then the windows-1250 text ended by a zero.
	 */
	private static byte[] packet(int type, String text) throws IOException {
		byte[] plain = text.getBytes("windows-1250");
		// Sent types carry three fields before the text, received types four.
		int fields = type == 0x2d || type == 0x0b ? 3 : 4;
		boolean newer = type == 0x2d || type == 0x2e;
		// For 0x2d with text hi: textOffset is (3 + 2) * 4 = 20, the buffer is 8 + 20 + 2 + 1 = 31
		// bytes, and the length is 23. For 0x0a: textOffset is 4 * 4 = 16.
		int textOffset = (fields + (newer ? 2 : 0)) * 4;
		ByteBuffer packet = ByteBuffer.allocate(8 + textOffset + plain.length + 1).order(ByteOrder.LITTLE_ENDIAN);
		// The length counts everything after the 8-byte type and length header, including the
		// closing zero.
		packet.putInt(type).putInt(textOffset + plain.length + 1);
		for (int i = 0; i < fields; i++) {
			packet.putInt(1234567 + i);
		}
		if (newer) {
			// Offsets count from the end of that header; the attributes offset equals the length,
			// so these packets carry no attributes.
			packet.putInt(textOffset).putInt(textOffset + plain.length + 1);
		}
		return packet.put(plain).put((byte) 0).array();
	}
}
