/*
 * Runs a client-side NAT diagnosis. It logs on to the server over TCP, copies the returned port
 * ranges and public NAT address into appConfig, binds one UDP client per phone data port and sends
 * diagnostic datagrams to the server's data ports. Each sent message waits in diagMessages under
 * its packet ID until an echo fills in its public address, receive port and time; GenerateReport
 * then analyses and clears them. The expected order is initClient, startAllDataPorts, then
 * TestCrossTalk or TestNatMapDuration, while testSipPacket checks one SIP exchange on its own.
 */
package com.velvano.natdiagnotor;

import com.velvano.natdiagnotor.applet.TestPanel;
import com.velvano.natdiagnotor.util.Utility;

import java.awt.Color;
import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneSim extends Simulator
{
	public AppConfig appConfig;
	//the phones simulated
	private List<NATTestClient> phones;
	//the udp tservers opened to simulate call testing
	private List<NATTestServer> udpPorts = new ArrayList<NATTestServer>();
    /**
     * Packet IDs start at 10 and rise by one per diagnostic message; they key diagMessages and are
     * matched against the IDs parsed from replies.
     */
    private int nextSeqID = 10;
    /**
     * Shared by the sending threads, the echo handler and the report; every access shown here
     * holds the map's own lock.
     */
    private Map<Integer, DiagMessage> diagMessages = new HashMap<Integer, DiagMessage>();
    TestPanel tp;
    TextArea detailArea;
    AltiTextArea statusArea;
    /**
     * Markers in the SIP templates: the request gets the local IPv4 address and userID, the
     * expected response gets the public NAT address.
     */
    private final String LOCALIPHOLDER = "`localaddr`";
    private final String USERIDHOLDER = "`socketID`";
   
	public static final int NO_ERROR = 0;
	public static final int SOCKET_ERROR = 5;
	
	
	Socket dataSocket;
	
	public PhoneSim(TestPanel panel, AppConfig config, TextArea area, AltiTextArea statusText)
	{
		tp = panel;
		appConfig = config;
		detailArea = area;
		statusArea = statusText;
		phones = new ArrayList<NATTestClient>(appConfig.getPhoneDataPortCount());
	}
	
	public PhoneSim(){}
	
	/*
	 * Get all user info from NAT Server. If failed, return false.
	 */
	public boolean initClient()
	{
		AmpMessage ampMsg;
		String text;

		detailArea.append(Utility.getTimeStamp());
		detailArea.append(" Start local ports. It may take 10 seconds...\r\n");
		try
		{
			// If this connect fails on a first call, dataSocket stays null, so the next block
			// throws on getInputStream and the method reports "connect failed!" and returns false.
			dataSocket = new Socket(appConfig.ServerAddr, appConfig.ServerAmpPort);
		} catch (UnknownHostException e)
		{
		} catch (IOException e)
		{
		}

		try
		{
			AmpMessage logon = new AmpMessage(AmpMessage.MsgType.Logon, null,
					appConfig.LocalIP4Addr);
			BufferedReader in = new BufferedReader(new InputStreamReader(
					dataSocket.getInputStream()));
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(dataSocket.getOutputStream())), true);

			out.println(logon.toString());

			
			// Only the first reply line is handled here; a line of 512 or more characters is
			// skipped, and a null line from a closed connection throws and ends in false.
			text = in.readLine();
			if (text.length() < 512)
			{
				ampMsg = AmpMessage.Parse(text);
				if (ampMsg != null)
					HandleCommand(ampMsg);
			}
			watchConnection(in);
		} catch (Exception e)
		{
			detailArea.append("connect failed!\r\n");
			return false;
		}
		return isConnectSuccess();
	}
	
	/**
	 * Polls once a second until HandleCommand has stored an ID, so it keeps waiting while none
	 * arrives; the result is false only for the refusal value "-1".
	 */
	private boolean isConnectSuccess(){
		while(Utility.isNullOrEmpty(userID)){
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
        
		return !"-1".equals(userID);
	}
	
	public String userID;

	private void HandleCommand(AmpMessage amp) throws SocketException
	{
		switch (amp.ampMsgType)
		{
		case Logon:
			// An ID of 3 characters or fewer leaves userID unchanged, but for "-1", a refused logon.
			if (!Utility.isNullOrEmpty(amp.UserID) && (amp.UserID.length() > 3 || "-1".equals(amp.UserID)))
				userID = amp.UserID;

			// Port ranges and the NAT address are copied even when the logon was refused.
			populateAppconfig(amp);
			break;
		default:

		}// switch
	}

	/**
	 * Binds one client per port in the inclusive range, e.g. 6000 to 6003 gives four phones. The
	 * first port that cannot be bound ends the loop with false; clients bound before it stay in
	 * phones.
	 */
	public boolean startAllDataPorts()
	{
		NATTestClient udpClient;
		
		detailArea.append(Utility.getTimeStamp());
		detailArea.append(" Start phone data port [" + appConfig.PhoneDataPortBegin + ", " + appConfig.PhoneDataPortEnd
				+ "]\r\n");
		for (int port = appConfig.PhoneDataPortBegin; port <= appConfig.PhoneDataPortEnd; port++)
		{
			udpClient = null;
			try
			{
				udpClient = new NATTestClient(port);
			} catch (SocketException e)
			{
				System.out.println(" Start phone data port [" + port + "] failed! Please make sure only 1 instance is running.\r\n");
				return false;
			}
			phones.add(udpClient);
		}
		return true;
	}

	private void startUDPTestingPort()
	{
		NATTestServer udpServer;
		System.out.println("Start to listen on port [" + appConfig.ServerDataPortBegin + ", "
				+ appConfig.ServerDataPortEnd + "]");
		for (int port = appConfig.PhoneDataPortBegin; port <= appConfig.PhoneDataPortEnd; port++)
		{
			udpServer = null;
			try
			{
				udpServer = new NATTestServer(port);
			} catch (SocketException e)
			{
			}
			Thread thread = new Thread(udpServer);
			thread.start();
			udpServer.setThread(thread);
			udpPorts.add(udpServer);
		}
	}

	private void closeAllTestingPort()
	{
		for (NATTestServer socket : udpPorts)
		{
			socket.closeSocket();
		}
		udpPorts.clear();
	}

	
	private void populateAppconfig(AmpMessage amp){
		appConfig.PhoneDataPortBegin  = amp.PhoneDataPortBegin;
		appConfig.PhoneDataPortEnd = amp.PhoneDataPortEnd;
		appConfig.ServerDataPortBegin = amp.ServerDataPortBegin;
		appConfig.ServerDataPortEnd = amp.ServerDataPortEnd;
		appConfig.NATPublicIP4Addr = amp.NATAddress;
	}

	/**
	 * Synchronized because AsynSendNatTestPackage threads call it at the same time; two threads
	 * reading the same value would share an ID, and one message would overwrite the other in
	 * diagMessages.
	 */
	private synchronized int NextSequenceID()
	{
		return nextSeqID++;
	}

	public void AddDiagMessage(DiagMessage msg)
	{
		synchronized (diagMessages)
		{
			diagMessages.put(msg.PkgID, msg);
		}
	}

	/**
	 * Sends to every phone and server-port pair twice, first grouped by server port, then by
	 * phone, so 4 phones and 3 ports give 24 messages, each with a 10000 ms timeout. A 3 s dotted
	 * pause and the report's own 1 s sleep follow before analysis.
	 */
	public boolean TestCrossTalk()
	{
		for (int remotePort = appConfig.ServerDataPortBegin; remotePort <= appConfig.ServerDataPortEnd; remotePort++)
		{
			for (NATTestClient phone : phones)
			{
				sendTestPackage(phone, remotePort ,0, 10000, false);
			}
			detailArea.append("...");
			statusArea.append(". . .");
		}
		// cross talk done
		for (NATTestClient phone : phones)
		{
			for (int remotePort = appConfig.ServerDataPortBegin; remotePort <= appConfig.ServerDataPortEnd; remotePort++)
			{
				sendTestPackage(phone, remotePort, 0, 10000, false);
			}
			detailArea.append("...");
			statusArea.append(". . .");
		}
		for (int i = 0; i < 10; i++)
		{
			detailArea.append(".");
			statusArea.append(".");
			try
			{
				Thread.sleep(300);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		detailArea.append("\r\n");
		statusArea.append("\r\n");

		return GenerateReport();
	}
	
	/**
	 * Registers the message before sending so its echo can be found by packet ID. An "error!"
	 * reply is printed and replaced by null before parsing; the echo is recorded under the ID
	 * parsed from the reply, with this phone's local port as RecvPort.
	 */
	private void sendTestPackage(NATTestClient phone, int remotePort, int delay, int timeout, boolean idelay)
	{
		DatagramPacket sendPacket;
		String res = null;

		DiagMessage msg = new DiagMessage(userID, NextSequenceID(), appConfig.LocalIP4Addr,
				phone.localPort, remotePort, delay, idelay);
		AddDiagMessage(msg);
		msg.SendOutTick = System.currentTimeMillis();

		try
		{
			sendPacket = new DatagramPacket(msg.toString().getBytes(), msg
					.toString().length(), InetAddress.getByName(appConfig.ServerAddr),
					remotePort);
			res = phone.sendAndReceive(sendPacket, timeout);
			
			if(res != null && res.startsWith("error!"))
			{
				detailArea.append(res + "\r\n");
				res = null;
			}
			DiagMessage resMsg = new DiagMessage(res);

			if(msg.isValid()){
				handleEchoDiagMessage(resMsg.PkgID, phone.localPort, resMsg.PublicAddr);
			}
		} catch (UnknownHostException e)
		{
			e.printStackTrace();
		}

	}

	/*
	 * Send out package for NAT mapping refreshing time.
	 */
	public boolean TestNatMapDuration()
	{
		NATTestClient phone;
		/*
		 * delay for each port grows by 10 with the port index.
		 */
		int delay = 10;
		for(int i=0; i<this.appConfig.getServerDataPortCount() && i<appConfig.getPhoneDataPortCount(); i++){
			phone = phones.get(i);
			if (phone != null)
			{
				delay = i*10;
				int remotePort = appConfig.ServerDataPortBegin + i;
				Thread thread = new Thread(new AsynSendNatTestPackage(phone, remotePort, delay));
				thread.start();
			}
		}
		delay += 10; 
		detailArea.append("\r\n");
		statusArea.append("\r\n");
		
		try
		{
			wait(1000);
		} catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		
		for (int i = 0; i < delay; i++)
		{
			try
			{
				Thread.sleep(1000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			detailArea.append(".");
			statusArea.append(".");
		}
		detailArea.append("\r\n");
		statusArea.append("\r\n");

		return GenerateReport();
	}
	
	class AsynSendNatTestPackage implements Runnable{
		NATTestClient phone;
		int remotePort, delay=10;
		
		AsynSendNatTestPackage(NATTestClient phone, int remotePort, int delay){
			this.phone = phone;
			this.remotePort = remotePort;
			this.delay = delay;
		}

		@Override
		public void run()
		{
			sendTestPackage(phone, remotePort, delay, 100000, true);
		}
	}

	/**
	 * Sleeps 1 s so late echoes can land, then under the map lock sorts a snapshot with
	 * DiaMessageCompare and lets each Analyse write to detailArea. One failing message makes the
	 * result false; an empty map gives true. Clearing the map keeps old messages out of the next
	 * test.
	 */
	private boolean GenerateReport()
	{
		boolean isPassed = true;
		try
		{
			Thread.sleep(1000);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		synchronized (diagMessages)
		{
			Collection<DiagMessage> msgList = diagMessages.values();

			List<DiagMessage> list = Arrays.asList(msgList
					.toArray(new DiagMessage[0]));
			Collections.sort(list, new DiaMessageCompare());
			for (DiagMessage diagMsg : list)
			{
				if (!diagMsg.Analyse(detailArea)){
					isPassed = false;
				}
			}
			diagMessages.clear();
		}
		return isPassed;
	}

	/**
	 * Echoes whose packet ID is not in the map, for example after a report has cleared it, are
	 * dropped.
	 */
	public void handleEchoDiagMessage(int packetId, int RecvPort, String natAddr)
	{
		synchronized (diagMessages)
		{
			if (diagMessages.containsKey(packetId))
			{
				DiagMessage diag = diagMessages.get(packetId);
				diag.PublicAddr = natAddr;
				diag.RecvPort = RecvPort;
				diag.EchoBackTick = System.currentTimeMillis();
			}
		}
	}

	/**
	 * dataSocket is closed first so the watcher thread sees isClosed() and does not treat the
	 * ended read as a lost server.
	 */
	public void stop()
	{
		try
		{
			if (dataSocket != null)
				dataSocket.close();
		} catch (IOException e)
		{
		}

		for (NATTestClient phone : phones)
		{
			phone.socket.close();
		}
	}

	/**
	 * Reads the AMP connection until it ends. An end that stop() did not cause means the server is
	 * gone, and handleConnectionBreak is called.
	 */
	private void watchConnection(final BufferedReader in)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					while (in.readLine() != null)
						;
				} catch (IOException e)
				{
				}
				if (!dataSocket.isClosed())
					handleConnectionBreak(dataSocket.getRemoteSocketAddress());
			}
		}.start();
	}

	@Override
	public void handleConnectionBreak(SocketAddress socketAddress)
	{
		stop();
		detailArea.append("Server Connection is lost. Please refresh page to try.");
	}

	private int lastError = NO_ERROR;

	public int getLastError()
	{
		return lastError;
	}

	/**
	 * True only when the reply equals the expected response exactly. A fresh SIPTestClient on port
	 * serves one exchange, and a bind failure sets SOCKET_ERROR. A reply with "Proposed package
	 * is" is printed as request differences, and one with application/sdp that still differs is
	 * printed as a diff. Anything else, such as a timeout's "error!" text, returns false silently.
	 */
	public boolean testSipPacket(int port) {
		String request = null;
		String responseCompare = null, localIP;
		DatagramPacket sendPacket;
		try {
			// lastError is reset on each call. SOCKET_ERROR is set only when the client cannot bind
			// its port.
			lastError = NO_ERROR;
			
			// With an IISPort the templates get host:port, e.g. server "srv" and port 8080 give
			// "srv:8080"; the packet itself still goes to ServerAddr.
			String templateHost = (appConfig.IISPort != null) ? (appConfig.ServerAddr + ":" + appConfig.IISPort) : appConfig.ServerAddr;
			
			request = getSIPRequest(templateHost);
			responseCompare = getSIPResponse(templateHost);

			localIP = appConfig.LocalIP4Addr;
			request = request.replaceAll(LOCALIPHOLDER, localIP);
			request = request.replaceAll(USERIDHOLDER, userID);
			// Trimmed because the client trims the reply before the comparison.
			responseCompare = responseCompare.replaceAll(LOCALIPHOLDER, appConfig.NATPublicIP4Addr).trim();

			sendPacket = new DatagramPacket(request.getBytes(), request.length(), InetAddress.getByName(appConfig.ServerAddr), port);
			SIPTestClient client;
			try {
				client = new SIPTestClient(port);
			} catch (SocketException e) {
				lastError = SOCKET_ERROR;
				return false;
			}
			String res = client.sendAndReceive(sendPacket, 10000);
			client.closeSocket();
			if (res.contains("Proposed package is"))
			{
				detailArea.append("Testing on port " + port + "!\r\n");
				detailArea.append("Get differences in Request!\r\n");
				detailArea.append("\r\n" + res + "\r\n");
			} else if (responseCompare.equals(res))
			{
				return true;
			} else if (res.contains("application/sdp"))
			{
				detailArea.append("Testing on port " + port + "!\r\n");
				detailArea.append("Request Comparison Success!\r\n");
				detailArea.append("Get differences in Response!\r\n");
				detailArea.append(Utility.stringMatch(responseCompare, res));
			}
			
		} catch (IOException e)
		{
			tp.bgUpdateStatusArea(" " + e.toString() + "\r\n", Color.red);
			return false;
		}
		
		return false;
	}
	
	/**
	 * Prints the host names and literal address of every IPv4 address on each network interface,
	 * skipping IPv6 ones.
	 */
	public static void main(String[] args) {
		 try
			{
				Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
				for (NetworkInterface netInterface : Collections.list(interfaces)) {
				 
					Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
					for (InetAddress address : Collections.list(addresses)) {
						if(address instanceof Inet6Address){
							continue;
						}
					    System.out.println(address.getCanonicalHostName()+address.getHostName()+":"+address.getHostAddress());
					}
				}
			}catch (Exception e)
			{
				e.printStackTrace();
			}
	}
	
	
}
