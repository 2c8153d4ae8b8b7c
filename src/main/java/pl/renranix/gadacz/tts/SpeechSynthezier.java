/*
 * Takes a text and delivers it, whether by socket, clipboard or not at all.
 */
package pl.renranix.gadacz.tts;

public interface SpeechSynthezier {
	public void speak(String text) throws SpeachException;
}
