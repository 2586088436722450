package com.lorvetro.nmsclient;

import com.lorvetro.master.StandInMaster;

import java.io.File;
import java.util.Properties;

import javax.net.ssl.SSLContext;

/**
 * Test fixture: makes the key stores under the tests' working directory with stubs/make-keys.sh,
 * and hands out the stand-in master's TLS context from them (server_ks, server_ts).
 */
public class TestKeys {
	public static void make() throws Exception {
		File script = new File(System.getProperty("basedir"), "stubs/make-keys.sh");
		// inheritIO sends the script's output to the test log, and a nonzero exit fails the
		// fixture.
		Process p = new ProcessBuilder("bash", script.getPath(), "keys").inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("make-keys.sh failed");
		}
	}

	public static SSLContext masterContext() throws Exception {
		// Each call builds a new context from the stores make() wrote, so make() must run first.
		return new StandInMaster(new Properties()).getSSLContext();
	}
}
