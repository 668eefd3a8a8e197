package com.velvano.natdiagnotor;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The server's host for the tests: a network namespace joined to this one by a veth pair, with
 * the web server of the SIP templates and ServerSim (its main, the shipped settings, the templates'
 * folder as working directory) started in it. This JVM is the phone's side. What is started here
 * is removed when the JVM ends.
 */
public final class TestHosts {
	public static final String NETNS = "natdiag";
	public static final String PHONE_ADDR = "10.203.0.1";
	public static final String SERVER_ADDR = "10.203.0.2";
	public static final int WEB_PORT = 8080;
	public static final int AMP_PORT = 5000;
	public static final File DATA_DIR = new File("web/NatTest/data").getAbsoluteFile();
	public static final File SERVER_LOG = new File("target/serversim.log").getAbsoluteFile();

	private static Process web;
	private static Process server;

	private TestHosts() {
	}

	/** Makes the namespace and starts the web server and ServerSim, once. */
	public static synchronized void start() throws Exception {
		if (web != null)
			return;
		if (!run("ip", "netns", "list").contains(NETNS)) {
			must("ip", "netns", "add", NETNS);
			must("ip", "link", "add", "natdiag0", "type", "veth", "peer", "name", "natdiag1");
			must("ip", "link", "set", "natdiag1", "netns", NETNS);
			must("ip", "addr", "add", PHONE_ADDR + "/24", "dev", "natdiag0");
			must("ip", "link", "set", "natdiag0", "up");
			must("ip", "netns", "exec", NETNS, "ip", "addr", "add", SERVER_ADDR + "/24", "dev", "natdiag1");
			must("ip", "netns", "exec", NETNS, "ip", "link", "set", "natdiag1", "up");
			must("ip", "netns", "exec", NETNS, "ip", "link", "set", "lo", "up");
			Runtime.getRuntime().addShutdownHook(new Thread(() -> run("ip", "netns", "del", NETNS)));
		}
		web = startWeb(WEB_PORT, DATA_DIR.getParentFile().getParentFile());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			web.destroy();
			stopServer();
		}));
		startServer();
	}

	/** Starts a static web server of the folder in the server's host; the caller stops it. */
	public static Process startWeb(int port, File root) throws Exception {
		Process p = new ProcessBuilder(inNetns("python3", "-m", "http.server", "" + port, "--bind", SERVER_ADDR,
				"--directory", root.getPath())).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/web.log"))).start();
		waitForPort(port);
		return p;
	}

	/** Starts ServerSim as its users do and waits until it says it is ready. */
	public static synchronized void startServer() throws Exception {
		server = startServerSim(inNetns(), DATA_DIR, SERVER_LOG);
	}

	/**
	 * Starts ServerSim's main after the command prefix given (none: on this host), in the folder
	 * given, and waits until the log, which it appends to, says it is ready.
	 */
	public static Process startServerSim(List<String> prefix, File dir, File log) throws Exception {
		List<String> command = new ArrayList<String>(prefix);
		command.addAll(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), "com.velvano.natdiagnotor.ServerSim"));
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
		long end = System.currentTimeMillis() + 30000;
		while (!read(log).contains("Server is ready now.")) {
			if (System.currentTimeMillis() > end || !p.isAlive()) {
				p.destroy();
				throw new IllegalStateException("ServerSim did not start:\n" + read(log));
			}
			Thread.sleep(200);
		}
		return p;
	}

	public static synchronized void stopServer() {
		if (server == null)
			return;
		server.destroy();
		try {
			server.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		server = null;
		SERVER_LOG.delete();
	}

	public static String serverLog() throws IOException {
		return read(SERVER_LOG);
	}

	public static String read(File file) throws IOException {
		return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
	}

	private static List<String> inNetns(String... command) {
		List<String> all = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", NETNS));
		all.addAll(Arrays.asList(command));
		return all;
	}

	private static void waitForPort(int port) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(SERVER_ADDR, port), 1000);
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end)
					throw new IllegalStateException("Nothing listens on " + SERVER_ADDR + ":" + port, e);
				Thread.sleep(200);
			}
		}
	}

	public static void must(String... command) {
		String out = run(command);
		if (out.startsWith("FAILED"))
			throw new IllegalStateException("Cannot make the server's test host: " + String.join(" ", command) + "\n" + out);
	}

	public static String run(String... command) {
		try {
			Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			return p.waitFor() == 0 ? out : "FAILED " + out;
		} catch (Exception e) {
			return "FAILED " + e;
		}
	}
}
