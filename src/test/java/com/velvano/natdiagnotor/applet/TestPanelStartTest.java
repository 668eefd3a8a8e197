package com.velvano.natdiagnotor.applet;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velvano.natdiagnotor.TestHosts;

/** C1: the client starts, logs on and shows the NAT address, or says that the connection failed. */
public class TestPanelStartTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestHosts.start();
	}

	@Test
	public void logsOnAndShowsTheNatAddress() throws Exception {
		Host host = new Host(TestHosts.SERVER_ADDR, TestHosts.AMP_PORT);
		try {
			host.waitStatus(60, "NAT public address is " + TestHosts.PHONE_ADDR);
			assertTrue(host.status().contains("Connection Established Successful!"));
			assertTrue(host.panel.testAllButton.isEnabled());
		} finally {
			host.close();
		}
	}

	@Test
	public void saysConnectionFailedWithNoServer() throws Exception {
		Host host = new Host(TestHosts.SERVER_ADDR, 4999);
		try {
			host.waitStatus(60, "Connection failed!");
			assertTrue(!host.panel.testAllButton.isEnabled());
		} finally {
			host.frame.dispose();
		}
	}
}
