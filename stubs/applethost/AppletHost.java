/*
 * Stand-in for the browser's Java plug-in, which can't be had here: it hosts one applet in a
 * Frame, answers getParameter from name=value arguments, calls init() and start(), and stop() and
 * destroy() when the window closes; the window goes even if they throw, and a host started by main
 * ends the program then.
 * Run: java applethost.AppletHost serverAddr=HOST serverPort=WEBPORT serverAMPPort=5000 clientAMPPort=3000
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.velvano.natdiagnotor.applet.TestPanel;

public class AppletHost implements AppletStub {

	private final Map<String, String> params = new HashMap<String, String>();

	public AppletHost(String[] args) {
		for (String arg : args) {
			int eq = arg.indexOf('=');
			if (eq > 0)
				params.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
	}

	/** Shows the applet in its window, started, and returns the window. */
	public Frame show(final Applet applet) {
		final Frame frame = new Frame("NAT Test");
		applet.setStub(this);
		frame.add(applet);
		frame.setSize(820, 580);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				try {
					applet.stop();
					applet.destroy();
				} finally {
					frame.dispose();
				}
			}
		});
		applet.init();
		applet.start();
		frame.setVisible(true);
		return frame;
	}

	public static void main(String[] args) {
		new AppletHost(args).show(new TestPanel()).addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				System.exit(0);
			}
		});
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
