/*
 * Wraps a native proxy library in a Java object that holds one integer handle. init or
 * initWithName stores the handle returned by the native side, and every other public method passes
 * that handle to a native call. Until an init call yields a handle other than 0 or -1, each method
 * returns -1 without reaching native code; getDeviceInfo returns "failed" instead. Calling init
 * again replaces the stored handle.
 */
package com.mm.android.dhproxy.client;

import android.util.Log;

public class DHProxyClient {
	
	/**
	 * Starts at -1 so every guarded method refuses work before init. Both 0 and -1 count as not
	 * initialized.
	 */
	private int mHandle = -1;
	
	static {
        // Runs once when the class loads, so the native methods below are bound before any
        // instance can call them. If the library cannot be loaded, class initialization fails.
        System.loadLibrary("ToUProxy");
    }
	
	/**
	 * Initialize the native client; a handle of 0 or -1 means failure.
	 * @return true:success, false:failed
	 */
	public boolean init(String svraddr, int svrport, String svrkey) {
		// The handle is stored even when it signals failure, so a failed re-init also disables a
		// client that was working before.
		mHandle = Init(svraddr, svrport, svrkey);
		if(mHandle == 0 || mHandle == -1) {
			return false;
		}
		Log.d("init proxy", mHandle + "");
		return true;
	}
	
	/**
	 * Initialize the native client with a user name.
	 * @param username of user which create instance
	 * @return true:success, false:failed
	 */
	public boolean initWithName(String svraddr, int svrport, String svrkey, String username) {
		// Same handle rules as init: a result of 0 or -1 overwrites any earlier handle and leaves
		// the client unusable.
		mHandle = InitWithName(svraddr, svrport, svrkey, username);
		if(mHandle == 0 || mHandle == -1) {
			return false;
		}
		Log.d("proxy", mHandle+"");
		return true;
	}
	
	/**
	 * @return -1 if not initialized, otherwise the native result.
	 */
	public int addPort(String uuid, int remote_port, int local_port) { 
		if(mHandle == 0 || mHandle == -1) {
			return -1;
		}
		Log.d("addPort proxy", mHandle + "");
		// The native argument order puts uuid first and the handle second, unlike most other calls
		// here, where the handle comes last.
		return AddPort(uuid, mHandle, remote_port, local_port);
	}
	
	/**
	 * @return -1 if not initialized, otherwise the native result.
	 */
	public int addPortSync(String uuid, int remote_port, int local_port, int timeout) {
		if(mHandle == 0 || mHandle == -1) {
			return -1;
		}
		Log.d("addPortSync proxy", mHandle + "");
		return AddPortSync(uuid, mHandle, remote_port, local_port, timeout);
	}
	/**
	 * @return -1 if not initialized, otherwise the native result.
	 */
	public int delPort(int port) {
		if(mHandle == 0 || mHandle == -1) {
			return -1;
		}
		Log.d("delPort proxy", mHandle + "");
		return DelPort(port, mHandle);
	}
	/**
	 * @return -1 if not initialized, otherwise the native result.
	 */
	public int portStatus(int port) {
		if(mHandle == 0 || mHandle == -1) {
			return -1;
		}
		Log.d("portStatus proxy", mHandle + "");
		return PortStatus(port, mHandle);
	}
	
	/**
	 * Get server status
	 * @return -1 if not initialized, otherwise the native result.
	 */
	public int status() {
		if(mHandle == 0 || mHandle == -1) {
			return -1;
		}
		Log.d("status proxy", mHandle + "");
		return Status(mHandle);
	}
	
	public int query(String uuid) { 
		if(mHandle == 0 || mHandle == -1) {
			return -1;
		}
		Log.d("query proxy", mHandle + "");
		return Query(uuid, mHandle); 
	}
	
	public int queryRate(int port, DHProxyRateParam param) { 
		if(mHandle == 0 || mHandle == -1) {
			return -1;
		}
		Log.d("queryRate proxy", mHandle + "");
		return QueryRate(port, param, mHandle);
	}
	
	public int queryRemoteInfo(int port, DHProxyRemotePortInfo info) {
		if(mHandle == 0 || mHandle == -1) {
			return -1;
		}
		Log.d("queryRemoteInfo proxy", mHandle + "");
		return QueryRemoteInfo(port, info, mHandle);
	}
	
	public int p2pSetOption(int options, int value) {
		if(mHandle == 0 || mHandle == -1) {
			return -1;
		}
		Log.d("p2pSetOption proxy", mHandle + "");
		return P2PSetOption(options, value, mHandle);
	}
	
	public int p2pGetOption(int options) {
		if(mHandle == 0 || mHandle == -1) {
			return -1;
		}
		Log.d("proxy", mHandle + "");
		return P2PGetOption(options, mHandle);
	}
	
	public int setLogLevel(int level) {
		if(mHandle == 0 || mHandle == -1) {
			return -1;
		}
		Log.d("proxy", mHandle + "");
		return SetLogLevel(level, mHandle);
	}
	
	public String getDeviceInfo(String uuid) {
		if(mHandle == 0 || mHandle == -1) {
			// Returns the text "failed" rather than null when not initialized, so callers must
			// compare the string to tell it apart from real device info.
			return "failed";
		}
		Log.d("proxy", mHandle + "");
		return GetDeviceInfo(uuid, mHandle);
	}
	
	public int regP2PTraversalInfoHandler(DHProxyEventNotifier notifier) {
		if(mHandle == 0 || mHandle == -1) {
			return -1;
		}
		Log.d("proxy", mHandle + "");
		return RegP2PTraversalInfoHandler(notifier, mHandle);
	}
	
	public int exit() {
		if(mHandle == 0 || mHandle == -1) {
			return -1;
		}
		Log.d("exit proxy", mHandle + "");
		// mHandle is not reset after Exit, so the guard still passes on later calls, which keep
		// sending the old handle to native code until init replaces it.
		return Exit(mHandle);
	}
	
	/**
	 * Native entry points. Every one except Init and InitWithName takes the handle that those two
	 * produce.
	 */
	private native int Init(String svraddr, int svrport, String svrkey);
	private native int InitWithName(String svraddr, int svrport, String svrkey, String username);
	private native int AddPort(String uuid, int handle, int remote_port, int local_port);
	private native int AddPortSync(String uuid, int handle, int remote_port, int local_port, int timeout);
	private native int DelPort(int port, int handle);
	private native int PortStatus(int port, int handle);
	private native int Status(int handle);
	private native int Query(String uuid, int handle);
	private native int P2PSetOption(int options, int value, int handle);
	private native int P2PGetOption(int options, int handle);
	private native int SetLogLevel(int level, int handle);
	private native String GetDeviceInfo(String uuid, int handle);
	private native int QueryRate(int port, DHProxyRateParam param, int handle);
	private native int QueryRemoteInfo(int port, DHProxyRemotePortInfo info, int handle);
	private native int RegP2PTraversalInfoHandler(DHProxyEventNotifier notifier, int handle);
	private native int Exit(int handle);
}
