/*
 * Tests the server's listeners from this JVM, acting as the phone, across the namespace that
 * TestHosts sets up. A Logon on the AMP TCP port yields an ID that later UDP requests must carry.
 * The tests check the UDP echo with its optional delay, the SIP template reply, and the loss of
 * the ID on Logoff or on a broken connection. They also check the ATGN TCP answer, then run two
 * mains in child JVMs and check what those print.
 */
package com.velvano.natdiagnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's listeners and diagnostic mains, driven with plain sockets as a phone would, against
 * ServerSim in its own host.
 */
public class ServerJobsTest {

	/**
	 * TestHosts.start returns at once after its first run, so every test class can call it and all
	 * of them share one server.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		TestHosts.start();
	}

	/** Sends one AMP line and gives the reply line, or null when none comes within 2 s. */
	static String send(Socket amp, String line) throws Exception {
		// The 2 s timeout turns a withheld reply into a null result instead of a hang.
		amp.setSoTimeout(2000);
		new PrintWriter(amp.getOutputStream(), true).println(line);
		try {
			return new BufferedReader(new InputStreamReader(amp.getInputStream())).readLine();
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	/** Logs on over the open connection and gives the new ID. */
	private static String logon(Socket amp) throws Exception {
		// The reply must echo the ID as six or more word characters and the fixed port list. After
		// N= it must give the address the server saw, which over the veth pair is the phone's own
		// address.
		Matcher m = Pattern.compile("C=Logon U=(\\w{6,}) P=3001,3010,5001,5010 N=" + TestHosts.PHONE_ADDR)
				.matcher(send(amp, "C=Logon U=0 L=" + TestHosts.PHONE_ADDR));
		assertTrue(m.matches());
		return m.group(1);
	}

	/** Sends one UDP packet and gives the reply, or null when none comes in time. */
	private static String udp(int port, String text, int timeout) throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(timeout);
			s.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getByName(TestHosts.SERVER_ADDR), port));
			// A 4096-byte buffer; a longer datagram would be cut to that length.
			DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
			s.receive(reply);
			return new String(reply.getData(), 0, reply.getLength());
		} catch (SocketTimeoutException e) {
			return null;
		}
	}

	private static String template(String name) throws Exception {
		return new String(Files.readAllBytes(new File(TestHosts.DATA_DIR, name).toPath()), StandardCharsets.US_ASCII);
	}

	private static String request(String id) throws Exception {
		// The templates hold backquoted placeholders. The request gets the phone's address and the
		// logon ID, while the expected response gets only the address and is trimmed to match the
		// trimmed reply.
		return template("request.txt").replace("`localaddr`", TestHosts.PHONE_ADDR).replace("`socketID`", id);
	}

	private static String expectedResponse() throws Exception {
		return template("response.txt").replace("`localaddr`", TestHosts.PHONE_ADDR).trim();
	}

	@Test
	public void logonRepliesWithIdPortsAndSeenAddressAndRejectsBadLines() throws Exception {
		try (Socket amp = new Socket(TestHosts.SERVER_ADDR, TestHosts.AMP_PORT)) {
			logon(amp);
		}
		// Each bad line gets its own connection and must get no reply: a Logon without L=, a line
		// that is not a command, and one whose address is 498 characters long.
		for (String bad : new String[] { "C=Logon U=0", "hello", "C=Logon U=0 L=" + "1".repeat(498) })
			try (Socket amp = new Socket(TestHosts.SERVER_ADDR, TestHosts.AMP_PORT)) {
				assertNull(bad, send(amp, bad));
			}
	}

	@Test
	public void logoffForgetsThePhone() throws Exception {
		try (Socket amp = new Socket(TestHosts.SERVER_ADDR, TestHosts.AMP_PORT)) {
			String id = logon(amp);
			// A first request proves the ID is known before the Logoff is sent over a second
			// connection, which the server leaves unanswered.
			assertEquals(expectedResponse(), udp(5060, request(id), 5000).trim());
			try (Socket other = new Socket(TestHosts.SERVER_ADDR, TestHosts.AMP_PORT)) {
				assertNull(send(other, "C=Logoff U=" + id));
			}
			// After the Logoff, the same request gets no reply even though the first connection is
			// still open.
			assertNull(udp(5060, request(id), 2000));
		}
	}

	@Test
	public void connectionBreakForgetsThePhone() throws Exception {
		String id;
		try (Socket amp = new Socket(TestHosts.SERVER_ADDR, TestHosts.AMP_PORT)) {
			id = logon(amp);
			assertEquals(expectedResponse(), udp(10060, request(id), 5000).trim());
		}
		// The pause gives the server time to see the closed connection before the ID is tried
		// again.
		Thread.sleep(500);
		assertNull(udp(10060, request(id), 2000));
		// the server has closed its end too
		assertEquals("", TestHosts.run("ip", "netns", "exec", TestHosts.NETNS, "ss", "-Htn", "state", "close-wait", "sport", "=", ":" + TestHosts.AMP_PORT));
	}

	@Test
	public void echoesNowAfterTheDelayOrNotAtAll() throws Exception {
		String reply = udp(5001, "U=abc123 S=10 L=" + TestHosts.PHONE_ADDR + ":3001", 5000);
		assertTrue(reply, reply.startsWith("U=abc123 S=10 L=" + TestHosts.PHONE_ADDR + ":3001 N="));
		// The reply repeats the request and appends N= with the address and port the server saw,
		// with or without InetAddress's leading slash.
		assertTrue(reply, reply.matches(".* N=/?" + Pattern.quote(TestHosts.PHONE_ADDR) + ":\\d+"));

		long sent = System.currentTimeMillis();
		// D=10 asks for a 10 s delay before the echo, so the 15 s timeout must outlast it and the
		// elapsed time must reach 10 s.
		reply = udp(5010, "U=abc123 S=11 L=" + TestHosts.PHONE_ADDR + ":3001 D=10", 15000);
		assertTrue(System.currentTimeMillis() - sent >= 10000);
		assertTrue(reply, reply.startsWith("U=abc123 S=11 L=" + TestHosts.PHONE_ADDR + ":3001 D=10 N="));

		sent = System.currentTimeMillis();
		reply = udp(5002, "U=abc123 S=5 L=" + TestHosts.PHONE_ADDR + ":3001 D=2", 5000);
		assertTrue(System.currentTimeMillis() - sent >= 2000);
		assertTrue(reply, reply.startsWith("U=abc123 S=5 L=" + TestHosts.PHONE_ADDR + ":3001 D=2 N="));

		// Without S=, the server sends nothing back.
		assertNull(udp(5001, "U=abc123 L=" + TestHosts.PHONE_ADDR + ":3001", 2000));
	}

	@Test
	public void sipReplyIsTheFilledResponseOrTheDifferencesOrNothing() throws Exception {
		try (Socket amp = new Socket(TestHosts.SERVER_ADDR, TestHosts.AMP_PORT)) {
			String id = logon(amp);
			assertEquals(expectedResponse(), udp(3478, request(id), 5000).trim());

			// Removing one header makes the request differ from the template. The reply then lists
			// the proposed and the real package and marks the missing line with four asterisks.
			String reply = udp(59999, request(id).replace("Max-Forwards: 70\r\n", ""), 5000);
			assertTrue(reply, reply.startsWith("Proposed package is \r\n") && reply.contains("\r\nReal package is \r\n"));
			assertTrue(reply, reply.contains("****Max-Forwards: 70"));

			// An ID that never logged on gets no reply.
			assertNull(udp(5060, request("nobody1"), 2000));
		}
	}

	@Test
	public void atgnIsAnsweredOnlyToItsRequest() throws Exception {
		try (Socket s = new Socket(TestHosts.SERVER_ADDR, 443)) {
			assertEquals("ATGN ANSWER", send(s, "ATGN request"));
		}
		// Port 443 answers the exact line ATGN request, while a different ATGN line on port 59999
		// gets nothing.
		try (Socket s = new Socket(TestHosts.SERVER_ADDR, 59999)) {
			assertNull(send(s, "ATGN hello"));
		}
	}

	private static String runMain(String mainClass, File dir) throws Exception {
		// The child JVM reuses this test's classpath and runs in the given folder, so relative
		// file names in the main resolve there; its exit code must be 0.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), mainClass).directory(dir)
				.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor());
		return out;
	}

	@Test
	public void sipTestServerMainPrintsTheIdInRequestTxt() throws Exception {
		// Run in the templates' folder, the main prints the socketID placeholder exactly as it
		// stands in request.txt.
		assertEquals("`socketID`", runMain("com.velvano.natdiagnotor.SIPTestServer", TestHosts.DATA_DIR));
	}

	@Test
	public void phoneSimMainPrintsTheLocalIpv4Addresses() throws Exception {
		String out = runMain("com.velvano.natdiagnotor.PhoneSim", new File("."));
		// Each address follows a colon and ends a line, the loopback address included.
		assertTrue(out, out.contains(":" + TestHosts.PHONE_ADDR + "\n") && out.contains(":127.0.0.1\n"));
	}
}
