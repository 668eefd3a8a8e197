package com.velvano.natdiagnotor;

import static org.junit.Assert.assertTrue;

import java.net.Socket;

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
}
