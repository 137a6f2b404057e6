package com.mm.android.dhproxy.client;

/** The remote host and port behind a mapped local port; filled in by QueryRemoteInfo. */
public class DHProxyRemotePortInfo {
	public String remoteIp;
	public int remotePort;
}
