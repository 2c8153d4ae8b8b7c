/*
 * Base for listeners that want bytes from CONNECT tunnels, which StreamCopier selects by this
 * name.
 */
package pl.renranix.proxy;

public abstract class ConnectCommandListener implements CommandListener {

	@Override
	public String getCommand() {
		return "CONNECT";
	}

}
