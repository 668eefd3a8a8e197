/*
 * Client side of one SIP exchange over UDP: both methods send one datagram from the bound port and
 * wait for a single reply. They return its trimmed text or an "error!"-prefixed message, and never
 * throw.
 */
package com.velvano.natdiagnotor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SIPTestClient extends PlainUDP {

	private static final Log log = LogFactory.getLog(SIPTestClient.class);

	public SIPTestClient(int port) throws SocketException {
		super(port);
	}

	/**
	 * send the message and wait for the response
	 */
	public String sendAndReceive(DatagramPacket sendPacket, int timeout) {
		try {
			// clear buffer
			Arrays.fill(receiveData, (byte) 0);

			socket.send(sendPacket);
			DatagramPacket receivePacket = new DatagramPacket(receiveData,
					receiveData.length);
			// When the timeout expires, the SocketTimeoutException is caught and returned as
			// "error!" plus its message.
			socket.setSoTimeout(timeout);
			socket.receive(receivePacket);

			return new String(receivePacket.getData()).trim();
		} catch (IOException e) {
			log.error("Error happened in UDP packet sending, e=", e);
			return "error!" + e.getMessage();
		}
	}

	/**
	 * send only one message
	 */
	public String sendSingleReceive(DatagramPacket sendPacket, int timeout) {
		try {
			// clear buffer
			Arrays.fill(receiveData, (byte) 0);

			socket.send(sendPacket);
			DatagramPacket receivePacket = new DatagramPacket(receiveData,
					receiveData.length);
			socket.setSoTimeout(timeout);
			socket.receive(receivePacket);

			return new String(receivePacket.getData()).trim();
		} catch (IOException e) {
			log.error("Error happened in UDP packet sending, e=", e);
			return "error!" + e.getMessage();
		}
	}

}
