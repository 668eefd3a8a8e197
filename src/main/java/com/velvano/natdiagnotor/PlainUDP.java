/*
 * Wraps a UDP socket bound to a given local port, with 2048-byte send and receive buffers for
 * subclasses; a bind failure is logged and rethrown to the caller.
 */
package com.velvano.natdiagnotor;

import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PlainUDP
{   
	private static final Log log = LogFactory.getLog(PlainUDP.class);
    DatagramSocket socket;
    byte[] receiveData = new byte[2048];
    byte[] sendData = new byte[2048];
    int localPort = 0;
    
    public PlainUDP(int port) throws SocketException {
		localPort = port;

		try
		{
			socket = new DatagramSocket(localPort);
		} catch (SocketException e)
		{
			log.error("Error happened in UDP socket initialization, e=", e);
			throw e;
		}
	}
    
    public void closeSocket()
    {
        socket.close();
    }
    
}
