package pl.renranix.gadacz.debug;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.JList;

import pl.renranix.proxy.ServerConnection;

public class ConnectionsListWindow extends JFrame {

	/**
	 * Static, so every window shares one list. It is read on the timer thread while add and remove
	 * run on the caller's thread; the timer walks a copy, so a change never breaks its walk.
	 */
	private static final List<ServerConnection> list = new CopyOnWriteArrayList<ServerConnection>();

	private JList listOfConnections = new JList();

	public ConnectionsListWindow() {
		super();
		setLayout(new BorderLayout());
		add(listOfConnections, BorderLayout.CENTER);
		setSize(400, 300);
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				List<String> strings = new ArrayList<String>();
				for (ServerConnection connection : list) {
					strings.add(connection.toString());
				}
				listOfConnections.setListData(strings.toArray(new String[0]));
			}
		};
		Timer timer = new Timer();
		// Rebuilds the list display every 100 ms, starting at once, on the Timer's own thread.
		timer.scheduleAtFixedRate(task, 0, 100);
		setVisible(true);
	}

	public void addConnection(ServerConnection connection) {
		list.add(connection);
	}

	public void removeConnection(ServerConnection connection) {
		list.remove(connection);
	}

}
