package org.briravio.mimosa.ops;

import org.briravio.stubs.ops.OpsStubServer;

/**
 * One OPS stand-in for the whole test JVM, set as the HTTP proxy the way a bridge caller does it:
 * Axis reads the proxy settings once, at its first call.
 */
public final class StubProxy {

	private static OpsStubServer stub;

	private StubProxy() {
	}

	public static synchronized void start() throws Exception {
		if (stub == null) {
			// Port 0 lets the system pick a free port. The server is created only once per JVM.
			stub = new OpsStubServer(0);
		}
		// Applied on every call, so a test that changed the proxy gets it back.
		MimosaSimpleBridge.setProxySettings("127.0.0.1", stub.getPort(), null, null);
	}

	public static int port() {
		return stub.getPort();
	}
}
