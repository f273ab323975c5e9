package com.zendanor.ftdiva1;

import com.android.volley.RequestQueue;
import com.brirelin.common.rest.RestProviderVolley;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import org.robolectric.util.ReflectionHelpers;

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

	/**
	 * Each test is a new process: the app's request queue (a process-wide singleton) would otherwise outlive the
	 * test, and a request whose answer the ended test never delivered would hold back every later request for the
	 * same URL (Volley waits for the one in flight).
	 */
	@After
	public void dropRequestQueue() {
		RestProviderVolley provider = RestProviderVolley.getInstance();
		if (provider != null) {
			((RequestQueue) ReflectionHelpers.getField(provider, "mRequestQueue")).stop();
			ReflectionHelpers.setStaticField(RestProviderVolley.class, "instance", null);
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}
}
