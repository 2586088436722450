package com.lorvetro.nmsclient;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test fixture: makes the key stores under the tests' working directory with stubs/make-keys.sh,
 * and the master's TLS context from them (server_ks, server_ts).
 */
public class TestKeys {
	public static void make() throws Exception {
		File script = new File(System.getProperty("basedir"), "stubs/make-keys.sh");
		Process p = new ProcessBuilder("bash", script.getPath(), "keys").inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("make-keys.sh failed");
		}
	}

	public static SSLContext masterContext() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(store("keys/server_ks"), "server".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(store("keys/server_ts"));
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return ctx;
	}

	static KeyStore store(String path) throws Exception {
		KeyStore ks = KeyStore.getInstance("JCEKS");
		ks.load(new FileInputStream(path), "server".toCharArray());
		return ks;
	}
}
