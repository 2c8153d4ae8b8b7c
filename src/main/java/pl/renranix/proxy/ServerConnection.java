/*
 * Serves one proxy client: reads the request line, works out host, port and path, and opens a
 * socket to that host. A plain HTTP request is relayed with its whole response. A CONNECT gets a
 * 200 reply, and two StreamCopier threads then pump bytes both ways. For a tunnel the finally
 * block leaves the streams open because the copiers close them; otherwise every stream is closed
 * when run ends.
 */
package pl.renranix.proxy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

public class ServerConnection implements Runnable {

	private Socket client;
	/**
	 * Shared list from Proxy, handed on to the tunnel copiers; may be null.
	 */
	private List<CommandListener> listeners;
	private String description;
	
	public ServerConnection(Socket client) {
		this(client, null);
	}
	
	public ServerConnection(Socket client, List<CommandListener> listeners){
		this.client = client; 
		this.listeners = listeners;
	}
	
	public void run() {	
        try {
			Proxy.addConnection(this);
			OutputStream clientOutputStream = client.getOutputStream();
			InputStream clientInputStream = client.getInputStream();
			boolean tunel = false;
			Socket socket = null;
			try {
				int port = 80;
				String addr = null;
				{
					String line = readLine(clientInputStream);
					this.description = Thread.currentThread().getName()+" "+line;
					String elems[] = line.split(" ");

					Proxy.log("len(elems)="+elems.length);

					Proxy.log(line);
					Proxy.log("!!!!"+Thread.currentThread()+" Method:"+elems[0]);

					addr = elems[1].substring(7);
					if("CONNECT".equals(elems[0])) {
						addr = elems[1];
						tunel = true;
					}
					int slashPos = addr.indexOf("/");
					String path = "";
					if(slashPos!=-1) {
						path = addr.substring(slashPos);
						addr = addr.substring(0, slashPos);
					} else {
						path = "/";
					}
					int colonPos = addr.indexOf(":");
					
					// For a tunnel the target itself stays as the second word, so the rebuilt line
					// is unchanged.
					if(tunel) {
						path = elems[1];
					}	

					Proxy.log("addr="+addr+" "+colonPos);

					// With no colon, or one at position 0, the port stays 80.
					if(colonPos>0) {
						port = Integer.valueOf(addr.substring(colonPos+1));
						addr = addr.substring(0,colonPos);
					}

					elems[1] = path;

					line = elems[0];
					for(int i=1;i<elems.length;++i)
					{
						line = line+" "+elems[i];
					}
					
					Proxy.log("====OPEN CONNECTION TO:"+addr+":"+port);
					socket = new Socket(InetAddress.getByName(addr),port);
					byte[] buffer = new byte[1024];
					OutputStream os = socket.getOutputStream();
					
					if(!tunel) {
						handleHTTPCommand(clientOutputStream, clientInputStream, line, port, addr, socket, buffer, os);
					} else {
						handleConnectCommand(clientOutputStream, clientInputStream, socket, os);
					}
				}
			} catch (Exception e) {
				// no copier has the streams, so they are closed below
				tunel = false;
				clientOutputStream.write("HTTP/1.1 404 Error\r\n\r\nError 404".getBytes());
				Proxy.log(e.getMessage());
				e.printStackTrace();
			} finally {
				if(!tunel) {
					clientOutputStream.close();       		
					clientInputStream.close();
					if(socket!=null) {
						socket.close();
					}
				}
			}
		} catch (Exception e1) {
			Proxy.log(e1.getMessage());
			e1.printStackTrace();
		}
		Proxy.removeConnection(this);
	}

	private void handleConnectCommand(OutputStream clientOutputStream, InputStream clientInputStream, Socket socket, OutputStream serverOutputStream) throws IOException {
		
		InputStream serverInputStream = socket.getInputStream();
		
		
		// The reply goes out before the rest of the request headers are read, and those headers
		// are not forwarded.
		clientOutputStream.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
		clientOutputStream.flush();       		
		Proxy.log("Tunel established");

		// skip the request headers up to the blank line (or end of stream)
		String header = readLine(clientInputStream);
		while(!"\r\n".equals(header) && header.length()>0)
		{
			Proxy.log("0@@@"+header);
			header = readLine(clientInputStream);
		}
		
		// Each copier gets the sockets in opposite order and its own input stream, which listeners
		// use to tell the directions apart; this method returns while they keep running.
		new Thread(new StreamCopier(serverInputStream, clientOutputStream, socket, client, listeners),"server->client").start();
		new Thread(new StreamCopier(clientInputStream, serverOutputStream, client, socket, listeners),"client->server").start();
	}

	private void handleHTTPCommand(OutputStream clientOutputStream,
			InputStream clientInputStream, String line, int port, String addr,
			Socket socket, byte[] buffer, OutputStream os) throws IOException {
		int readCount = 0;
		// The request line already ends in CRLF, so it is forwarded as is.
		os.write(line.getBytes());

		Proxy.log(Thread.currentThread()+" addr="+addr);
		Proxy.log(Thread.currentThread()+" port="+port);

		System.out.print(Thread.currentThread()+" "+line);

		// the request headers up to the blank line (or end of stream), then a body of Content-Length bytes
		int bodySize = 0;
		String header;
		// Each header line, the blank one included, is forwarded with its CRLF and scanned for
		// Content-Length.
		do {
			header = readLine(clientInputStream);
			bodySize = contentLength(header, bodySize);
			os.write(header.getBytes());
			readCount += header.length();
		} while(!"\r\n".equals(header) && header.length()>0);
		int count;
		// Copies at most one buffer per read and stops when the Content-Length count is reached or
		// the stream ends.
		while(bodySize>0 && (count = clientInputStream.read(buffer, 0, Math.min(buffer.length, bodySize)))>0) {
			os.write(buffer, 0, count);
			bodySize -= count;
			readCount += count;
		}

		Proxy.log(Thread.currentThread()+" Request size:"+(line.length()+readCount));	

		readCount = 0;
		String headers = "";

		String responseLine = " ";
		boolean chunked = false;
		int contentSize = 0;
		InputStream sIs = new BufferedInputStream(socket.getInputStream());
		// responseLine starts as a space so the loop runs; it ends after the line starting with CR
		// or at end of stream, and every line read, the blank one included, is kept in headers for
		// the client.
		while(responseLine.length()>0 && responseLine.charAt(0)!='\r')
		{
			responseLine = readLine(sIs);
			Proxy.log(responseLine);
			if(responseLine.indexOf(Proxy.TRANSFER_ENCODING_CHUNKED)!=-1) {
				chunked=true;
			}
			contentSize = contentLength(responseLine, contentSize);
			headers = headers + responseLine;
		}
		Proxy.log(Thread.currentThread()+" Response headers size:"+headers.length());
		

		// The whole response body is gathered in memory before anything goes to the client.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int size;
		if(chunked) {
			boolean firstChunk = true;
			while(true)
			{
				if(!firstChunk)
				{
					// Consumes the CRLF that ends the previous chunk's data.
					readLine(sIs);
				}
				responseLine = readLine(sIs);
				// Strips the CRLF and parses the rest as hex: 1a gives 26.
				size = Integer.valueOf(responseLine.substring(0,responseLine.length()-2),16);
				if(size==0) {
					// Final zero chunk; any trailer lines from the server are not read, and the
					// rebuilt body ends with an empty trailer.
					baos.write(((firstChunk?"" : "\r\n")+"0\r\n\r\n").getBytes());
					break;
				}
				byte [] buf = new byte[size];
				int toRead = size;
				ByteArrayOutputStream chunk = new ByteArrayOutputStream();
			
				// Stops early at end of stream, leaving a shorter chunk.
				while((readCount = sIs.read(buf, 0, toRead))>0) {
					toRead -= readCount;
					chunk.write(buf,0,readCount);
					if(toRead==0) {
						break;
					}
				}
				// Each chunk is written again with the size actually read, preceded by the CRLF
				// that closes the previous chunk.
				baos.write((
						(firstChunk?"" : "\r\n")+
						Integer.toHexString(chunk.size())+"\r\n").getBytes());
				firstChunk = false;
				baos.write(chunk.toByteArray());
			}
		} else {
			byte [] buf = new byte[contentSize];
			int toRead = contentSize;

			while((readCount = sIs.read(buf, 0, toRead))>0) {
				toRead -= readCount;
				baos.write(buf,0,readCount);
				if(toRead==0)
					break;
			}
			
			// Without a Content-Length, only bytes readable without blocking are copied, and the
			// loop ends as soon as none are available.
			if(contentSize==0 && sIs.available()>0)
			{
				Proxy.log("contentSize is 0, but sIs.available is "+sIs.available());
				
				ByteArrayOutputStream rest = new ByteArrayOutputStream();
				
				int value = 0;
				int len = 0;
				while(sIs.available()>0 && (value=sIs.read())!=-1)
				{
					rest.write(value);
					len++;
				}
				Proxy.log("copied "+len+" bytes");
				baos.write(rest.toByteArray());
			}
			
		}
		
		// Headers then body go to the client and every stream is closed, so each plain connection
		// carries one request.
		clientOutputStream.write(headers.getBytes());
		clientOutputStream.write(baos.toByteArray());
		baos.close();
		sIs.close();       		
		clientInputStream.close();       		
		clientOutputStream.close();
		os.close();
	}
	
	/**
	 * Reads bytes up to and including '\n', or until the end of the stream.
	 */
	private String readLine(InputStream in) throws IOException {
		int inByte = 0;
		// Bytes are collected in a 16384-byte array and decoded with the platform default charset;
		// an empty result means end of stream with nothing read, which the header loops treat as a
		// stop.
		byte bytes[] = new byte[16384];
		int bytesIdx = 0;
		int available = in.available();
		while(inByte!='\n') {
			Proxy.log("ReadLine, available "+available+" read byte is "+inByte);
			
			Proxy.log("in.available()="+in.available());
			inByte = in.read();
			if(inByte==-1)
				break;
			bytes[bytesIdx++] = (byte)inByte;
		}
		return new String(bytes,0,bytesIdx);
	}
	
	/**
	 * The length that a Content-Length header line gives, or size for any other line.
	 */
	private int contentLength(String header, int size) {
		// The prefix match is exact and case-sensitive; trim drops the CRLF, so Content-Length: 42
		// gives 42.
		return header.startsWith(Proxy.CONTENT_LENGTH) ? Integer.valueOf(header.substring(Proxy.CONTENT_LENGTH.length()).trim()) : size;
	}
	
	/**
	 * The description is set once run has read the request line: the thread name plus that line.
	 */
	public String toString() {
		if(description!=null) {
			return description;
		} else {
			return super.toString();
		}
	}

}
