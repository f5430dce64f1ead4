/*
 * Writes a um_proxy.props holding a user name and a plain password, then asks the console's proxy
 * command which proxy the agent uses. Between calls it reads the file back to see how the password
 * is stored. At the end it writes a um_instance.config that carries only a key store password, and
 * the provider gives null.
 */
package com.zoho.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zoho.tools.util.CryptoHelper;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** DefaultProxyProvider reads conf/um_proxy.props and stores a plain password encrypted. */
class ProxyProviderJobTest {

	@Test
	void plainPasswordIsStoredEncryptedAndStillUsed() throws Exception {
		try (DeltaTestSupport t = new DeltaTestSupport("proxy"); ServerRun run = t.start()) {
			t.setup.publish("101 1.7.0 1.7.1");
			t.conf("um_proxy.props", "PROXY_USERNAME=agent", "PROXY_PASSWORD=secret");
			Path props = t.setup.home.resolve("conf/um_proxy.props");
			// The expected answer is host:port, then the user name, then the password, each
			// separated by a space.
			String expected = "127.0.0.1:" + t.server.getProxyPort() + " agent secret";
			assertEquals(expected, run.call("proxy"));
			String encrypted = password(props);
			assertFalse(Files.readString(props).contains("secret"));
			CryptoHelper.initialize("delta-sample-key");
			assertEquals("secret", CryptoHelper.decrypt(encrypted));

			assertEquals(expected, run.call("proxy"));
			// The second read finds the stored value already encrypted, so it leaves the file
			// unchanged.
			assertEquals(encrypted, password(props), "an encrypted password is not written again");
			run.call("start");
			run.await("DA010 auth-1.7.0-to-1.7.1.ppm");

			Files.writeString(t.setup.home.resolve("conf/um_instance.config"), "KeyStorePassword=delta-keystore\n");
			// With um_instance.config naming only a key store password, no proxy is given and the
			// missing key is logged.
			assertEquals("null", run.call("proxy"));
			run.await("Encryption key is not given");
		}
	}

	/**
	 * Files.readString and Properties.load undo escaped characters, so the stored value is
	 * compared as text and not as raw file bytes.
	 */
	private static String password(Path props) throws Exception {
		Properties properties = new Properties();
		properties.load(new StringReader(Files.readString(props)));
		return properties.getProperty("PROXY_PASSWORD");
	}
}
