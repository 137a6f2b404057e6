/*
 * Robolectric shadow of DHProxyClient whose methods do the work in plain Java networking. Init
 * stores the server address and returns a new handle, and most later calls return -1 unless given
 * that handle. AddPort opens a loopback ServerSocket whose Mapping thread relays each accepted
 * connection to the server address at the remote port, counting bytes each way for QueryRate. Exit
 * deletes every mapping and clears the handle.
 */
package com.mm.android.dhproxy.client;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.function.*;
import org.robolectric.annotation.*;

/** Stand-in for the native ToUProxy library: forwards ports over TCP to the server address. */
@Implements(DHProxyClient.class)
public class ToUProxy {

	class Mapping extends Thread {
		String uuid;
		int remotePort;
		ServerSocket server;
		long start = System.nanoTime();
		AtomicLong sent = new AtomicLong(), received = new AtomicLong();

		@Override
		public void run() {
			try {
				while (true) {
					Socket app = server.accept();
					try {
						Socket dev = new Socket(addr, remotePort);
						pipe(app, dev, sent);
						pipe(dev, app, received);
					} catch (IOException e) {
						app.close();
					}
				}
			} catch (IOException closed) {
			}
		}
	}

	private static int lastHandle;
	private int handle, port;
	private String addr;
	private DHProxyEventNotifier notifier;
	private final Map<Integer, Mapping> ports = new ConcurrentHashMap<>();
	private final Map<Integer, Integer> options = new HashMap<>();

	@Implementation
	protected int Init(String svraddr, int svrport, String svrkey) {
		addr = svraddr;
		port = svrport;
		return svraddr.isEmpty() || svrport < 1 || svrport > 65535 ? -1 : (handle = ++lastHandle);
	}

	@Implementation
	protected int InitWithName(String svraddr, int svrport, String svrkey, String username) {
		return Init(svraddr, svrport, svrkey);
	}

	@Implementation
	protected int AddPort(String uuid, int handle, int remote_port, int local_port) {
		return on(handle, () -> {
			Mapping m = new Mapping();
			m.uuid = uuid;
			m.remotePort = remote_port;
			try {
				m.server = new ServerSocket(local_port, 50, InetAddress.getLoopbackAddress());
			} catch (IOException e) {
				return -1;
			}
			m.start();
			int local = m.server.getLocalPort();
			ports.put(local, m);
			if (notifier != null) {
				notifier.onP2PTraversalInfo(uuid, local, "direct " + addr + ":" + remote_port);
			}
			return local;
		});
	}

	@Implementation
	protected int AddPortSync(String uuid, int handle, int remote_port, int local_port, int timeout) {
		return answers(remote_port, timeout) ? AddPort(uuid, handle, remote_port, local_port) : -1;
	}

	@Implementation
	protected int DelPort(int port, int handle) {
		Mapping m = ports.get(port);
		return m == null ? -1 : on(handle, () -> {
			try {
				ports.remove(port).server.close();
				m.join();
			} catch (IOException | InterruptedException ignored) {
			}
			return 0;
		});
	}

	@Implementation
	protected int PortStatus(int port, int handle) {
		return on(handle, () -> ports.containsKey(port) ? 1 : 0);
	}

	@Implementation
	protected int Status(int handle) {
		return on(handle, () -> answers(port, 3000) ? 1 : 0);
	}

	@Implementation
	protected int Query(String uuid, int handle) {
		return on(handle, () -> (int) ports.values().stream().filter(m -> m.uuid.equals(uuid)).count());
	}

	@Implementation
	protected int P2PSetOption(int options, int value, int handle) {
		return on(handle, () -> {
			this.options.put(options, value);
			return 0;
		});
	}

	@Implementation
	protected int P2PGetOption(int options, int handle) {
		return on(handle, () -> this.options.getOrDefault(options, -1));
	}

	@Implementation
	protected int SetLogLevel(int level, int handle) {
		return on(handle, () -> 0);
	}

	@Implementation
	protected String GetDeviceInfo(String uuid, int handle) {
		StringBuilder info = new StringBuilder(uuid + " at " + addr + ", ports:");
		ports.forEach((port, m) -> info.append(m.uuid.equals(uuid) ? " " + port + "->" + m.remotePort : ""));
		return handle == this.handle ? info.toString() : "failed";
	}

	@Implementation
	protected int QueryRate(int port, DHProxyRateParam param, int handle) {
		Mapping m = ports.get(port);
		return m == null ? -1 : on(handle, () -> {
			double seconds = (System.nanoTime() - m.start) / 1e9;
			param.sendRate = m.sent.get() / seconds;
			param.recvRate = m.received.get() / seconds;
			return 0;
		});
	}

	@Implementation
	protected int QueryRemoteInfo(int port, DHProxyRemotePortInfo info, int handle) {
		Mapping m = ports.get(port);
		return m == null ? -1 : on(handle, () -> {
			info.remoteIp = addr;
			info.remotePort = m.remotePort;
			return 0;
		});
	}

	@Implementation
	protected int RegP2PTraversalInfoHandler(DHProxyEventNotifier notifier, int handle) {
		return on(handle, () -> {
			this.notifier = notifier;
			return 0;
		});
	}

	@Implementation
	protected int Exit(int handle) {
		return on(handle, () -> {
			ports.keySet().forEach(port -> DelPort(port, handle));
			this.handle = 0;
			return 0;
		});
	}

	private int on(int handle, IntSupplier call) {
		return handle == this.handle ? call.getAsInt() : -1;
	}

	private boolean answers(int port, int timeout) {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(addr, port), timeout);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void pipe(Socket from, Socket to, AtomicLong count) {
		new Thread(() -> {
			try (from; to) {
				byte[] buf = new byte[8192];
				for (int n; (n = from.getInputStream().read(buf)) > 0; ) {
					count.addAndGet(n);
					to.getOutputStream().write(buf, 0, n);
				}
			} catch (IOException closed) {
			}
		}).start();
	}
}
