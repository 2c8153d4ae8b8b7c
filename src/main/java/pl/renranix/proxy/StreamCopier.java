/*
 * Pumps one direction of a tunnel: each chunk read is written and flushed to the other side, then
 * handed to CONNECT listeners on this same thread, so a slow listener holds up forwarding. Copying
 * ends at end of stream, on an error, or when either socket is closed, and then both streams are
 * closed.
 */
package pl.renranix.proxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

class StreamCopier implements Runnable
{
	
	private InputStream is;
	private OutputStream os;
	private Socket socket; 
	private Socket client;
	private List<CommandListener> listeners;
	
	public StreamCopier(InputStream is, OutputStream os, Socket socket, Socket client, List<CommandListener> listeners) {
		this.is = is;
		this.os = os;
		this.socket = socket;
		this.client = client;
		this.listeners = listeners;
	}
	
	public void run()
	{	
		boolean terminate = false;
		Proxy.log(Thread.currentThread()+" "+socket.getInetAddress());
		// Closing a socket's stream closes the socket, so once the opposite copier closes its
		// streams this loop stops too.
		while(socket.isConnected() && client.isConnected() && !terminate && !socket.isClosed() && !client.isClosed())
		{
			int readCount;
			// A fresh buffer on each pass means an array given to listeners is never overwritten
			// by a later read.
			byte buffer[] = new byte[1024];
			if(is==null){
				terminate=true;
				continue;
			}
			try {
				readCount = is.read(buffer);
				if(readCount>=0) {
					os.write(buffer, 0, readCount);
					os.flush();
					Proxy.log(Thread.currentThread().getName()+" copied "+readCount+" bytes");
					sendToListeners(buffer, readCount, is);
		
				} else {
					break;
				}
			} catch(Exception e) {
				Proxy.log("Exeption in "+Thread.currentThread());
				e.printStackTrace();
				terminate = true;
			}
		}
		try {
			is.close();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendToListeners(byte[] bytes, int length,
			InputStream is) {
		if(listeners!=null){
			for(CommandListener listener : listeners){
				if("CONNECT".equals(listener.getCommand()))
					listener.handle(bytes, length, is);
			}
		}
	}
}
