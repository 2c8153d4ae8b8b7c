// Stand-in for the reader program that pl.renranix.gadacz.tts.Expressivo talks to. Instead of
// reading aloud, it prints the text of each "SayIt|text" line it gets on 127.0.0.1:17024.
// Start: java stubs/ExpressivoReader.java

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ExpressivoReader {

	public static void main(String[] args) throws IOException {
		ServerSocket server = new ServerSocket(17024, 50, InetAddress.getByName("127.0.0.1"));
		while (true) {
			final Socket socket = server.accept();
			// each connection is read on its own thread until the other side closes it
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						String line;
						while ((line = in.readLine()) != null) {
							if (line.startsWith("SayIt|")) {
								System.out.println(line.substring("SayIt|".length()));
							}
						}
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
}
