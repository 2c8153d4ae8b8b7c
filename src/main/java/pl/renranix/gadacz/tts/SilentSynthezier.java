/*
 * A synthesizer that does nothing with the text it is given.
 */
package pl.renranix.gadacz.tts;

public class SilentSynthezier implements SpeechSynthezier {
	@Override
	public void speak(String text) throws SpeachException {
	}
}
