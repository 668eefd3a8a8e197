/*
 * Starts the client against the shared server and checks that it logs on and shows the NAT
 * address. Against AMP port 4999, where nothing listens, it must fail and leave Start Testing
 * disabled. A last test checks that Utility's time stamps show afternoon hours as 15 or 16.
 */
package com.velvano.natdiagnotor.applet;

import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velvano.natdiagnotor.TestHosts;
import com.velvano.natdiagnotor.util.Utility;

/** The client starts, logs on and shows the NAT address, or says that the connection failed. */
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
			host.close();
		}
	}

	@Test
	public void timeStampsShowAfternoonHours() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// a zone where it is now 15 o'clock
		TimeZone.setDefault(new SimpleTimeZone((((15 - hour + 36) % 24) - 12) * 3600000, "afternoon"));
		try {
			String stamp = Utility.getTimeStamp();
			// The hour is read at index 10 of the stamp. 16 is also accepted in case the hour
			// turns between reading UTC and making the stamp.
			assertTrue(stamp, stamp.startsWith(" 15:", 10) || stamp.startsWith(" 16:", 10));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
