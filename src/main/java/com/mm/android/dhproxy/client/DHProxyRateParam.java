package com.mm.android.dhproxy.client;

/** Bytes per second each way through a mapped port; filled in by QueryRate. */
public class DHProxyRateParam {
	public double sendRate;
	public double recvRate;
}
