/*
 * Represents one diagnostic probe packet and its outcome. The sender builds it from fields and
 * sends its toString text. The receiver rebuilds it from that text with the string constructor,
 * which also starts the echo-delay clock. After the echo returns, the caller sets RecvPort and the
 * send and echo times, and Analyse writes an OK or error line to a text area.
 */
package com.velvano.natdiagnotor;

import com.velvano.natdiagnotor.util.IPEndPoint;
import com.velvano.natdiagnotor.util.Utility;

import java.awt.TextArea;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiagMessage {
	private static final Log log = LogFactory.getLog(DiagMessage.class);

	public String UserID;

	public int PkgID;

	public String LocalAddr;

	public int LocalPort;

	/**
	 * The port the echo arrived on; 0 means no echo arrived, and Analyse compares this port with
	 * LocalPort.
	 */
	public int RecvPort;

	public String PublicAddr;

	public int DelayBeforeEcho;

	private int RemotePort;

	public boolean isDelay;

	/**
	 * The absolute time in ms at which a delayed echo becomes due; it is set only when a positive
	 * D= field is parsed.
	 */
	private long _echoTicks;

	public IPEndPoint remote;

	public long SendOutTick;

	public long EchoBackTick;

	public DiagMessage(String user, int seq, String lAddr, int lPort, int rPort, int delay, boolean idelay) {
		PublicAddr = "";
		UserID = user;
		PkgID = seq;
		LocalAddr = lAddr;
		LocalPort = lPort;
		RemotePort = rPort;
		DelayBeforeEcho = delay;
		isDelay = idelay;
	}

	/**
	 * Parse errors are logged, not thrown, so fields may be partly filled; callers check isValid.
	 */
	public DiagMessage(String text) {
		PublicAddr = "";
		try {
			Parse(text);
		} catch (Exception ex) {
			log.error("Failed to parse diag message, ex=", ex);
		}
	}

	/**
	 * Requires a user, a positive sequence number, a local address and a positive local port; an
	 * address without a port gives port 0 and fails.
	 */
	public boolean isValid() {
		return UserID != null && !"".equals(UserID) && PkgID > 0 && LocalAddr != null && !"".equals(LocalAddr) && LocalPort > 0;
	}

	/**
	 * The message is due once the clock passes _echoTicks; with no delay it is always due.
	 */
	public boolean isTimeToEcho() {
		if (this.DelayBeforeEcho > 0)
			return System.currentTimeMillis() - _echoTicks > 0L;
		else
			return true;
	}

	@Override
	public String toString() {
		// Uses the same keys that Parse reads, so the message survives the round trip; RemotePort
		// and RecvPort are not written.
		String msg = String.format("U=%s S=%d L=%s:%d", this.UserID, this.PkgID, this.LocalAddr, this.LocalPort);

		if (this.DelayBeforeEcho > 0)
			msg += " D=" + DelayBeforeEcho;

		if (this.LocalAddr != null && !"".equals(this.PublicAddr))
			msg += " N=" + this.PublicAddr;

		if (this.isDelay)
			msg += " B=" + this.isDelay;
		return msg;
	}

	private void Parse(String text) {
		String[] fields = text.split(" ");
		if (fields == null || fields.length <= 0)
			return;

		// Unknown keys and tokens of two characters or fewer, such as a bare "D=", are skipped; a
		// repeated key overwrites the earlier value.
		for (String item : fields) {
			// U=UserID S=1 L=192.168.0.196:10000
			// U=xxxxxxx S=1 L=192.168.0.196:10000 N=127.0.0.1:1234
			// U=xxxxxxx S=8 L=192.168.0.196:10000 N=127.0.0.1:1234 D=30
			if (item.length() > 2) {
				if (item.startsWith("U="))
					this.UserID = item.substring(2);
				else if (item.startsWith("S="))
					this.PkgID = Integer.parseInt(item.substring(2));
				else if (item.startsWith("L="))
					ParseLocalAddress(item.substring(2));
				else if (item.startsWith("N="))
					this.PublicAddr = item.substring(2);
				else if (item.startsWith("B="))
					this.isDelay = Boolean.parseBoolean(item.substring(2));
				else if (item.startsWith("D=")) {
					this.DelayBeforeEcho = Integer.parseInt(item.substring(2));
					// For example, D=30 parsed at time t sets the deadline to t + 30000 ms.
					if (this.DelayBeforeEcho > 0)
						_echoTicks = System.currentTimeMillis() + this.DelayBeforeEcho * 1000;
				}
			}
		}
	}

	/**
	 * Splits at the first colon, so "host:10000" gives host and port 10000; with no colon, or a
	 * colon at index 0, the whole text becomes the address and the port is 0.
	 */
	public void ParseLocalAddress(String address) {
		int pos = address.indexOf(':');
		if (pos > 0) {
			LocalAddr = address.substring(0, pos);
			LocalPort = Integer.parseInt(address.substring(pos + 1));
		} else {
			LocalAddr = address;
			LocalPort = 0;
		}
	}

	/**
	 * Returns true only when the echo came back to the same port it was sent from.
	 */
	public boolean Analyse(TextArea detailArea) {
		if (this.isDelay || this.DelayBeforeEcho > 0) {
			// A non-positive elapsed time is reported as -1; integer division then turns 30500 ms
			// into 30 seconds and -1 into 0.
			long delay = this.EchoBackTick - this.SendOutTick;
			if (delay <= 0L)
				delay = -1L;

			detailArea.append(Utility.getTimeStamp());
			detailArea.append(" Test for Session Timer = " + delay / 1000L + " seconds\r\n");
			detailArea.append(Utility.getTimeStamp());
			// The three outcomes are: the echo arrived on the sending port, it arrived on another
			// port, or no echo arrived (RecvPort 0).
			if (this.RecvPort == this.LocalPort) {
				detailArea.append("   Pkt " + PkgID + ": OK, " + LocalPort + " <=> " + RemotePort + ", NAT=" + PublicAddr + "\r\n");
				return true;
			} else if (this.RecvPort > 0)
				detailArea.append("   Pkt " + this.PkgID + ": Error, " + this.LocalPort + " X=> " + this.RemotePort + ", NAT=" + this.PublicAddr + ", Echo data at wrong port: " + this.RecvPort
					+ "\r\n");
			else
				detailArea.append("   Pkt " + this.PkgID + ": Error, " + this.LocalPort + " ?=> " + this.RemotePort + ", NAT=" + this.PublicAddr + ", No echo data" + "\r\n");
		} else {
			detailArea.append(Utility.getTimeStamp());
			if (this.RecvPort == this.LocalPort) {
				detailArea.append(" Pkt " + this.PkgID + ": OK, " + this.LocalPort + " <=> " + this.RemotePort + ", NAT=" + this.PublicAddr + "\r\n");
				return true;
			} else if (this.RecvPort > 0)
				detailArea.append(" Pkt " + this.PkgID + ": Error, " + this.LocalPort + " X=> " + this.RemotePort + ", NAT=" + this.PublicAddr + ", Echo data at wrong port: " + this.RecvPort + "\r\n");
			else
				detailArea.append(" Pkt " + this.PkgID + ": Error, " + this.LocalPort + " ?=> " + this.RemotePort + ", NAT=" + this.PublicAddr + ", No echo data" + "\r\n");
		}
		return false;
	}

}
