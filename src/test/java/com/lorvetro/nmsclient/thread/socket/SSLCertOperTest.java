/*
 * Tests SSLCertOper in the working folder. getSSLContext must leave no descriptor open on
 * client_ks or client_ts, found by resolving each /proc/self/fd link. main must write all six
 * files in FILES, with key entries whose aliases carry the day's date and each side's certificate
 * in the other side's trust store.
 */
package com.lorvetro.nmsclient.thread.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvetro.nmsclient.TestKeys;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * SSLCertOper.main in the working folder: a server and a client key store, their certificates,
 * and each certificate in the other side's trust store.
 */
public class SSLCertOperTest {
	/**
	 * Deleted before and after main, so leftover files cannot pass the length checks.
	 */
	static final String[] FILES = { "server_ks", "server_ts", "client_ks", "client_ts", "server.cer", "client.cer" };

	static KeyStore load(String name, String pass) throws Exception {
		// The stores are JCEKS and open with the passwords "server" or "client".
		KeyStore ks = KeyStore.getInstance("JCEKS");
		FileInputStream in = new FileInputStream(name);
		ks.load(in, pass.toCharArray());
		in.close();
		return ks;
	}

	@Test
	public void getSSLContextLeavesNoStoreOpen() throws Exception {
		TestKeys.make();
		SSLCertOper.getSSLContext();
		// Works only on Linux: each entry links to an open file, and getCanonicalPath resolves it
		// to the real path.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			String target = fd.getCanonicalPath();
			assertFalse(target, target.endsWith("client_ks") || target.endsWith("client_ts"));
		}
	}

	@Test
	public void mainMakesKeyStoresAndCrossTrust() throws Exception {
		for (String f : FILES) {
			new File(f).delete();
		}
		SSLCertOper.main(new String[0]);
		for (String f : FILES) {
			assertTrue(f, new File(f).length() > 0);
		}
		// Aliases are "serverks" or "clientks" followed by today's date in yyyyMMdd form.
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		String server = "serverks" + day, client = "clientks" + day;
		KeyStore serverKs = load("server_ks", "server"), clientKs = load("client_ks", "client");
		assertTrue(serverKs.isKeyEntry(server));
		assertTrue(clientKs.isKeyEntry(client));
		assertEquals(serverKs.getCertificate(server), load("client_ts", "client").getCertificate(server));
		assertEquals(clientKs.getCertificate(client), load("server_ts", "server").getCertificate(client));
		for (String f : FILES) {
			new File(f).delete();
		}
	}
}
