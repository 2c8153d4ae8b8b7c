/*
 * Receives tunnel bytes; getCommand names the request method whose connections it wants.
 */
package pl.renranix.proxy;

import java.io.InputStream;

public interface CommandListener {
	
	public abstract String getCommand();
	
	public abstract void handle(byte[] bytes, int length, InputStream is);
	
}
