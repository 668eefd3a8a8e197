/*
 * Listens on one TCP port and starts a new thread with a TCPConnectThread for each accepted
 * connection. Because it is a Runnable, each listening port runs on its own thread.
 */
package com.velvano.natdiagnotor;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class TCPServer implements Runnable
{
    private static final Log log = LogFactory.getLog(TCPServer.class);
	private  int ilistenport = 0;

	/**
	 * 构造函数
	 * @param iport 監聽端口
	 */
	public TCPServer(int iport)
	{
		ilistenport = iport;
	}

	public void run()
	{
		try
		{
			// The port is bound inside run, so a port that is already in use fails only this
			// thread: the error is logged and the method ends.
			ServerSocket server = new ServerSocket(ilistenport);
			Socket client = null;
			try
			{
				do
				{
					client = server.accept();
					TCPConnectThread connection = new TCPConnectThread(client);
					Thread thread = new Thread(connection);//new Thread thread to access the connection
					thread.start();
				}while(true);            
			}
			finally
			{
				// Reached only when accept throws, because the loop has no other exit.
				server.close();
			}
		}
		catch(Exception e)
		{
		    log.error("Error happened in TCPServer, ex=", e);
		}
	}

}
