/*
 * Serves one accepted TCP connection. It waits up to five seconds for one line and replies "ATGN
 * ANSWER" only if the line is exactly "ATGN request". Then it closes the socket.
 */
package com.velvano.natdiagnotor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TCP连接线程
 */
class TCPConnectThread implements Runnable{
	private static final Log log = LogFactory.getLog(TCPConnectThread.class);
	private Socket client = null;

	/**
	 * 构造函数
	 * @param client Socket
	 */
	public TCPConnectThread(Socket client)
	{
		this.client = client;
	}

	public void run()
	{
		try
		{
			// If the client sends nothing within five seconds, readLine throws, and the outer
			// catch logs the error.
			client.setSoTimeout(5000);
			PrintStream out = new PrintStream(client.getOutputStream());
			BufferedReader buf = new BufferedReader(new InputStreamReader(client.getInputStream()));
			try
			{
				String str = buf.readLine();
				if(str == null || "".equals(str))
				{
					log.error("invalid request in TCPConnectThread");
					return;
				}
				if("ATGN request".equals(str))//ATGN protocol request
				{
					out.println("ATGN ANSWER");
				}
				else
				{
					log.error("invalid data in TCPConnectThread" + str);
				}
			}
			finally
			{
				// Also runs on the early return, so every path closes the connection.
				client.close();
			}
		}
		catch(Exception e)
		{
			log.error("Error happened in TCPConnectThread, ex=", e);
		}
	}
}
