/*
 * Checks that the synthesizer falls back to Expressivo when no config file exists in a fresh
 * user.home, and when the saved name is empty.
 */
package pl.renranix.gadacz.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigurationTest {

	@Test
	public void missingFileOrEmptyFirstLineGivesExpressivo() throws Exception {
		File home = Files.createTempDirectory("gadacz").toFile();
		System.setProperty("user.home", home.getPath());
		assertEquals("Expressivo", Configuration.getSpeechSynthezier());

		Configuration.saveSynthezierName("");
		assertEquals("Expressivo", Configuration.getSpeechSynthezier());
	}
}
