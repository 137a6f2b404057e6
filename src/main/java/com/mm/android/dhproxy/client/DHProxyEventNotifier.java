package com.mm.android.dhproxy.client;

/** Told by the native side which device a local port reaches, and how. */
public interface DHProxyEventNotifier {
	void onP2PTraversalInfo(String uuid, int localPort, String info);
}
