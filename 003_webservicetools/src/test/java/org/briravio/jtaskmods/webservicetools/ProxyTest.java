/*
 * Checks Proxy.set, given either a host:port string or a host and a port, together with the
 * separate enabled flag. It also checks the WebServiceToolsException messages for malformed,
 * unknown or unreachable addresses. Setting a proxy does not enable it. After each test the three
 * http.proxy system properties are cleared.
 */
package org.briravio.jtaskmods.webservicetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;

/**
 * Runs with the policy file stubs/ops.policy, which grants connections to ports from 1024 on
 * this machine only.
 */
public class ProxyTest {

	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.proxySet");
	}

	@Test
	public void setAndEnable() throws Exception {
		Proxy.set("localhost:8080");
		// A host name is resolved and stored as its IP address.
		assertEquals("127.0.0.1", Proxy.getHost());
		assertEquals(8080, Proxy.getPort());
		Proxy.set("127.0.0.1", 3128);
		assertEquals(3128, Proxy.getPort());
		assertFalse(Proxy.isEnabled());
		Proxy.setEnabled(true);
		assertTrue(Proxy.isEnabled());
		Proxy.setEnabled(false);
		assertFalse(Proxy.isEnabled());
	}

	@Test
	public void rejectedAddresses() {
		assertRejected("localhost8080", "Invalid address format");
		assertRejected("localhost:abc", "Invalid port format: abc");
		assertRejected("no.such.host.invalid:8080", "Unknown or invalid address \"no.such.host.invalid:8080\"");
		assertRejected("127.0.0.1:80", "Cannot access the proxy server \"127.0.0.1:80\"");
		// After only rejected calls the host is still unset, so a failed set stores nothing.
		assertEquals(null, Proxy.getHost());
	}

	private static void assertRejected(String address, String message) {
		try {
			Proxy.set(address);
			fail("WebServiceToolsException expected");
		} catch (WebServiceToolsException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}
}
