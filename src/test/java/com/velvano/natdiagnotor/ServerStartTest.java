package com.velvano.natdiagnotor;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** S1: ServerSim started by its main with the shipped settings is ready and answers a Logon. */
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

	/** Starts ServerSim's main on this host, in the folder given, and waits until it says it is ready. */
	private static Process startHere(File dir, File log) throws Exception {
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "com.velvano.natdiagnotor.ServerSim")
				.directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		long end = System.currentTimeMillis() + 20000;
		while (!new String(Files.readAllBytes(log.toPath())).contains("Server is ready now.")) {
			if (System.currentTimeMillis() > end) {
				p.destroy();
				fail("ServerSim is not ready:\n" + new String(Files.readAllBytes(log.toPath())));
			}
			Thread.sleep(200);
		}
		return p;
	}

	@Test
	public void aSipPortInUseLeavesTheOtherSipPortsServedAndMissingTemplatesAreReported() throws Exception {
		File log = File.createTempFile("serversim", ".log");
		try (DatagramSocket taken = new DatagramSocket(5060)) {
			Process p = startHere(TestHosts.DATA_DIR, log);
			try {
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
		Process p = startHere(Files.createTempDirectory("notemplates").toFile(), log);
		p.destroy();
		p.waitFor();
		String out = new String(Files.readAllBytes(log.toPath()));
		assertTrue(out, out.contains("request.txt (No such file or directory)") && out.contains("Error happened in Start SIP socket"));
		log.delete();
	}
}
