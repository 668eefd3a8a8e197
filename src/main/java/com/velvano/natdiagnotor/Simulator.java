/*
 * Base class for the simulators. A subclass must supply a callback for when a phone's connection
 * drops. The class also loads the SIP request and response texts, either from local files or over
 * HTTP from a given host.
 */
package com.velvano.natdiagnotor;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Simulator {
	private static final Log log = LogFactory.getLog(Simulator.class);

	public abstract void handleConnectionBreak(SocketAddress socketAddress);

	/**
	 * A null address reads response.txt, or request.txt in getSIPRequest, from the working
	 * directory. Otherwise the same file is fetched from the host's /NatTest/data/ path.
	 */
	protected String getSIPResponse(String serverAddr) throws IOException {
		if (serverAddr == null)
			return readSIPFromFile(true);
		else
			return readSIPSample(true, serverAddr);
	}

	protected String getSIPRequest(String serverAddr) throws IOException {
		if (serverAddr == null)
			return readSIPFromFile(false);
		else
			return readSIPSample(false, serverAddr);
	}

	protected String readSIPSample(boolean isResponse, String serverAddr)
			throws IOException {
		String fileName = isResponse ? "response.txt" : "request.txt";
		URL url = new URL("http://" + serverAddr + "/NatTest/data/" + fileName);
		URLConnection urlc = url.openConnection();
		urlc.connect();

		// Each byte becomes one char without decoding, so bytes above 127 map directly to U+0080
		// through U+00FF.
		InputStream in = (InputStream) urlc.getContent();
		StringBuffer buf = new StringBuffer();
		int s;
		try {
			while ((s = in.read()) != -1)
				buf.append((char) s);
		} finally {
			in.close();
		}
		return buf.toString();
	}

	/**
	 * Reads request.txt or response.txt from the working directory. A missing file throws.
	 */
	protected String readSIPFromFile(boolean isResponse) throws IOException {

		String fileName = isResponse ? "response.txt" : "request.txt";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(fileName));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
		StringBuffer buf = new StringBuffer();
		int s;
		try {
			// A read error partway through is printed, and the text read up to that point is
			// returned. FileReader decodes the file with the platform default charset.
			while ((s = br.read()) != -1)
				buf.append((char) s);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			br.close();
		}
		return buf.toString();
	}
}
