package com.velvano.natdiagnotor;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** S1: ServerSim started by its main with the shipped settings answers a Logon. */
public class ServerStartTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestHosts.start();
	}

	@Test
	public void answersLogonOnItsAmpPort() throws Exception {
		try (Socket s = new Socket(TestHosts.SERVER_ADDR, TestHosts.AMP_PORT)) {
			s.setSoTimeout(5000);
			new PrintWriter(s.getOutputStream(), true).println("C=Logon U=0 L=" + TestHosts.PHONE_ADDR);
			String reply = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
			assertTrue(reply, reply.matches("C=Logon U=\\w{6,} P=3001,3010,5001,5010 N=" + TestHosts.PHONE_ADDR));
		}
	}
}
