package com.velvano.natdiagnotor.applet;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import com.velvano.natdiagnotor.TestHosts;

import applethost.AppletHost;

/** TestPanel in the host stand-in, driven as its user drives it. */
public class Host {
	public final TestPanel panel = new TestPanel();
	public final Frame frame;

	/** Starts the applet with the given parameters and picks the phone's address if asked to. */
	public Host(String serverAddr, int ampPort) throws Exception {
		this(serverAddr, TestHosts.WEB_PORT, ampPort);
	}

	public Host(String serverAddr, int webPort, int ampPort) throws Exception {
		frame = new AppletHost(new String[] { "serverAddr=" + serverAddr, "serverPort=" + webPort,
				"serverAMPPort=" + ampPort, "clientAMPPort=3000" }).show(panel);
		waitFor(60, () -> panel.statusArea != null || (panel.AddrOK.getParent() != null && panel.ipAddresses != null));
		if (panel.statusArea == null) {
			SwingUtilities.invokeAndWait(() -> {
				for (JRadioButton b : panel.ipAddresses)
					if (b.getText().contains(TestHosts.PHONE_ADDR))
						b.setSelected(true);
				panel.AddrOK.doClick();
			});
		}
	}

	public String status() {
		return panel.statusArea.getText();
	}

	public String detail() {
		return panel.detailArea.getText();
	}

	/** Waits until the status area holds the text. */
	public void waitStatus(int seconds, String text) {
		waitFor(seconds, () -> panel.statusArea != null && status().contains(text));
	}

	/** Clicks a button as the user does, then waits until the buttons are enabled again. */
	public void click(AbstractButton button, int seconds) throws Exception {
		SwingUtilities.invokeAndWait(button::doClick);
		Thread.sleep(500);
		waitFor(seconds, () -> panel.clearButton.isEnabled());
	}

	public void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
	}

	public static void waitFor(int seconds, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out after " + seconds + " s");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
