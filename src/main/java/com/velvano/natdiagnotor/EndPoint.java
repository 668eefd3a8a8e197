/*
 * Tracks one remote peer: a generated user ID, its socket address, an optional LAN address and the
 * time of its last keep-alive.
 */
package com.velvano.natdiagnotor;

import java.net.SocketAddress;
import java.util.UUID;

public class EndPoint {

	public String UserID;

	public SocketAddress RemoteEndPoint;

	public String lanAddress;

	public long LastTickCount;

	private static Integer _nextUserID = 0;

	public EndPoint(SocketAddress remoteEndPoint) {
		UserID = GetNextUserID();
		this.RemoteEndPoint = remoteEndPoint;
		this.LastTickCount = System.currentTimeMillis();
	}

	/**
	 * Appends a shared counter to the first five characters of a random UUID; for example, prefix
	 * "3f9a2" and counter 7 give "3f9a27".
	 */
	private String GetNextUserID() {
		int index;
		synchronized (_nextUserID) {
			index = _nextUserID += 1;
		}
		String guid = UUID.randomUUID().toString();
		return guid.substring(0, 5) + index;
	}

	public void KeepAlive() {
		this.LastTickCount = System.currentTimeMillis();
	}

	/**
	 * The peer counts as alive while its last keep-alive is less than 30 seconds old.
	 */
	public boolean isAlive() {
		return System.currentTimeMillis() - this.LastTickCount < 30000L;
	}

}
