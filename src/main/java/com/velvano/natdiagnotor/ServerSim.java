/*
 * Runs the server side of a NAT test. A TCP control port gets one thread per connection, and the
 * first line on each connection is parsed as an AmpMessage. A Logon adds the phone to the shared
 * phones map and replies with the port ranges and the address the server sees. A Logoff, or the
 * end of the connection, removes the entry. start also opens UDP test servers on the configured
 * range, SIP test servers on fixed ports that share the phones map, and TCP servers on fixed
 * ports.
 */
package com.velvano.natdiagnotor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerSim extends Simulator {

    private static final Log log = LogFactory.getLog(ServerSim.class);
	ServerSocket dataSocket;
	private AppConfig appConfig;
	/**
	 * Keyed by UserID. The map is shared with every SIP test server, and this class locks the map
	 * itself before changing it, because connection threads add and remove entries at the same
	 * time.
	 */
	private Map<String, EndPoint> phones = new HashMap<String, EndPoint>();
	/**
	 * Holds only the UDP test servers whose port could be bound. Entries are added but never
	 * removed here.
	 */
	private List<NATTestServer> udpPorts = new ArrayList<NATTestServer>();

	public ServerSim(AppConfig config) {
		appConfig = config;
	}

	public void start() {
		try {
			// If this bind fails, start returns at once, so none of the test ports are opened.
			dataSocket = new ServerSocket(appConfig.ServerAmpPort);
		} catch (IOException ex) {
			log.error("Error happened in Start data socket, ex=", ex);
			return;
		}
		Thread dataThread = new Thread() {
			public void run() {
				try {
					// Loops until accept throws. Each connection gets its own thread, so one phone
					// that is slow to send does not block the others.
					while (true) {
						Socket socket = dataSocket.accept();
						new Thread(new handleThread(socket)).start();
					}
				} catch (IOException ex) {
					log.error("Error happened in Start data socket, ex=", ex);
				}
			}
		};

		dataThread.start();
		log.info("Start to listen on port " + appConfig.ServerAmpPort);
		// The accept thread is already running, so a phone may log on before the test ports have
		// finished binding.
		startUDPTestingPort();
		startTCPTestingPort();
		log.info("Server is ready now.");
	}

	private void handleDataSocket(Socket socket) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(
				socket.getInputStream()));
		String text = in.readLine();
		// Only the first line is acted on. An empty stream, or a line of 512 characters or more, is
		// dropped without a reply.
		if (text != null && text.length() < 512) {
			AmpMessage amp = AmpMessage.Parse(text);
			if (amp != null)
				HandleCommand(amp, socket);
		}
		// Later lines are dropped; the connection is kept until the phone closes it or it fails.
		while (text != null)
			text = in.readLine();
	}

	class handleThread implements Runnable {

		Socket thissocket;

		handleThread(Socket socket) {
			thissocket = socket;
		}

		@Override
		public void run() {
			try {
				handleDataSocket(thissocket);
			} catch (IOException ex) {
				log.error("Error happened in Start data socket, ex=", ex);
			}
			// Runs whether or not handling failed, so a phone's entry is removed once its control
			// connection ends.
			handleConnectionBreak(thissocket.getRemoteSocketAddress());
			try {
				thissocket.close();
			} catch (IOException ex) {
				log.error("Error happened in Start data socket, ex=", ex);
			}
		}
	}

	private void startUDPTestingPort() {
		System.out.println("Start to listen on port ["
				+ appConfig.ServerDataPortBegin + ", "
				+ appConfig.ServerDataPortEnd + "]");
		// udp的并发监听
		for (int port = appConfig.ServerDataPortBegin; port <= appConfig.ServerDataPortEnd; port++) {
			NATTestServer udpServer = null;
			try {
				udpServer = new NATTestServer(port);
			} catch (SocketException e) {
			}
			// port could not be bound; skip it
			if (udpServer == null) {
				continue;
			}

			Thread serverThread = new Thread(udpServer);
			serverThread.start();
			udpServer.setThread(serverThread);
			udpPorts.add(udpServer);
		}

		// sip端口监听
		try {
			// ip-phone，voip通话的时候的sip端口
			startSIPTestPort(5060);
			startSIPTestPort(10060);

			// skype udp端口
			int[] skypePortArray = { 3478, 50000, 51000, 52000, 53000, 54000,
					55000, 56000, 57000, 58000, 59000, 59999 };
			// An IOException from reading the SIP texts in any call leaves this block, so the
			// ports after it are not started. A port that fails to bind skips only itself.
			for (int i = 0; i < skypePortArray.length; i++) {
				startSIPTestPort(skypePortArray[i]);
			}
		} catch (IOException ex) {
			log.error("Error happened in Start SIP socket, ex=", ex);
		}
	}

	private void startTCPTestingPort() {
		// skype tcp listening
		int[] skypeTCPPortArray = { 443, 5223, 50000, 51000, 52000, 53000,
				54000, 55000, 56000, 57000, 58000, 59000, 59999 };
		for (int i = 0; i < skypeTCPPortArray.length; i++) {
			int port = skypeTCPPortArray[i];
			// Each worker binds its port inside its own thread, so a busy port is logged there and
			// the other ports still listen.
			TCPServer worker = new TCPServer(port);
			Thread thread = new Thread(worker);
			thread.start();
		}
	}

	private void startSIPTestPort(int port) throws IOException {
		System.out.println("Start to listen on port [" + port + "]");
		// Both texts are read from request.txt and response.txt in the working directory, again
		// for every port.
		String request = getSIPRequest(null);
		String response = getSIPResponse(null);
		SIPTestServer udpServer;
		try {
			// Every SIP server gets the same phones map, so it sees the logons and removals made
			// by the control connections.
			udpServer = new SIPTestServer(port, phones);
		} catch (SocketException ex) {
			// this port could not be bound; the others still start
			return;
		}
		udpServer.setRequestRaw(request);
		udpServer.setResponseRaw(response);
		Thread serverThread = new Thread(udpServer);
		serverThread.start();
	}

	private void HandleCommand(AmpMessage amp, Socket remote)
			throws IOException {
		switch (amp.ampMsgType) {
		case Logon: {
			OnLogon(amp, remote);
			break;
		}
		case Logoff:
			OnLogoff(amp);
			break;
		default:
			break;
		}
	}

	private void OnLogoff(AmpMessage amp) {
		synchronized (phones) {
			if (phones.containsKey(amp.UserID)) {
				phones.remove(amp.UserID);
			}
		}
	}

	private void OnLogon(AmpMessage amp, Socket remote) throws IOException {
		// HashMap.put replaces an existing entry, so a logon whose UserID is already in the map
		// overwrites the earlier phone.
		EndPoint phone = new EndPoint(remote.getRemoteSocketAddress());
		phone.lanAddress = amp.LANAddress;
		synchronized (phones) {
			phones.put(phone.UserID, phone);
		}

		// The reply echoes the parsed message, filled in with the UserID, the configured port
		// ranges, and the address the server sees, which is the phone's address after NAT.
		amp.UserID = phone.UserID;
		amp.PhoneDataPortBegin = appConfig.PhoneDataPortBegin;
		amp.PhoneDataPortEnd = appConfig.PhoneDataPortEnd;
		amp.ServerDataPortBegin = appConfig.ServerDataPortBegin;
		amp.ServerDataPortEnd = appConfig.ServerDataPortEnd;
		amp.NATAddress = ((InetSocketAddress) remote.getRemoteSocketAddress())
				.getAddress().getHostAddress();

		// Autoflush sends the reply as soon as println runs. The writer is not closed, because
		// closing it would close the socket while handleDataSocket is still reading.
		PrintWriter out = new PrintWriter(new BufferedWriter(
				new OutputStreamWriter(remote.getOutputStream())), true);
		out.println(amp.toString());
	}

	public static void main(String[] args) {

		AppConfig appConfig = new AppConfig();
		appConfig.Load();

		ServerSim server = new ServerSim(appConfig);
		server.start();
	}

	// 手机连接断开时调用
	@Override
	public void handleConnectionBreak(SocketAddress socketAddress) {
		synchronized (phones) {
			// Removes only the first entry whose remote endpoint equals the closed address. The
			// break right after remove stops the iteration from continuing over a map that has
			// just changed.
			for (String key : phones.keySet()) {
				if (phones.get(key).RemoteEndPoint.equals(socketAddress)) {
					phones.remove(key);
					log.info("Remove socket from " + socketAddress.toString());
					System.out.println("Remove socket from "
							+ socketAddress.toString());
					break;
				}
			}
		}
	}
}
