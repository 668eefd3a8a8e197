/*
 * Checks ServerSim's start-up in two ways. The shared instance must have logged that it is ready
 * and must answer a Logon. Private instances started on this host show that a busy SIP port or a
 * folder without templates gets logged but leaves the other listeners running.
 */
package com.velvano.natdiagnotor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ServerSim started by its main with the shipped settings is ready and answers a Logon; a SIP
 * port in use, or templates missing from its folder, stop none of the other listeners.
 */
public class ServerStartTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestHosts.start();
	}

	@Test
	public void isReadyAndAnswersLogonOnItsAmpPort() throws Exception {
		assertTrue(TestHosts.serverLog().contains("Server is ready now."));
		try (Socket s = new Socket(TestHosts.SERVER_ADDR, TestHosts.AMP_PORT)) {
			String reply = ServerJobsTest.send(s, "C=Logon U=0 L=" + TestHosts.PHONE_ADDR);
			assertTrue(reply, reply.startsWith("C=Logon U="));
		}
	}

	@Test
	public void aSipPortInUseLeavesTheOtherSipPortsServedAndMissingTemplatesAreReported() throws Exception {
		File log = File.createTempFile("serversim", ".log");
		// Holding UDP 5060 here before ServerSim starts on this same host makes ServerSim's bind
		// of that port fail.
		try (DatagramSocket taken = new DatagramSocket(5060)) {
			Process p = TestHosts.startServerSim(Collections.emptyList(), TestHosts.DATA_DIR, log);
			try {
				// Binding each remaining SIP port here must throw, which proves that ServerSim
				// holds it.
				for (int port : new int[] { 10060, 3478, 59999 })
					try (DatagramSocket s = new DatagramSocket(port)) {
						fail("ServerSim does not hold UDP port " + port);
					} catch (SocketException expected) {
					}
			} finally {
				p.destroy();
				p.waitFor();
			}
		}
		log.delete();
		// The empty temporary folder has no request.txt. ServerSim must still log its ready line,
		// because startServerSim waits for it, and the log must name the missing file.
		Process p = TestHosts.startServerSim(Collections.emptyList(), Files.createTempDirectory("notemplates").toFile(), log);
		p.destroy();
		p.waitFor();
		String out = TestHosts.read(log);
		assertTrue(out, out.contains("request.txt (No such file or directory)") && out.contains("Error happened in Start SIP socket"));
		log.delete();
	}
}
