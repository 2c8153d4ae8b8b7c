/*
 * Runs an HTTP proxy on the loopback interface. main picks port 8081 or the single argument, and
 * startProxy starts an accept thread that gives each client a ServerConnection on its own thread.
 * A client gets the listeners registered before it is accepted. The debug window and logging act
 * only when debug is set.
 */
package pl.renranix.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import pl.renranix.gadacz.debug.ConnectionsListWindow;

public class Proxy {

	final static String TRANSFER_ENCODING_CHUNKED = "Transfer-Encoding: chunked";
	final static String CONTENT_LENGTH = "Content-Length: "; 
	
	public static ConnectionsListWindow debugWindow;	

	private static boolean debug = false;
	
	static {
		if(debug)
			debugWindow = new ConnectionsListWindow();	
	}
	
	/**
	 * Prefixes the current thread so lines from interleaved connections can be told apart.
	 */
	static void log(String message) {
		if(debug)
			System.out.println(Thread.currentThread()+" "+message);
	}
	
	public static void main(String[] args) throws IOException
	{
		int port = 8081;
		if(args.length==1)
		{
			port = Integer.valueOf(args[0]);
		}
		
		Proxy proxy = new Proxy();
		proxy.startProxy(port);
		
	}
	
	
	/**
	 * Created lazily and passed by reference to each ServerConnection, so clients accepted before
	 * the first addListener get null.
	 */
	private List<CommandListener> listeners;	
	
	public void addListener(CommandListener commandListener) {
		if(listeners==null) {
			this.listeners = new ArrayList<CommandListener>();
		}
		this.listeners.add(commandListener);
	}
	
	public void removeListener(CommandListener commandListener) {
		if(listeners==null) {
			this.listeners = new ArrayList<CommandListener>();
		}
		this.listeners.remove(commandListener);
	}	
	
	public void startProxy(int port) throws IOException {
		
		log("Start on port "+port);
		
		// this machine only, so that no other host can relay through it
		final ServerSocket servSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		// Runs once, giving a single thread that accepts clients forever; a failed accept is
		// printed and the loop goes on.
		for(int i=0;i<1;++i) {
			new Thread(new Runnable() {
				public void run() {
					while(true) {
						try {
							Socket client = servSocket.accept();
							Thread t = new Thread(new ServerConnection(client, listeners));
							t.start();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}

	public static void removeConnection(ServerConnection serverConnection) {
		if(debug)
			debugWindow.removeConnection(serverConnection);
	}

	public static void addConnection(ServerConnection serverConnection) {
		if(debug)
			debugWindow.addConnection(serverConnection);
	}
}
