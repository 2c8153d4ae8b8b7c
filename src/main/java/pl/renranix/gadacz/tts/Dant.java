/*
 * Puts the text on the system clipboard, as both contents and owner, instead of speaking it.
 */
package pl.renranix.gadacz.tts;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

public class Dant implements SpeechSynthezier {
	public void speak(String text) throws SpeachException {
		StringSelection selection = new StringSelection(text);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}
}
