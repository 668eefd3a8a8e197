/*
 * Models the text control messages of this protocol and converts them both ways: Parse splits a
 * space-separated line such as "C=NAT U=abc S=3 N=host:port" into fields, picks a constructor by
 * message type, and toString writes the same key=value layout back. Each field is read by its
 * position, and its two-character key is cut off with substring(2) without being checked. Any
 * parse failure is logged and reported as null.
 */
package com.velvano.natdiagnotor;

import com.velvano.natdiagnotor.util.Utility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AmpMessage {
	public enum MsgType {
		Logon, Logoff, KeepAlive, NAT, Unknown;
		/**
		 * The match is exact and case-sensitive, so "logon" or any other text gives Unknown.
		 */
		public static MsgType parse(String s) {
			if (s.equals("Logon"))
				return MsgType.Logon;
			if (s.equals("Logoff"))
				return MsgType.Logoff;
			if (s.equals("KeepAlive"))
				return MsgType.KeepAlive;
			if (s.equals("NAT"))
				return MsgType.NAT;
			return MsgType.Unknown;
		}
	}

	private static final Log log = LogFactory.getLog(AmpMessage.class);

	/**
	 * Only the fields set by the constructor matching the message type are filled; the rest stay
	 * null or 0.
	 */
	public MsgType ampMsgType;
	public String UserID;
	public int PkgID;
	public String NATAddress;
	public int PhoneDataPortBegin;
	public int PhoneDataPortEnd;
	public int ServerDataPortBegin;
	public int ServerDataPortEnd;
	public String LANAddress;

	public AmpMessage(MsgType type, String user) {
		ampMsgType = type;
		UserID = user;
	}

	public AmpMessage(MsgType type, String user, String lan) {
		ampMsgType = type;
		UserID = user;
		LANAddress = lan;
	}

	public AmpMessage(MsgType type, String user, int sessId, String publicAddr) {
		ampMsgType = type;
		UserID = user;
		PkgID = sessId;
		NATAddress = publicAddr;
	}

	/**
	 * The ports arrive as text and are parsed here, so a non-numeric value throws
	 * NumberFormatException, which Parse turns into a null result.
	 */
	public AmpMessage(MsgType type, String user, String phoneBegin, String phoneEnd, String serverBegin, String serverEnd, String publicAddr) {
		ampMsgType = type;
		UserID = user;
		PhoneDataPortBegin = Integer.parseInt(phoneBegin);
		PhoneDataPortEnd = Integer.parseInt(phoneEnd);
		ServerDataPortBegin = Integer.parseInt(serverBegin);
		ServerDataPortEnd = Integer.parseInt(serverEnd);
		NATAddress = publicAddr;
	}

	/**
	 * Field 0 is the type and field 1 the user; fields 2 and 3 depend on the type.
	 */
	public static AmpMessage Parse(String text) {
		try {
			String[] fields = text.split(" ");
			if (fields == null || fields.length <= 0)
				return null;

			MsgType type = parseMessageType(fields[0]);
			// A missing user field gives "" rather than null.
			String userId = fields.length > 1 ? fields[1].substring(2) : "";

			if (type == MsgType.NAT) {
				String seqId = fields.length > 2 ? fields[2].substring(2) : "";
				String natAddr = fields.length > 3 ? fields[3].substring(2) : "";
				// A NAT message without a sequence number or an address is rejected.
				if ("".equals(seqId) || "".equals(natAddr))
					return null;

				int seqid = Integer.parseInt(seqId);
				return new AmpMessage(type, userId, seqid, natAddr);
			}

			if (type == MsgType.Logon) {
				String portsString = null, natAddr = null, lanAddr = null;
				// User "0" marks a logon that carries only a LAN address in field 2; any other
				// user must send a port list in field 2 and a NAT address in field 3.
				if (!"0".equals(userId)) {
					portsString = fields[2];
					natAddr = fields.length > 3 ? fields[3].substring(2) : "";
					if (Utility.isNullOrEmpty(portsString) || Utility.isNullOrEmpty(natAddr))
						return null;

					// For example, "P=3001,3010,5001,5010" splits into four parts, and
					// substring(2) strips "P=" from the first part only; fewer than four parts
					// gives null.
					String[] ports = portsString.split(",");
					if (ports == null || ports.length <= 3)
						return null;
					return new AmpMessage(type, userId, ports[0].substring(2), ports[1], ports[2], ports[3], natAddr);
				} else {
					lanAddr = fields[2].substring(2);
					return new AmpMessage(type, userId, lanAddr);
				}
			}
			// Logoff, KeepAlive and Unknown messages carry only the user.
			return new AmpMessage(type, userId);
		} catch (Exception ex) {
			// Short or malformed input that causes index or number errors ends up here.
			log.error("Error happened in Parse amp message, ex=", ex);
			return null;
		}
	}

	private static MsgType parseMessageType(String text) {
		try {
			// The type token must start with "C="; otherwise the type is Unknown.
			if (text != null && !"".equals(text) && text.startsWith("C="))
				return MsgType.parse(text.substring(2));
		} catch (Exception e) {
			log.error("Error happened in Parse Message Type, ex=", e);
		}
		return MsgType.Unknown;
	}

	@Override
	public String toString() {
		// For Logon, an empty user is written as "U=0 L=<LAN address>", and the port list and N=
		// appear only when they are non-empty.
		switch (ampMsgType) {
		case Logon:
			// C=Logon U=UserID P=port1,port2,port3,port4 N=NATAddress
			return "C=Logon U=" + (UserID != null && !"".equals(UserID) ? UserID : "0 L=" + LANAddress) + (Utility.isNullOrEmpty(getPortsString()) ? "" : " P=" + getPortsString())
			 + (Utility.isNullOrEmpty(NATAddress) ? "" : " N=" + NATAddress);
		case Logoff:
			return "C=Logoff U=" + UserID;
		case KeepAlive:
			return "C=KeepAlive U=" + UserID;
		case NAT:
			return String.format("C=NAT U=%s S=%d N=%s", UserID, PkgID, NATAddress);
		default:
			return "C=Unknown";
		}
	}

	/**
	 * Joins the non-zero ports with commas in a fixed order; for example, 3001, 3010, 0, 5010
	 * gives "3001,3010,5010", and all zeros give "".
	 */
	private String getPortsString() {
		StringBuffer buf = new StringBuffer();
		if (PhoneDataPortBegin != 0)
			buf.append("" + PhoneDataPortBegin + ",");
		if (PhoneDataPortEnd != 0)
			buf.append("" + PhoneDataPortEnd + ",");
		if (ServerDataPortBegin != 0)
			buf.append("" + ServerDataPortBegin + ",");
		if (ServerDataPortEnd != 0)
			buf.append("" + ServerDataPortEnd + ",");

		// Removes the trailing comma that the last appended port leaves.
		if (buf.length() > 0)
			buf.deleteCharAt(buf.length() - 1);
		return buf.toString();
	}

}
