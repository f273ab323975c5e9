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
		server = StubServer.start(18089);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}
}
