/*
 * Runs a system-tray program that passes a chosen speech synthesizer to a message handler attached
 * to a local proxy. The constructor reads the saved synthesizer name and shows a timed info
 * window. It then builds the tray menu and gives the handler its synthesizer, registering the
 * handler with the proxy before the proxy starts listening on port 8081. A menu pick updates the
 * handler's synthesizer, the synth field and the saved configuration together, so the About window
 * and the next start see the same choice. A background thread then checks for a newer version,
 * retrying with growing pauses until a request gets through.
 */
package pl.renranix.gadacz;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import pl.renranix.gadacz.config.Configuration;
import pl.renranix.gadacz.gg.GGSendAndRecvMessage;
import pl.renranix.gadacz.tts.Dant;
import pl.renranix.gadacz.tts.Expressivo;
import pl.renranix.gadacz.tts.SilentSynthezier;
import pl.renranix.gadacz.tts.SpeechSynthezier;
import pl.renranix.proxy.Proxy;

public class Gadacz {

	public static final String VERSION = "0.5.2";

	/**
	 * Name of the current synthesizer. It starts from the saved configuration, is rewritten on
	 * each menu pick, and is read by the About item.
	 */
	private String synth = "";

	public Gadacz() throws Exception {
		Proxy proxy = new Proxy();

		// pobranie konfiguracji
		synth = Configuration.getSpeechSynthezier();

		// Insertion order fixes the order of the synthesizer items in the tray menu. The keys also
		// serve as the item labels, the saved names and the text spoken on selection.
		final Map<String, SpeechSynthezier> syntheziers = new LinkedHashMap<String, SpeechSynthezier>();
		syntheziers.put("Expressivo", new Expressivo());
		syntheziers.put("Dant", new Dant());
		syntheziers.put("Cisza", new SilentSynthezier());
		// a saved name that is not in the menu gives the default, as a missing one does
		if (!syntheziers.containsKey(synth)) {
			synth = "Expressivo";
		}

		// banner powitalny
		showWelcomeBanner(synth);

		Map<String,MenuItem> menuItems = new LinkedHashMap<>();
		// Built with its own Dant instance. The synthesizer actually used is set from the
		// configured name in setCurrentSynthezier further down.
		final GGSendAndRecvMessage ggSendAndRecvMessage = new GGSendAndRecvMessage(new Dant());

		// ikona w trayu
		PopupMenu menu = new PopupMenu("Nowy Gadacz");

		// akcja wyboru syntezatora mowy
		ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The clicked item is found by identity against menuItems, because labels change
				// when the selection word is appended.
				Object eventSource = e.getSource();
				SpeechSynthezier synthezier = null;
				String name = "";
				// The matching item is relabelled with its name plus a selection word, and every
				// other item is reset to its bare name. For example, picking Cisza gives the label
				// "Cisza wybrana".
				for (Map.Entry<String, MenuItem> entry : menuItems.entrySet()) {
					if (entry.getValue() == eventSource) {
						name = entry.getKey();
						synthezier = syntheziers.get(name);
						String selectedStr = getSelectedStr(name);
						entry.getValue().setLabel(name + " " + selectedStr);
					} else {
						entry.getValue().setLabel(entry.getKey());
					}
				}
				ggSendAndRecvMessage.setSynthesier(synthezier);
				synth = name;
				// Speaking the name confirms the pick aloud. A failure here is only printed, so
				// the choice is still saved below.
				try {
					synthezier.speak(name);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// zapis konfiguracji
				Configuration.saveSynthezierName(name);
			}
		};

		// menu dla syntezatorow
		for (Map.Entry<String, SpeechSynthezier> entry : syntheziers.entrySet()) {
			MenuItem menuItem = new MenuItem(entry.getKey());
			menuItem.addActionListener(actionListener);
			menuItems.put(entry.getKey(), menuItem);
			menu.add(menuItem);
		}

		// wyswietlanie instrukcji
		MenuItem instruction = new MenuItem("Instrukcja obsługi");
		instruction.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					Desktop.getDesktop().browse(new URI("http://help.example/Home/NowyGadacz"));
				} catch (Exception e1) {
				}
			}
		});

		// wyswietlanie bloga
		MenuItem blog = new MenuItem("Odwiedź mój blog");
		blog.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					Desktop.getDesktop().browse(new URI("http://blog.example?zGadaczaV0_52"));
				} catch (Exception e1) {
				}
			}
		});

		// wyswietlanie strony z kontaktem
		MenuItem contact = new MenuItem("Kontakt z autorem");
		contact.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					Desktop.getDesktop().browse(new URI("http://contact.example/kontakt?zGadaczaV0_52"));
				} catch (Exception e1) {
				}
			}
		});

		// wyswietlanie okienka z informacja o programie
		MenuItem about = new MenuItem("O programie...");
		about.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				getAboutWindow(synth);
			}
		});

		// zamykanie programu
		MenuItem exit = new MenuItem("Zamknij");
		exit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}
		});

		// przyczepienie poszczegolnych pozycji do menu
		menu.addSeparator();
		menu.add(instruction);
		menu.add(blog);
		menu.add(contact);
		menu.add(about);
		menu.addSeparator();
		menu.add(exit);

		// Blank 16x16 transparent image, kept as the tray icon when the resource cannot be read.
		Image img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB_PRE);

		InputStream is = getClass().getClassLoader().getResourceAsStream("NowyGadacz.gif");
		// The icon comes from a single read of at most 10 KiB. Any failure, including a missing
		// resource, leaves the blank image in place.
		byte buf[] = new byte[10 * 1024];
		try {
			int size = is.read(buf);
			is.close();
			img = new ImageIcon(Arrays.copyOf(buf, size)).getImage();
		} catch (Exception e1) {
		}

		SystemTray.getSystemTray().add(new TrayIcon(img, "Nowy Gadacz :-) v" + VERSION, menu));

		// Must run before startProxy so the handler is registered before connections arrive. The
		// earlier fallback to Expressivo guarantees that synth is a key of both maps.
		setCurrentSynthezier(proxy, synth, ggSendAndRecvMessage, syntheziers, menuItems);

		// nasluchiwanie polaczen przez proxy
		proxy.startProxy(8081);

		// sprawdzanie aktualizacji
		(new Thread(new Runnable() {

			@Override
			public void run() {

				boolean tryAgain = true;
				// Pause in minutes after a failed attempt. The sequence is 2, 4, 8, 16, 32, then
				// 64 for every later attempt, since doubling stops once the value is not under 60.
				int minutes = 2;
				while (tryAgain) {
					try {
						String checkUpdates = "http://updates.example/versions/NowyGadaczUpdates?currVer=" + Gadacz.VERSION;
						BufferedReader br = new BufferedReader(new InputStreamReader(new URL(checkUpdates).openStream()));
						// Cleared once the stream opens. From then on the loop ends after this
						// pass, even if a later step throws and causes one more pause.
						tryAgain = false;
						// The first response line holds the available version. The second line is
						// an optional link, opened in the browser only when it starts with http.
						String avVersion = br.readLine();
						String linkToInfo = "";
						try {
							linkToInfo = br.readLine();
						} catch (Exception e) {
						}
						br.close();
						// Compared part by part, where the longer number is the greater, so "0.10.0"
						// counts as newer than "0.5.2"; past the common parts the longer version is newer.
						String[] avParts = avVersion.split("\\.");
						String[] currParts = Gadacz.VERSION.split("\\.");
						int newer = 0;
						for (int i = 0; newer == 0 && i < Math.min(avParts.length, currParts.length); i++) {
							// Parts of equal length fall back to string order, which for digit
							// strings matches numeric order; for example, "5" against "4" gives a
							// positive result.
							newer = avParts[i].length() != currParts[i].length() ? avParts[i].length() - currParts[i].length() : avParts[i].compareTo(currParts[i]);
						}
						if (newer == 0) {
							newer = avParts.length - currParts.length;
						}
						if (newer > 0) {
							String msg = "Dostępna jest nowa (" + avVersion + ") wersja Nowego Gadacza!!!\n";
							msg += "\nW celu pobrania udaj się na mojego bloga [możesz to zrobić poprzez jedną z opcji w menu Nowego Gadacza].";
							JOptionPane.showMessageDialog(null, msg, "Informacja o nowej wersji", JOptionPane.INFORMATION_MESSAGE);
							if (linkToInfo.startsWith("http")) {
								try {
									Desktop.getDesktop().browse(new URI(linkToInfo));
								} catch (Exception e) {
								}
							}
						}
					} catch (Exception e) {
						try {
							Thread.sleep(minutes * 60 * 1000);
							if (minutes < 60) {
								minutes *= 2;
							}
						} catch (InterruptedException e1) {
						}
					}
				}

			}
		})).start();

	}

	/**
	 * Chooses the Polish adjective form for the label suffix from the name's last letter.
	 * Expressivo gives wybrane, Cisza gives wybrana, and any other ending, such as Dant, gives
	 * wybrany.
	 */
	private String getSelectedStr(String name) {
		Map<String, String> selectedStrings = new HashMap<String, String>();
		selectedStrings.put("o", "wybrane");
		selectedStrings.put("a", "wybrana");
		String selectedStr = selectedStrings.get(name.substring(name.length() - 1));
		if (selectedStr == null) {
			selectedStr = "wybrany";
		}
		return selectedStr;
	}

	/**
	 * Opens the About window on its own thread as a start banner and hides it after 10 seconds
	 * through a timer. The window is hidden, not disposed.
	 */
	private void showWelcomeBanner(final String synth) {
		(new Thread(new Runnable() {

			@Override
			public void run() {
				final JFrame frame = getAboutWindow(synth);
				Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						frame.setVisible(false);
					}
				};

				timer.schedule(task, 10 * 1000);
			}
		})).start();
	}

	/**
	 * Each call builds and shows a new window listing the version, the given synthesizer name and
	 * the current year. The close button only hides the window.
	 */
	private JFrame getAboutWindow(String synth) {
		String msg = "Nowy Gadacz jest obecnie w fazie testów, dlatego może działać dziwnie, albo nie działać w ogóle.\n\n";
		msg += "Informacje o najnowszej wersji znajdziesz zawsze na moim blogu.\n\n";
		msg += "\n\nTwoja konfiguracja:\nWersja Nowego Gadacza: " + VERSION + "\nNowy Gadacz będzie używał syntezatora: " + synth;
		msg += "\n\nWięcej szczegółów o Nowy Gadaczu i innych moich \"produktach\" znajdziesz na moim blogu http://blog.example\n";
		msg += "Powiedz mi co myślisz o Nowy Gadaczu.";
		msg += "\n\n\n(c) 2002-" + Calendar.getInstance().get(Calendar.YEAR) + " by Jan Nowak";

		JFrame frame = new JFrame("Informacje");
		frame.setLayout(new BorderLayout());
		JTextArea textArea = new JTextArea(msg);
		textArea.setEditable(false);
		textArea.setWrapStyleWord(true);
		frame.setSize(700, 400);
		frame.add(textArea);
		JButton closeButton = new JButton("Zamknij");
		frame.add(closeButton, BorderLayout.SOUTH);
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.setVisible(false);
			}
		});
		frame.setVisible(true);
		frame.toFront();
		return frame;
	}

	/**
	 * Applies the starting choice: it gives the handler its synthesizer, registers the handler
	 * with the proxy and marks the matching menu item. This mirrors a menu pick, except that
	 * nothing is spoken or saved.
	 */
	private void setCurrentSynthezier(Proxy proxy, final String synth, final GGSendAndRecvMessage ggSendAndRecvMessage, final Map<String, SpeechSynthezier> syntheziers, Map<String, MenuItem> menuItems) {
		ggSendAndRecvMessage.setSynthesier(syntheziers.get(synth));
		proxy.addListener(ggSendAndRecvMessage);
		String selectedStr = getSelectedStr(synth);
		menuItems.get(synth).setLabel(synth + " " + selectedStr);
	}

	/**
	 * All setup happens in the constructor. The tray menu's exit item is what ends the process.
	 */
	public static void main(String[] args) throws Exception {
		new Gadacz();
	}

}
