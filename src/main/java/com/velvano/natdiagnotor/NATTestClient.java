/*
 * Sends one probe datagram and then blocks for a single reply on the same socket, returning the
 * reply as text.
 */
package com.velvano.natdiagnotor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NATTestClient extends PlainUDP {
	private static final Log log = LogFactory.getLog(NATTestClient.class);
	
	public NATTestClient(int port) throws SocketException {
		super(port);
	}

	public String sendAndReceive(DatagramPacket sendPacket, int timeout) {
		try {
			// Zeroing the buffer first lets trim strip the unused zero bytes, leaving only the
			// reply text.
			Arrays.fill(receiveData, (byte) 0);
			socket.send(sendPacket);

			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			socket.setSoTimeout(timeout);
            socket.receive(receivePacket);
			
            return new String(receivePacket.getData()).trim();
		} catch (IOException e) {
			log.error("Error happened in UDP packet sending, e=", e);
			// Timeouts also land here, because SocketTimeoutException is an IOException, so
			// callers get text starting "error!" instead of an exception.
			return "error!" + e.getMessage();
		}
	}

}
