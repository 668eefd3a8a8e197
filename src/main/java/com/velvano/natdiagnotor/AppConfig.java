/*
 * Holds the address and port settings for either role of the diagnostic tool. One Load overload
 * fills them from its arguments and falls back to built-in defaults; the other reads them from
 * application-settings keys. Both then look up the local IPv4 address.
 */
package com.velvano.natdiagnotor;

import com.velvano.natdiagnotor.util.ConfigurationManager;
import com.velvano.natdiagnotor.util.Utility;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AppConfig {
	private static final Log log = LogFactory.getLog(AppConfig.class);

	public boolean isServer;

	public int ServerAmpPort;
	public int ServerDataPortBegin;
	public int ServerDataPortEnd;
	public String ServerAddr;

	public String IISPort;

	public int PhoneAmpPort;
	public int PhoneDataPortBegin;
	public int PhoneDataPortEnd;

	public String LocalIP4Addr;
	public String NATPublicIP4Addr;

	public int ServerDataPortCount;
	public int PhoneDataPortCount;

	public AppConfig() {
		this.isServer = false;
	}

	/**
	 * The range is inclusive, so 5001 to 5010 gives 10 ports.
	 */
	public int getServerDataPortCount() {
		return this.ServerDataPortEnd - this.ServerDataPortBegin + 1;
	}

	public int getPhoneDataPortCount() {
		return this.PhoneDataPortEnd - this.PhoneDataPortBegin + 1;
	}

	/**
	 * A zero port argument or an empty address falls back to a built-in default, and the data port
	 * ranges are always fixed.
	 */
	public void Load(String addr, int serverPort, int clientPort) {
		ServerAmpPort = serverPort == 0 ? 5000 : serverPort;
		ServerDataPortBegin = 5001;
		ServerDataPortEnd = 5010;
		
		PhoneAmpPort = clientPort == 0 ? 3000 : clientPort;
		PhoneDataPortBegin = 3001;
		PhoneDataPortEnd = 3010;

		ServerAddr = Utility.isNullOrEmpty(addr) ? "10.100.2.158" : addr;

		LocalIP4Addr = GetLocalIP4Address();
	}

	public void Load() {
		// The role stays client unless the setting is exactly "server"; a missing role leaves
		// isServer false.
		String role = ConfigurationManager.AppSettings.get("role");
		if (!Utility.isNullOrEmpty(role))
			this.isServer = role.equals("server");

		// Each port key must be present and numeric; otherwise getIntValue throws and Load stops
		// partway, keeping the fields already set.
		this.ServerAmpPort = getIntValue("server-amp-port");
		this.ServerDataPortBegin = getIntValue("server-data-port-begin");
		this.ServerDataPortEnd = getIntValue("server-data-port-end");
		this.ServerAddr = ConfigurationManager.AppSettings.get("server-addr");

		this.PhoneAmpPort = getIntValue("phone-amp-port");
		this.PhoneDataPortBegin = getIntValue("phone-data-port-begin");
		this.PhoneDataPortEnd = getIntValue("phone-data-port-end");

		LocalIP4Addr = GetLocalIP4Address();
	}

	private int getIntValue(String key) {
		String value = ConfigurationManager.AppSettings.get(key);
		return Integer.parseInt(value);
	}

	/**
	 * Returns "" after logging when the local host cannot be resolved.
	 */
	private String GetLocalIP4Address() {
		String IP4Address = "";
		try {
			InetAddress myip = InetAddress.getLocalHost();
			IP4Address = myip.getHostAddress();
		} catch (UnknownHostException e) {
			log.error("Error happened in get local ip, e=", e);
		}
		return IP4Address;
	}

}
