/*
 * Tests each synthesizer on its own: Expressivo writing to a socket on 17024 and failing without
 * one, and Dant writing to the clipboard.
 */
package pl.renranix.gadacz.tts;

import static org.junit.Assert.assertEquals;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SpeechSynthezierTest {

	@Test
	public void expressivoSendsOneLineToTheReader() throws Exception {
		ServerSocket readerServer = new ServerSocket(17024);
		try {
			Expressivo expressivo = new Expressivo();
			// Accepted after the constructor returns, so the connection is made when Expressivo is
			// created.
			Socket socket = readerServer.accept();
			socket.setSoTimeout(5000);
			// Line breaks become spaces, one per character: one\ntwo\r\nthree gives one two, then
			// two spaces, then three.
			expressivo.speak("one\ntwo\r\nthree");
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			assertEquals("SayIt|one two  three", reader.readLine());
		} finally {
			readerServer.close();
		}
	}

	@Test(expected = SpeachException.class)
	public void expressivoWithNoReaderThrows() throws Exception {
		// Expects nothing to be listening on 17024 during this test.
		new Expressivo().speak("nobody listens");
	}

	@Test
	public void dantPutsTextOnClipboard() throws Exception {
		new Dant().speak("Dzień dobry");
		assertEquals("Dzień dobry", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}
}
