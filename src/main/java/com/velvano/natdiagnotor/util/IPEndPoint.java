package com.velvano.natdiagnotor.util;

/**
 * An address and port. The address is kept as given, for example "/1.2.3.4" from
 * InetAddress.toString().
 */
public class IPEndPoint {

	public String address;

	public int port;

	public IPEndPoint(String address, int port) {
		this.address = address;
		this.port = port;
	}
}
