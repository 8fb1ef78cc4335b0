/*
 * Small replacement for libsuperuser's Shell (eu.chainfire.libsuperuser), which no registry here
 * serves: SU.available() asks the system whether a working "su" gives a root shell.
 */
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class Shell {

	public static class SU {

		/**
		 * Runs "su -c id" and answers true only when it ends well and reports uid 0. Spawns a
		 * process, so callers keep it off the UI thread.
		 */
		public static boolean available() {
			try {
				Process process = new ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start();
				BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				boolean root = false;
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					root |= line.contains("uid=0");
				}
				return process.waitFor() == 0 && root;
			} catch (Exception e) {
				return false;
			}
		}
	}
}
