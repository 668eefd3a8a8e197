/*
 * Drives TestPanel, shown in a Frame through Host, against the namespaced server. Each test opens
 * a fresh client, waits for its connection message, turns on the advanced view, clicks buttons on
 * the Swing thread, and then reads the status and detail areas. Some tests first change the
 * surroundings, such as a held local port, a web root with an altered template, a firewall rule in
 * the namespace or a stopped server, and undo the change in finally blocks. The @After method
 * closes any client a test left open.
 */
package com.velvano.natdiagnotor.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velvano.natdiagnotor.TestHosts;

/** The client's tests: TestPanel in the host stand-in, its buttons pressed as a user would. */
public class ClientJobsTest {
	private static final String SKYPE_UDP_OK = "Testing All UDP port for skype for business successfully!";
	private static final String SKYPE_TCP_OK = "Testing All TCP ports for skype for business successfully!";
	private static final String LOST = "Server Connection is lost. Please refresh page to try.";

	private Host host;

	@BeforeClass
	public static void startServer() throws Exception {
		TestHosts.start();
	}

	/**
	 * Waits up to 60 s for the logon, then clicks the view button once to show the per-test
	 * buttons and the detail area; a second click hides them again.
	 */
	private Host open(int webPort) throws Exception {
		host = new Host(TestHosts.SERVER_ADDR, webPort, TestHosts.AMP_PORT);
		host.waitStatus(60, "Connection Established Successful!");
		host.click(host.panel.viewButton, 5);
		return host;
	}

	private Host open() throws Exception {
		return open(TestHosts.WEB_PORT);
	}

	@After
	public void close() throws Exception {
		if (host != null)
			host.close();
	}

	private static int count(String text, String part) {
		// Splitting with limit -1 keeps trailing empty pieces, so a part at the very end still
		// counts. For example, "a,b," split on "," gives three pieces and a count of 2.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void crossTalkPassesWithALinePerPacket() throws Exception {
		open().click(host.panel.case1Button, 120);
		assertTrue(host.status(), host.status().contains("Test Result --> Passed!"));
		// The detail area must hold exactly 200 OK lines, one per packet.
		assertEquals(2 * 10 * 10, count(host.detail(), ": OK, "));
	}

	@Test
	public void sessionTimerPassesWithALinePerDelay() throws Exception {
		open().click(host.panel.case2Button, 150);
		assertTrue(host.status(), host.status().contains("Test Result --> Passed!"));
		// Ten delay lines are expected, and one of them must be for 90 seconds.
		assertEquals(10, count(host.detail(), " Test for Session Timer = "));
		assertTrue(host.detail(), host.detail().contains(" Test for Session Timer = 90 seconds"));
	}

	@Test
	public void sipAlgIsNotDetectedOnEitherPort() throws Exception {
		open().click(host.panel.case3Button, 60);
		assertTrue(host.status(), host.status().contains("SIP ALG is not detected on port 5060."));
		assertTrue(host.status(), host.status().contains("SIP ALG is not detected on port 10060."));
	}

	@Test
	public void sipAlgReportsALocalPortConflict() throws Exception {
		open();
		// The port is held only while the test runs. The panel's own bind of 5060 fails, so it
		// reports the conflict instead of a result.
		try (DatagramSocket taken = new DatagramSocket(5060)) {
			host.click(host.panel.case3Button, 60);
		}
		assertTrue(host.status(), host.status().contains("Error! Port 5060 or 10060 are used by another process."));
		assertFalse(host.status(), host.status().contains("SIP ALG is detected"));
	}

	@Test
	public void requestDifferencesAreReportedAsSuch() throws Exception {
		File root = Files.createTempDirectory("natweb").toFile();
		File data = new File(root, "NatTest/data");
		data.mkdirs();
		String request = new String(Files.readAllBytes(new File(TestHosts.DATA_DIR, "request.txt").toPath()));
		// The web root on 8081 serves a request template without Max-Forwards, while the server
		// keeps the full one. The two sides disagree, so the client must report a request
		// difference and SIP ALG on 5060.
		Files.write(new File(data, "request.txt").toPath(), request.replace("Max-Forwards: 70\r\n", "").getBytes());
		Files.copy(new File(TestHosts.DATA_DIR, "response.txt").toPath(), new File(data, "response.txt").toPath());
		Process web = TestHosts.startWeb(8081, root);
		try {
			open(8081).click(host.panel.case3Button, 60);
		} finally {
			web.destroy();
		}
		assertTrue(host.detail(), host.detail().contains("Get differences in Request!"));
		assertFalse(host.detail(), host.detail().contains("Request Comparison Success!"));
		assertTrue(host.status(), host.status().contains("SIP ALG is detected on port 5060."));
	}

	@Test
	public void skypeTestPassesOnAllUdpAndTcpPorts() throws Exception {
		open().click(host.panel.ACDLyncButton, 60);
		assertTrue(host.status(), host.status().contains(SKYPE_UDP_OK) && host.status().contains(SKYPE_TCP_OK));
		// Twelve UDP and thirteen TCP success lines are expected, matched as the panel spells
		// them.
		assertEquals(12, count(host.detail(), "Testing successully for skype for business on UDP port"));
		assertEquals(13, count(host.detail(), "Testing sucessfully for skype for business on TCP Port"));
	}

	@Test
	public void skypeTestFailsATcpPortThatAFirewallDrops() throws Exception {
		open();
		// A firewall table in the namespace drops TCP to port 443 only. It is deleted in finally,
		// so later tests can reach the port again.
		TestHosts.must("ip", "netns", "exec", TestHosts.NETNS, "nft", "add table inet natdiag; add chain inet natdiag in"
				+ " { type filter hook input priority 0; }; add rule inet natdiag in tcp dport 443 drop");
		try {
			host.click(host.panel.ACDLyncButton, 60);
		} finally {
			TestHosts.must("ip", "netns", "exec", TestHosts.NETNS, "nft", "delete table inet natdiag");
		}
		assertTrue(host.status(), host.status().contains("some TCP ports testing for skype for business failed, please check!"));
		assertTrue(host.status(), host.status().contains("Error on TCP Port:443"));
	}

	@Test
	public void startTestingRunsAllFourInOrder() throws Exception {
		open();
		// The click is sent directly, and the waits that follow watch the status text, allowing up
		// to 240 s for the last TCP result.
		SwingUtilities.invokeAndWait(host.panel.testAllButton::doClick);
		host.waitStatus(240, SKYPE_TCP_OK);
		host.waitStatus(60, "SIP ALG is not detected on port 10060.");
		String status = host.status();
		int crossTalk = status.indexOf("Testing cross-talk between phone and server...");
		int timer = status.indexOf("Testing Firewall Session Timer.");
		// Only the order of first appearances is checked: cross-talk comes before the session
		// timer, and the timer comes before both the SIP ALG and the UDP results.
		assertTrue(status, crossTalk >= 0 && crossTalk < timer);
		assertTrue(status, timer < status.indexOf("Testing SIP ALG on Port 5060!"));
		assertTrue(status, timer < status.indexOf(SKYPE_UDP_OK));
		assertEquals(status, 2, count(status, "Test Result --> Passed!"));
	}

	@Test
	public void saveResultsGoesToClipboardAndFile() throws Exception {
		open();
		// Only a free file name in /tmp is needed. The file is deleted at once, so its later
		// existence shows that the save happened.
		File file = File.createTempFile("natdiagresults", ".txt", new File("/tmp"));
		file.delete();
		String expected = host.status() + host.detail();
		// invokeLater returns at once, so this thread can go on while the file dialog is open.
		SwingUtilities.invokeLater(host.panel.copyButton::doClick);
		Host.waitFor(20, () -> host.panel.fd != null && host.panel.fd.isShowing());
		// The pause lets the dialog finish appearing before the focus is moved to it.
		Thread.sleep(1500);
		// No window manager gives the toolkit's dialog the keyboard focus here: xdotool does.
		assertEquals(0, new ProcessBuilder("timeout", "20", "xdotool", "search", "--sync", "--onlyvisible", "--classname", "^java$", "windowfocus").start().waitFor());
		Robot robot = new Robot();
		for (char c : (file.getPath() + "\n").toCharArray()) {
			// Each character becomes its key code, and the newline becomes Enter, which confirms
			// the typed path in the dialog.
			int key = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
			robot.keyPress(key);
			robot.keyRelease(key);
			robot.delay(20);
		}
		Host.waitFor(20, file::exists);
		// The file can exist before the write ends, so there is a short pause before reading it.
		Thread.sleep(500);
		assertEquals(expected, new String(Files.readAllBytes(file.toPath())));
		assertEquals(expected, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		file.delete();
	}

	@Test
	public void clearDisplayEmptiesBothAreas() throws Exception {
		open().click(host.panel.clearButton, 5);
		assertEquals("", host.status());
		assertEquals("", host.detail());
	}

	@Test
	public void advancedViewShowsAndHidesTheTestButtonsAndDetails() throws Exception {
		open();
		assertTrue(host.panel.case1Button.isVisible() && host.panel.ACDLyncButton.isVisible() && host.panel.detailArea.isVisible());
		host.click(host.panel.viewButton, 5);
		assertFalse(host.panel.case1Button.isVisible() || host.panel.ACDLyncButton.isVisible() || host.panel.detailArea.isVisible());
	}

	@Test
	public void serverGoneStopsThePhoneAndSaysSo() throws Exception {
		open();
		TestHosts.stopServer();
		try {
			// Stopping the server breaks the AMP connection. The client must report this in its
			// detail area and free phone ports 3001 to 3010, and the server is restarted in
			// finally for the later tests.
			Host.waitFor(20, () -> host.detail().contains(LOST));
			assertPhonePortsFree();
		} finally {
			TestHosts.startServer();
		}
	}

	@Test
	public void closingTheWindowStopsThePhone() throws Exception {
		open();
		// A bind that succeeds means the panel does not hold port 3001, and the test fails.
		try (DatagramSocket s = new DatagramSocket(3001)) {
			throw new AssertionError("the phone does not hold its data port");
		} catch (SocketException expected) {
		}
		host.close();
		host = null;
		assertPhonePortsFree();
	}

	private static void assertPhonePortsFree() throws SocketException {
		// Binding and closing each port from 3001 to 3010 throws SocketException if any of them is
		// still held.
		for (int port = 3001; port <= 3010; port++)
			new DatagramSocket(port).close();
	}
}
