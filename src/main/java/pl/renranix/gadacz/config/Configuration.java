/*
 * Keeps the chosen synthesizer name as the first line of a file in the user's home directory.
 * Reads fall back to Expressivo, writes overwrite the file, and any I/O error is ignored.
 */
package pl.renranix.gadacz.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class Configuration {

	public static String getConfigFilePath() {
		// The file nowyGadacz.cfg in the home directory.
		return System.getProperty("user.home") + File.separator + "nowyGadacz.cfg";
	}

	/**
	 * A missing file, a read error or an empty first line all give the default.
	 */
	public static String getSpeechSynthezier() {
		String synth = null;
		try {
			BufferedReader br = new BufferedReader(new FileReader(getConfigFilePath()));
			synth = br.readLine();
			br.close();
		} catch (Exception e) {
			// silent
		}
		if (synth == null || "".equals(synth)) {
			synth = "Expressivo";
		}
		return synth;
	}

	public static void saveSynthezierName(String name) {
		try {
			FileWriter fw = new FileWriter(getConfigFilePath());
			fw.write(name + "\n");
			fw.close();
		} catch (Exception e) {
			// silent
		}
	}
}
