/*
 * Sends each text as one command line over a TCP connection to a local service, reconnecting after
 * any failure.
 */
package pl.renranix.gadacz.tts;

import java.io.OutputStream;
import java.net.Socket;

public class Expressivo implements SpeechSynthezier {
	
	private Socket socket;
	private OutputStream os;
	
	public Expressivo() {
		openSocket();
	}
	
	private void openSocket() {
		try {
			// the old connection, if any, is given up first
			if(socket!=null) {
				socket.close();
			}
			socket = new Socket("127.0.0.1",17024);	
			os = socket.getOutputStream();
		} catch (Exception e) {
		}
	}
	
	public void speak(String text) throws SpeachException {				
		try {
			if(os==null) {
				openSocket();
			}
			// Line breaks become spaces so each text stays one SayIt command ended by CRLF; the
			// bytes use the platform default charset.
			os.write(("SayIt|"+text.replaceAll("\n", " ").replaceAll("\r", " ")+"\r\n").getBytes());
		} catch (Exception e) {
			// Reconnects before rethrowing so the next speak tries a fresh socket.
			openSocket();
			throw new SpeachException(e);
		}				
		
	}

	public static void main(String[] args) throws Exception {
		SpeechSynthezier s = new Expressivo();
		s.speak("To jest test :-)");
		Thread.sleep(2000);
		s.speak("Toster");
		System.out.println("Toster");
	}
}
