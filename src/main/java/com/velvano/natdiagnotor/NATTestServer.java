/*
 * The echo side of the diagnostic. A receive loop reads probe text, rebuilds a DiagMessage and
 * stamps it with the sender's public address as seen on the wire. It then either echoes the
 * message at once or queues it. A worker thread started in the constructor checks the queue each
 * second and echoes the messages whose delay has passed. The queue is the shared state, and it is
 * guarded by synchronizing on the list itself.
 */
package com.velvano.natdiagnotor;

import com.velvano.natdiagnotor.util.IPEndPoint;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NATTestServer extends PlainUDP implements Runnable {

	private static final Log log = LogFactory.getLog(NATTestServer.class);

	private Thread thread;

	private Thread workThread;

	/**
	 * Messages waiting for a delayed echo; the list is accessed only while holding its own lock.
	 */
	private List<DiagMessage> diaMessages = new ArrayList<DiagMessage>();

	public NATTestServer(int port) throws SocketException {
		super(port);
		workThread = new Thread(new DelaySendingThread());
		workThread.start();
	}

	public void startReceive() {
		while (true) {
			DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
			try {
				socket.receive(receivePacket);
			} catch (IOException e) {
				log.error("Error happened in UDP packet sending, e=", e);
			}

			String text = new String(receivePacket.getData()).trim();
			System.out.println("Received: port " + localPort + " " + text);

			DiagMessage diag = new DiagMessage(text);
			if (diag.isValid()) {
				// The source address and port seen here are the NAT mapping, which the echo
				// reports back as N=.
				diag.PublicAddr = receivePacket.getAddress() + ":" + receivePacket.getPort();
				diag.remote = new IPEndPoint(receivePacket.getAddress().toString(), receivePacket.getPort());

				if (diag.DelayBeforeEcho > 0) {
					synchronized (diaMessages) {
						diaMessages.add(diag);
					}
				} else {
					// Replies to the packet's source, so the echo travels back through the same
					// mapping.
					sendData(diag.toString(), receivePacket.getAddress(), receivePacket.getPort());
				}
			}
			// Zeroing the shared buffer stops a shorter next packet from picking up leftover bytes
			// that trim would not remove.
			Arrays.fill(receiveData, (byte) 0);
		}
	}

	private void sendData(String data, InetAddress addr, int port) {
		//sending packets to the port given in @param port
		DatagramPacket sendPacket = new DatagramPacket(data.getBytes(), data.length(), addr, port);
		try {
			socket.send(sendPacket);
			System.out.println("Send: " + addr + ":" + port + " " + data);
		} catch (IOException e) {
			log.error("Error happened in UDP packet sending, e=", e);
		}
	}

	/**
	 * Runs the endless receive loop on whichever thread starts this Runnable, so the call does not
	 * return.
	 */
	@Override
	public void run() {
		startReceive();
	}

	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	class DelaySendingThread implements Runnable {
		@Override
		public void run() {
			while (true) {
				synchronized (diaMessages) {
					try {
						// wait releases the lock for up to one second, so the receive loop can add
						// messages in the meantime.
						diaMessages.wait(1000);
					} catch (InterruptedException e) {
						log.error("Error happened in Delay Sending Thread, e=", e);
					}

					List<DiagMessage> delayMsgs = null;
					if (diaMessages.size() > 0) {
						for (DiagMessage item : diaMessages) {
							if (item.isTimeToEcho()) {
								if (delayMsgs == null)
									delayMsgs = new ArrayList<DiagMessage>();
								delayMsgs.add(item);
							}
						}
						
						// Due messages are removed in a second pass, because removing them inside
						// the first loop would throw ConcurrentModificationException.
						if (delayMsgs != null)
							for (DiagMessage item : delayMsgs)
								diaMessages.remove(item);
					}
					if (delayMsgs != null)
						for (DiagMessage item : delayMsgs)
							try {
								// substring(1) drops the leading "/" that InetAddress.toString
								// puts before an address held without a host name.
								sendData(item.toString(), InetAddress.getByName(item.remote.address.substring(1)), item.remote.port);
							} catch (UnknownHostException e) {
								log.error("Error happened in Delay Sending Thread, e=", e);
							}
				}
			}
		}
	}
}
