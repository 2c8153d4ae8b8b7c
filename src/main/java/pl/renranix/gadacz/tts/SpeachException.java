/*
 * Checked exception raised when speaking fails, optionally wrapping the cause.
 */
package pl.renranix.gadacz.tts;

public class SpeachException extends Exception {

	public SpeachException() {
		super();
	}

	public SpeachException(Exception e) {
		super(e);
	}

}
