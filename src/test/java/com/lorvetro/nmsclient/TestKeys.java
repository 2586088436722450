package com.lorvetro.nmsclient;

import java.io.File;

/** Test fixture: makes the key stores under the tests' working directory with stubs/make-keys.sh. */
public class TestKeys {
	public static void make() throws Exception {
		File script = new File(System.getProperty("basedir"), "stubs/make-keys.sh");
		Process p = new ProcessBuilder("bash", script.getPath(), "keys").inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("make-keys.sh failed");
		}
	}
}
