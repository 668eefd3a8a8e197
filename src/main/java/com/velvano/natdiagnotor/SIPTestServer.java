/*
 * Answers SIP test packets in an endless receive loop on its own thread. It reads the user ID from
 * each packet, looks up that phone's LAN address in the shared phones map and fills the request
 * template with it and the ID. The result of comparing the received text with that request decides
 * the reply. requestRaw and responseRaw must be set through the setters before packets arrive;
 * otherwise every packet falls into the unrecognized branch.
 */
package com.velvano.natdiagnotor;

import com.velvano.natdiagnotor.util.Utility;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SIPTestServer extends PlainUDP implements Runnable {

	private String requestRaw;
	private String responseRaw;

	Map<String, EndPoint> phones;

	private final String COMPAREFAILMSG = "C=sip Failed";
	private final String LOCALIPHOLDER = "`localaddr`";
	private final String USERIDHOLDER = "`socketID`";
	

	private static final Log log = LogFactory.getLog(SIPTestServer.class);

	public SIPTestServer(int port) throws SocketException {
		super(port);
	}

	public SIPTestServer(int port, Map<String, EndPoint> phones)
			throws SocketException {
		super(port);
		this.phones = phones;
	}

	@Override
	public void run() {
		startReceive();
	}

	private void sendData(String message, InetAddress addr, int port) {

		byte[] data = message.getBytes();
		DatagramPacket sendPacket = new DatagramPacket(data, data.length,
				addr, port);
		try {
			socket.send(sendPacket);
			System.out.println("Send: " + addr + ":" + port + " " + message);
		} catch (IOException e) {
			log.error("Error happened in UDP packet sending, e=", e);
		}
	}

	public void startReceive() {
		while (true) {
			DatagramPacket receivePacket = new DatagramPacket(receiveData,
					receiveData.length);
			try {
				socket.receive(receivePacket);
			} catch (IOException e) {
				log.error("Error happened in UDP packet sending, e=", e);
			}
			// The text spans the whole 2048-byte buffer, and the part past the packet is zeros
			// because the buffer is cleared at the end of each pass.
			String text = new String(receivePacket.getData());

			System.out.println("Received SIP Testing packet from port "
					+ localPort);
			try {
				String userID = getUserIdFromSip(text);
				System.out.println("user id in request is " + userID);
				EndPoint phone;
				synchronized (phones) {
					// On an empty map next() throws, so the packet is treated as unrecognized and
					// nothing is sent.
					System.out.println("user id in map is "
							+ phones.keySet().iterator().next());
					phone = phones.get(userID);
				}
				// An unknown user ID gives a null phone, which throws here and also leads to the
				// unrecognized branch.
				String localIP4 = phone.lanAddress;
				String request = requestRaw.replaceAll(LOCALIPHOLDER, localIP4);
				request = request.replaceAll(USERIDHOLDER, userID);
				// The response carries the address the packet came from, which is the public NAT
				// address the client puts in its own expected copy.
				String response = responseRaw.replaceAll(LOCALIPHOLDER,
						receivePacket.getAddress().getHostAddress());

				System.out.println("localIp is " + localIP4
						+ ", public nat ip is "
						+ receivePacket.getAddress().getHostAddress() + "\r\n");

				// A non-null match result is sent back in place of the response.
				String result = Utility.stringMatch(text, request);
				if (result != null) {
					System.out.println("---------------received:");
					System.out.println(text);
					System.out.println("---------------responded:");
					System.out.println(request);
					sendData(result, receivePacket.getAddress(),
							receivePacket.getPort());
				} else {
					sendData(response, receivePacket.getAddress(),
							receivePacket.getPort());
				}
			} catch (Exception ex) {

				System.out
						.println("---------------unrecognized message received:");
				System.out.println(text);

			}
			Arrays.fill(receiveData, (byte) 0);
		}
	}

	/**
	 * Returns the text between "User-Agent:" and the CRLF before "Content-Type:", untrimmed, e.g.
	 * "User-Agent:abc\r\nContent-Type:…" gives "abc". Both markers must be present, with
	 * User-Agent first.
	 */
	private String getUserIdFromSip(String text) {
		String str = "User-Agent:";
		int begin = text.indexOf(str);
		int end = text.indexOf("\r\nContent-Type:");
		return text.substring(begin + str.length(), end);
	}

	public String getRequestRaw() {
		return requestRaw;
	}

	public void setRequestRaw(String requestRaw) {
		this.requestRaw = requestRaw;
	}

	public String getResponseRaw() {
		return responseRaw;
	}

	public void setResponseRaw(String responseRaw) {
		this.responseRaw = responseRaw;
	}
	
	

	/**
	 * Reads request.txt whole, binds a port chosen by the system and prints the user ID taken from
	 * the file.
	 */
	public static void main(String[] args) {
		String fileName = "request.txt";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(fileName));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		
		StringBuffer buf = new StringBuffer();
		int s;
		try {
			
			while((s=br.read())!=-1)
			{
				buf.append((char) s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		String raw = buf.toString();
		SIPTestServer server=null;
		try {
			 server = new SIPTestServer(0);
		} catch (SocketException e) {
			e.printStackTrace();
		}
		
		String id = server.getUserIdFromSip(raw);
		System.out.print(id);
		
	}
	

}
