package com.zendanor.ftdiva1;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.StubServer;

/**
 * Base of the tests that run the app: the stand-in server answers on the address the app's settings name.
 */
public abstract class ServerTest {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// the port is the app's setting; another run on this machine may hold it for a while
		for (int attempt = 0; ; attempt++) {
			try {
				server = StubServer.start(18089);
				return;
			} catch (java.net.BindException e) {
				if (attempt >= 600) throw e;
				Thread.sleep(1000);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}
}
