package com.mm.android.dhproxy.client;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Port 0 asks for any free port, so dev holds the port actually bound.
	 */
	private final ServerSocket device = new ServerSocket(0);
	private final int dev = device.getLocalPort();
	private final DHProxyClient client = new DHProxyClient();

	public AppTest() throws IOException {
		new Thread(() -> {
			while (true) {
				try (Socket s = device.accept()) {
					s.getInputStream().transferTo(s.getOutputStream());
				} catch (IOException e) {
					// Any IOException, including one from accept, ends the echo thread.
					return;
				}
			}
		}).start();
		client.init("127.0.0.1", dev, "key");
	}

	/**
	 * readNBytes blocks until five bytes arrive or the stream ends, so a broken mapping gives a
	 * shorter string or an exception.
	 */
	private static String echo(int port) throws IOException {
		try (Socket s = new Socket("127.0.0.1", port)) {
			s.getOutputStream().write("hello".getBytes());
			return new String(s.getInputStream().readNBytes(5));
		}
	}

	@Test
	public void openMainActivity() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertNotNull(Shadows.shadowOf(activity).getContentView());
		assertEquals("DHProxy Client", activity.getActionBar().getTitle());
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Settings", menu.getItem(0).getTitle());
	}

	@Test
	public void connect() {
		assertEquals(1, client.status());
		assertFalse(new DHProxyClient().initWithName("", dev, "key", "me"));
		int port = client.addPort("dev", dev, 0);
		client.exit();
		// Unlike after delPort, which gives 0 in mapPort, exit leaves the client unusable, so
		// portStatus fails with -1.
		assertEquals(-1, client.portStatus(port));
		assertThrows(IOException.class, () -> echo(port));
	}

	@Test
	public void mapPort() throws IOException {
		int port = client.addPort("dev", dev, 0);
		assertEquals("hello", echo(port));
		client.delPort(port);
		assertEquals(0, client.portStatus(port));
		assertEquals(-1, client.delPort(port));
		// Nothing listens on port 1, so the sync add fails within its timeout and returns -1.
		assertEquals(-1, client.addPortSync("dev", 1, 0, 100));
		assertEquals("hello", echo(client.addPortSync("dev", dev, 0, 100)));
	}

	@Test
	public void lookUpDevice() {
		int port = client.addPort("dev", dev, 0);
		client.addPort("other", dev, 0);
		// query counts only mappings for the given uuid, so the "other" mapping is left out.
		assertEquals(1, client.query("dev"));
		assertEquals("dev at 127.0.0.1, ports: " + port + "->" + dev, client.getDeviceInfo("dev"));
	}

	@Test
	public void portStatistics() throws IOException {
		int port = client.addPort("dev", dev, 0);
		echo(port);
		DHProxyRateParam rate = new DHProxyRateParam();
		client.queryRate(port, rate);
		// The echo sends the same five bytes back, so both rates come from equal counts over the
		// same elapsed time.
		assertTrue(rate.sendRate > 0 && rate.recvRate == rate.sendRate);
		DHProxyRemotePortInfo info = new DHProxyRemotePortInfo();
		client.queryRemoteInfo(port, info);
		assertEquals(dev, info.remotePort);
		// dev is the device's port, not a mapped local port, so both lookups fail.
		assertEquals(-1, client.queryRate(dev, rate));
		assertEquals(-1, client.queryRemoteInfo(dev, info));
	}

	@Test
	public void options() {
		client.p2pSetOption(3, 7);
		assertEquals(7, client.p2pGetOption(3));
		assertEquals(0, client.setLogLevel(1));
	}

	@Test
	public void traversalEvents() {
		StringBuilder events = new StringBuilder();
		client.regP2PTraversalInfoHandler((uuid, port, how) -> events.append(uuid + port));
		// The handler runs inside addPort before it returns, so the text built from the event
		// matches the returned port.
		assertEquals("dev" + client.addPort("dev", dev, 0), events.toString());
	}

	@Test
	public void beforeInit() {
		// A client that was never initialised has no handle, so addPort fails.
		assertEquals(-1, new DHProxyClient().addPort("dev", dev, 0));
	}
}
