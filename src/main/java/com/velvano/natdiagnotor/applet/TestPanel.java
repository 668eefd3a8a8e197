/*
 * An applet that runs network diagnostics against a server named by its applet parameters. It
 * picks one local IPv4 address, asking the user to choose when there are several. It then loads
 * AppConfig, creates a PhoneSim and runs each test on its own background thread. Worker threads
 * never touch components directly: all text, button and scroll changes are queued to the Swing
 * event thread with SwingUtilities. Each test holds the phone object's monitor, so tests run one
 * at a time. The Start Testing button chains cross-talk, then the session timer test, then the SIP
 * and port tests, and buttons stay disabled while a test runs.
 */
package com.velvano.natdiagnotor.applet;

import com.velvano.natdiagnotor.AltiTextArea;
import com.velvano.natdiagnotor.AppConfig;
import com.velvano.natdiagnotor.PhoneSim;
import com.velvano.natdiagnotor.util.Utility;
import com.sun.java.swing.plaf.windows.WindowsScrollBarUI;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Handles every button as the single ActionListener and tells them apart by identity. The test
 * buttons, the text areas and phone stay null until initTest runs, so toggleButtons and
 * setAdvanceView must not be called before that.
 */
public class TestPanel extends Applet implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	/**
	 * One radio button per entry of getAddressList, in the same index order, so a selected index
	 * maps straight back to the address list; stays null when only one address is found.
	 */
	JRadioButton[] ipAddresses;
	/**
	 * Placed below the last radio button at y = 100 + count*50; with 3 addresses it sits at y =
	 * 250.
	 */
	JButton AddrOK;
	JButton case1Button;
	JButton case2Button;
	JButton case3Button;
	JButton ACDLyncButton;
	JCheckBox viewButton;
	/**
	 * Flipped by the Advanced View checkbox; setAdvanceView reads it to show or hide the
	 * single-test buttons and the detail area.
	 */
	boolean isAdvanceView = false;
	JButton testAllButton;
	JButton copyButton;
	JButton clearButton;
	Label	detailLabel;
	Label	progressLabel;
	/**
	 * Holds short timestamped results in colour, while detailArea collects the longer per-step
	 * log.
	 */
	AltiTextArea statusArea;
	TextArea detailArea;
	JScrollPane statusScroll;
	AppConfig appConfig;
	/**
	 * Runs the actual network probes and also serves as the monitor that every test thread
	 * synchronizes on.
	 */
	PhoneSim phone;
	FileDialog fd; 
	private JProgressBar progressBar;
	private Panel west;
	private Panel center;
	private Label IPConfiglabel;
	
	/**
	 * Shared by every TestTCPPortClientThread of one TCP port run. The count is read and written
	 * only under lock. The pass flag is reset to true before the workers start, and after that it is
	 * only ever set to false.
	 */
	static int iSkypeTCPcount=0;
	static boolean  bSkypeTCPAllpassed= false;
	/**
	 * Guards iSkypeTCPcount in incrementTCPcount and GetTCPcount.
	 */
	private static Object lock=new Object();

	/**
	 * Shown when testSipPacket fails and getLastError returns PhoneSim.SOCKET_ERROR, after which
	 * the SIP test stops early.
	 */
	static String msgSIPPortConflict = ( " Error! Port 5060 or 10060 are used by another process. If you are running any SIP clients or services,  please stop these programs and run the test again.\n"
			+ "Normally, there is no need to run this tool in on a MaxCS server. However, for some reason, if you need to run this tool on a MaxCS server, you will need to shutdown all MaxCS services and run the test again. (All the calls will be dropped, if you stop all MaxCS services.)\n");
	
	/**
	 * Returns true only when Integer.parseInt accepts the text: "80" gives true, while null, "",
	 * "8o" and values beyond the int range give false.
	 */
	public static boolean isInteger(String s) {
	    if (s==null) {
	        return false;
	    }
	    
	    try {
	        Integer.parseInt(s);
	    } catch (NumberFormatException e) {
	        return false;
	    }

	    return true;
	}

	public void bgUpdateStatusArea(final String msg){
		bgUpdateStatusArea(msg, Color.black);
	}
	/**
	 * Safe to call from worker threads because the append runs later on the event thread. Lines
	 * starting with six asterisks are separator lines and get no timestamp; all other lines get
	 * one.
	 */
	public void bgUpdateStatusArea(final String msg, final Color color){
		
		Runnable task = new Runnable() {
			public void run() {
				if (msg.startsWith("******")) {
					statusArea.append(msg, color);
				} else {
					statusArea.append(Utility.getTimeStamp()+msg, color);
				}
				
			}
		};
		SwingUtilities.invokeLater(task);
	}
	
	/**
	 * Same queuing and timestamp rule as bgUpdateStatusArea, but it writes to detailArea and has
	 * no colour.
	 */
	public void bgUpdateDetailArea(final String msg) {
		
		Runnable task = new Runnable() {
			public void run() {
				if (msg.startsWith("******")) {
					detailArea.append(msg);
				} else {
					detailArea.append(Utility.getTimeStamp()+msg);
				}
				
			}
		};
		SwingUtilities.invokeLater(task);
		
	}
	
	/**
	 * Worker threads use this instead of toggleButtons so the button changes run on the event
	 * thread, in order with the other queued updates.
	 */
	public void bgToggleButtons(final boolean enable){
		Runnable task = new Runnable() {
			public void run() {
				toggleButtons(enable);	
			}
		};
		SwingUtilities.invokeLater(task);
	}
	
	/**
	 * Queued after text appends, so it scrolls once the new lines are already in the area.
	 */
	public void bgUpdateScrollBarLocation(){
		Runnable task = new Runnable() {
			public void run() {
				updateScrollBarLocation();
			}
		};
		SwingUtilities.invokeLater(task);
	}
		
	/**
	 * Places the button at x 10 with size 210 by 40 and at the given y. On Mac it is made opaque
	 * and its border is not painted. Each styled button registers this applet as its listener,
	 * which actionPerformed relies on.
	 */
	private void initButtonStyle(Panel west, JButton button, int height) {
		button.setBackground(new Color(17, 95, 151));
		if (System.getProperty("os.name").contains("Mac")){
			button.setOpaque(true);
			button.setBorderPainted(false);
		}
		button.setForeground(Color.white);
		// Callers step y by 50: Start Testing at 30, then the other buttons from 100 to 350.
		button.setBounds(10, height, 210, 40);
		button.setFont(new Font("Arials", Font.PLAIN, 12));
		button.addActionListener(this);
		west.add(button);
	}
	
	/**
	 * Radio buttons go into whichever panel is passed; init passes center, where the address list
	 * is shown.
	 */
	private void initRadioButtonStyle(Panel west, JRadioButton button, int height) {
		button.setBounds(90, height, 350, 40);
		button.setBackground(Color.white);
		button.setFont(new Font("Arials", Font.PLAIN, 12));
		west.add(button);
	}

	/**
	 * Builds the test controls, then the configuration and PhoneSim. It runs either on the address
	 * thread from init or from the OK handler, and it needs west and center to exist.
	 * setAdvanceView must come after every button and area it touches has been created.
	 */
	private void initTest(String localIP) {
		testAllButton = new JButton("Start Testing");
		initButtonStyle(west,testAllButton, 30);	
		copyButton = new JButton("Save Results to File");
		initButtonStyle(west,copyButton, 100);
		clearButton = new JButton("Clear Display");
		initButtonStyle(west,clearButton, 150);
		case1Button = new JButton("Cross Talk Test");
		initButtonStyle(west, case1Button, 200);
		case2Button = new JButton("Firewall Session Timer Test");
		initButtonStyle(west, case2Button, 250);
		case3Button = new JButton("SIP ALG Detection");
		initButtonStyle(west, case3Button, 300);	
		ACDLyncButton = new JButton("Skype for Bussiness Test");
		initButtonStyle(west, ACDLyncButton, 350);
		
		viewButton = new JCheckBox("Advanced View");
		viewButton.setBackground(Color.white);
		viewButton.setBounds(10, 460, 210, 40);
		viewButton.setFont(new Font("Arials", Font.PLAIN, 12));
		viewButton.addActionListener(this);
		center.add(viewButton);
		
		// These scroll bar defaults are set before the scroll pane below is created, so its bar
		// picks them up on Windows.
		if (System.getProperty("os.name").contains("Windows")){
			UIManager.put ("ScrollBar.thumbDarkShadow", Color.black);
			UIManager.put ("ScrollBar.thumb", new Color(212, 208, 200));
			UIManager.put ("ScrollBar.thumbHighlight", Color.white);
			UIManager.put ("ScrollBar.thumbShadow", Color.gray);
			UIManager.put ("ScrollBar.width", 20);
			UIManager.put ("ScrollBar.foreground", Color.black);
		}
		
		statusArea = new AltiTextArea();
		statusArea.setBounds(10, 30, 570, 150);
		statusArea.setBackground(new Color(230, 230, 230));
		statusArea.setEditable(false);
		// The area and its scroll pane get the same bounds; setAdvanceView later resizes both
		// together.
		statusScroll = new JScrollPane(statusArea);
		statusScroll.setBounds(10, 30, 570, 150);
		statusScroll.setBorder(BorderFactory.createLoweredBevelBorder());
		if (System.getProperty("os.name").contains("Windows")){
			statusScroll.getVerticalScrollBar().setUI(new WindowsScrollBarUI());
		}		
		center.add(statusScroll);
		
		detailLabel = new Label("Detail Information");
		detailLabel.setBounds(10, 210, 250, 20);
		center.add(detailLabel);
		
		// An AWT TextArea with its own vertical scroll bar, so it is not wrapped in a JScrollPane.
		detailArea = new TextArea("", 12, 24, TextArea.SCROLLBARS_VERTICAL_ONLY);
		detailArea.setBounds(10, 230, 570, 220);
		detailArea.setBackground(new Color(230, 230, 230));
		detailArea.setEditable(false);
		center.add(detailArea);
		
		setAdvanceView();
		
		try {
			appConfig = new AppConfig();
			String addr = getParameter("serverAddr");
			String port = getParameter("serverPort");
			if(!isInteger(port)){
				port ="80";
			}
			// A missing AMP port parameter becomes 0. A present but non-numeric one throws, which
			// the catch below reports, and then neither PhoneSim nor InitialThread is created.
			int serverPort = getParameter("serverAMPPort") == null ? 0 : Integer.parseInt(getParameter("serverAMPPort"));
			int clientPort = getParameter("clientAMPPort") == null ? 0 : Integer.parseInt(getParameter("clientAMPPort"));
			appConfig.Load(addr, serverPort, clientPort);
			appConfig.IISPort = port;
			appConfig.LocalIP4Addr = localIP;
			
			phone = new PhoneSim(this, appConfig, detailArea, statusArea);
			
			// Buttons stay disabled until InitialThread reports a working connection.
			this.toggleButtons(false);
			InitialThread worker = new InitialThread();
			Thread thread = new Thread(worker);
			thread.start();
		} catch (Exception e) {
			detailArea.append(e.getMessage());
		}
	}
	
	/**
	 * Builds two absolute-layout panels (west for buttons, center for output) and a progress bar
	 * on top. AddrOK is created here but added only when several addresses are found. Address
	 * lookup and the probing in testAddr run on a separate thread so init can return while the bar
	 * animates.
	 */
	public void init() {
	
		this.setLayout(new BorderLayout());
		
		west = new Panel();
		this.add(west, BorderLayout.WEST);
		west.setLayout(null);
		west.setBounds(0, 0, 220, 500);
		
		center = new Panel();
		this.add(center, BorderLayout.CENTER);
		center.setLayout(null);
		center.setBounds(0, 0, 570, 500);
		
		AddrOK = new JButton("OK");
		AddrOK.setBackground(new Color(17, 95, 151));
		if (System.getProperty("os.name").contains("Mac")){
			AddrOK.setOpaque(true);
			AddrOK.setBorderPainted(false);
		}
		AddrOK.setForeground(Color.white);
		AddrOK.setBounds(90, 100+ getAddressList().size()*50, 100, 30);
		AddrOK.setFont(new Font("Arials", Font.PLAIN, 12));
		AddrOK.addActionListener(this);
		
		Panel top = new Panel();
		add(top, BorderLayout.NORTH);
		progressBar = new JProgressBar();
	    top.add(progressBar);
	    progressLabel = new Label("Please wait...");
	    top.add(progressLabel);
	    
		// Animates the progress bar for as long as the applet runs; hiding the bar does not stop
		// this thread.
		new Worker().start();
		// With exactly one address the test UI is built at once. Any other count shows the
		// chooser. With zero addresses the chooser is empty and OK does nothing, because
		// getSelectedAddressIndex returns -1.
		Thread thread = new Thread(){
			public void run(){
				List<InetAddress> list = getAddressList();
				if (list.size() == 1){
					String localIP = list.get(0).getHostAddress();
					initTest(localIP);
					progressBar.setVisible(false);
					progressLabel.setVisible(false);
					return;
				}
				ButtonGroup group = new ButtonGroup();
				ipAddresses = new JRadioButton[list.size()];
				for (int i = 0; i < list.size(); i++) {
					InetAddress addr = list.get(i);
					// Addresses that fail testAddr are listed by number only, with a note, and
					// cannot be picked by the user.
					if(testAddr(addr)) {
						ipAddresses[i] = new JRadioButton(addr.getHostName()+ ":" + addr.getHostAddress());
					} else {
						ipAddresses[i] = new JRadioButton(addr.getHostAddress()+ "(Cannot be connected)");
						ipAddresses[i].setEnabled(false);
					}
					group.add(ipAddresses[i]);
					initRadioButtonStyle(center, ipAddresses[i], 100 + i*50);
					// Runs on every pass, so the first button ends up selected even when it is
					// disabled, and OK would then go ahead with that address.
					ipAddresses[0].setSelected(true);
				}
				IPConfiglabel = new Label("Multiple network adapters detected. Please select one for testing!");
				IPConfiglabel.setBounds(0, 0, 550, 100);
				center.add(IPConfiglabel);
				center.add(AddrOK);
				progressBar.setVisible(false);
			    progressLabel.setVisible(false);
			}
		};
		thread.start();
	}
	
	/**
	 * Binds a UDP socket to the local address on port 5060 and connects it to the server's port
	 * 5060. UDP connect sends nothing, so this checks only binding and routing. A local port 5060
	 * already in use throws SocketException, so that address is also reported as not connectable.
	 */
	private boolean testAddr(InetAddress addr) {
		try {
			boolean bConnected = false;
			String server = getParameter("serverAddr");
			SocketAddress sa = new InetSocketAddress(addr, 5060);
			DatagramSocket s = new DatagramSocket(sa);
			try {
				s.connect(InetAddress.getByName(server), 5060);
				
				bConnected = s.isConnected();
			} finally {
				s.close();
			}
			return bConnected;	
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * phone exists only once initTest got past AppConfig loading, hence the null check.
	 */
	public void destroy() {
		if (phone != null)
			phone.stop();
	}
	
	/**
	 * Each test gets a fresh worker thread. Buttons are disabled before it starts so a second
	 * click cannot queue the same test, and the test's own result update enables them again. Any
	 * exception message is appended to the detail area.
	 */
	public void actionPerformed(ActionEvent evt) {
		try {
			if (evt.getSource() == case1Button) {
				TestCrossTalkThread worker = new TestCrossTalkThread(false);
				Thread thread = new Thread(worker);	
				toggleButtons(false);
				thread.start();
			} else if (evt.getSource() == case2Button) {
				TestNatMapDurationThread worker = new TestNatMapDurationThread(false);
				Thread thread = new Thread(worker);
				toggleButtons(false);
				thread.start();
			} else if (evt.getSource() == viewButton) {
				isAdvanceView = !isAdvanceView;
				setAdvanceView();
			} else if (evt.getSource() == case3Button) {
				TestSIPThread worker = new TestSIPThread();
				Thread thread = new Thread(worker);
				toggleButtons(false);
				thread.start();
			}else if (evt.getSource() == ACDLyncButton) {
				TestSkypePortThread worker = new TestSkypePortThread();
				Thread thread = new Thread(worker);
				toggleButtons(false);
				thread.start();
			}else if (evt.getSource() == testAllButton) {
				TestCrossTalkThread worker = new TestCrossTalkThread(true);
				Thread thread = new Thread(worker);
				toggleButtons(false);
				thread.start();
			} else if (evt.getSource() == copyButton) {
				// The status text followed by the detail text is placed on the clipboard and then
				// offered for saving to a file.
				Clipboard sysClb = Toolkit.getDefaultToolkit().getSystemClipboard();
				
				String results = statusArea.getText() + detailArea.getText();  
				StringSelection ss = new StringSelection(results);
				sysClb.setContents(ss, null);
				
				// The temporary Frame only owns the modal FileDialog; show blocks until the user
				// closes it, and the frame is disposed afterwards.
				Frame frame = new Frame(); 
				frame.setBounds(10, 30, 300, 150);
				fd = new FileDialog(frame, "save to", FileDialog.SAVE);
				fd.show();
				frame.dispose();
				String filename = fd.getFile();
				// getFile is null when the dialog is cancelled, so nothing is written. getBytes
				// uses the platform default charset.
				if (filename != null) {
					try (FileOutputStream fos = new FileOutputStream(fd.getDirectory() + filename)) {
						fos.write(results.getBytes());
					} catch (Exception e) {
						System.out.println(e);
						statusArea.append(Utility.getTimeStamp() + " " + e + "\r\n", Color.red);
					}
				}
				
			} else if (evt.getSource() == clearButton) {
				statusArea.setText("");
				detailArea.setText("");
			} else if (evt.getSource() == AddrOK) {
				int i = getSelectedAddressIndex();
				if (i < 0)
					return;
				List<InetAddress> list = getAddressList();
				String localIP = list.get(i).getHostAddress();
				hideIPConfig();
				initTest(localIP);
			}
			} catch (Exception e) {
			detailArea.append(e.getMessage());
		}
	}
	
	private void hideIPConfig(){
		IPConfiglabel.setVisible(false);
		for (JRadioButton button : ipAddresses) {
			button.setVisible(false);
		}
		AddrOK.setVisible(false);
	}
	
	/**
	 * Returns the first selected index, or -1 when nothing is selected or the list is empty.
	 */
	private int getSelectedAddressIndex(){
		for (int i = 0; i < ipAddresses.length; i++){
			if (ipAddresses[i].isSelected())
				return i;
		}
		return -1;
	}

	/**
	 * Moving the bar to its maximum keeps the newest status lines in view.
	 */
	private void updateScrollBarLocation() {
		JScrollBar scrollBar = statusScroll.getVerticalScrollBar();
		scrollBar.setValue(scrollBar.getMaximum());
	}
	
	/**
	 * In the simple view the detail area is hidden, so the status area grows from 150 to 410
	 * pixels high to fill the column.
	 */
	private void setAdvanceView() { 
		case1Button.setVisible(isAdvanceView);
		case2Button.setVisible(isAdvanceView);
		case3Button.setVisible(isAdvanceView);
		ACDLyncButton.setVisible(isAdvanceView);
		detailArea.setVisible(isAdvanceView);
		detailLabel.setVisible(isAdvanceView);
		if (isAdvanceView) {
			statusScroll.setBounds(10, 30, 570, 150);
			statusArea.setBounds(10, 30, 570, 150);
		} else {
			statusScroll.setBounds(10, 30, 570, 410);
			statusArea.setBounds(10, 30, 570, 410);
		}
		repaint();
	}
	
	private List<InetAddress> getAddressList(){
		List<InetAddress> list = new ArrayList<InetAddress>();
		Enumeration<NetworkInterface> interfaces = null;
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		for (NetworkInterface interface_ : Collections.list(interfaces)) {
			Enumeration<InetAddress> addresses = interface_.getInetAddresses();
			String connName = interface_.getName();
			for (InetAddress address : Collections.list(addresses)) {
				if (address instanceof Inet6Address || address.getHostAddress().equals("127.0.0.1"))
					continue;
				try {
					InetAddress addr =InetAddress.getByAddress(connName, address.getAddress());
					list.add(addr);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	/**
	 * Must run on the event thread; worker threads use bgToggleButtons. AddrOK is not affected.
	 * Enabled buttons are blue and disabled ones grey, and the status area is also scrolled to its
	 * end.
	 */
	public void toggleButtons(boolean isEnable){
		case1Button.setEnabled(isEnable);
		case2Button.setEnabled(isEnable);
		case3Button.setEnabled(isEnable);
		ACDLyncButton.setEnabled(isEnable);
		viewButton.setEnabled(isEnable);
		testAllButton.setEnabled(isEnable);
		copyButton.setEnabled(isEnable);
		clearButton.setEnabled(isEnable);
		
		case1Button.setBackground(isEnable ? new Color(17, 95, 151) : new Color(230, 230, 230));
		case2Button.setBackground(isEnable ? new Color(17, 95, 151) : new Color(230, 230, 230));
		case3Button.setBackground(isEnable ? new Color(17, 95, 151) : new Color(230, 230, 230));
		ACDLyncButton.setBackground(isEnable ? new Color(17, 95, 151) : new Color(230, 230, 230));
		testAllButton.setBackground(isEnable ? new Color(17, 95, 151) : new Color(230, 230, 230));
		copyButton.setBackground(isEnable ? new Color(17, 95, 151) : new Color(230, 230, 230));
		clearButton.setBackground(isEnable ? new Color(17, 95, 151) : new Color(230, 230, 230));
		updateScrollBarLocation();		
	}
	
	/**
	 * Connects with initClient and then starts the data ports. Only when both succeed are the
	 * buttons enabled, so after either failure no test can be started. The NAT public address is
	 * read from appConfig after both calls return.
	 */
	class InitialThread implements Runnable {
		public void run() {
			Runnable updateText = null;
			bgUpdateStatusArea(" Applet Version May-8-2015.\r\n", Color.red);
			bgUpdateStatusArea(" Start connection to Server!\r\n");
			
			boolean isOk = phone.initClient();
			
			if(isOk) {
				if (phone.startAllDataPorts()) {			
					updateText = new Runnable(){
						public void run(){
							toggleButtons(true);
							statusArea.append(Utility.getTimeStamp() + " Connection Established Successful!\r\n", new Color(0, 180, 0));
							statusArea.append(Utility.getTimeStamp() + " NAT public address is ");
							statusArea.append(appConfig.NATPublicIP4Addr+"\r\n", Color.red);
						}
					};
					SwingUtilities.invokeLater(updateText);
				} else {
					updateText = new Runnable(){
						public void run(){
							statusArea.append(Utility.getTimeStamp() + " Start local port failed! Please make sure only 1 instance is running.\n", Color.red);
						}
					};
					SwingUtilities.invokeLater(updateText);
				}
			} else {
				updateText = new Runnable(){
					public void run(){
						statusArea.append(Utility.getTimeStamp() + " Connection failed!\n", Color.red);
					}
				};
				SwingUtilities.invokeLater(updateText);
			}
		}
	}

	/**
	 * Holds the phone monitor for the whole test. wait(100) pauses about 100 ms while briefly
	 * releasing the monitor.
	 */
	class TestCrossTalkThread implements Runnable {
		
		private boolean isTestAll = false;
		
		TestCrossTalkThread(boolean testAll){
			isTestAll = testAll;
		}
		
		public void run(){
			
			synchronized (phone) {
				try {
					phone.wait(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				
				Runnable updateTextBefore = new Runnable(){
					public void run(){
						statusArea.append(Utility.getTimeStamp() + " Testing cross-talk between phone and server...\r\n", Color.black);
						detailArea.append("******************************************************************\r\n");
						detailArea.append(Utility.getTimeStamp());
						detailArea.append(" Testing cross-talk between phone and server...\r\n ");
						updateScrollBarLocation();
					}
				};
				SwingUtilities.invokeLater(updateTextBefore);		
				boolean isPassed = phone.TestCrossTalk();	
				
				// Queued before the chained test's bgToggleButtons(false). invokeLater runs tasks
				// in order, so buttons flash enabled and are then disabled again between chained
				// tests.
				Runnable update = new UpdateTestAfter(isPassed);
				SwingUtilities.invokeLater(update);
				
				// The next test starts while this thread still holds the phone monitor, so it
				// blocks until this run ends, which keeps the chain in order.
				if (isTestAll) {
					TestNatMapDurationThread worker = new TestNatMapDurationThread(true);
					Thread thread = new Thread(worker);
					bgToggleButtons(false);
					thread.start();
				}
			}
		}
	}
	
	/**
	 * Runs on the event thread: it writes the pass or fail line to both areas and re-enables the
	 * buttons.
	 */
	class UpdateTestAfter implements Runnable{
		boolean isPassed = false;
		UpdateTestAfter(boolean bool){
			isPassed = bool;
		}
		public void run(){
			statusArea.append(Utility.getTimeStamp() + " Test Result --> " + (isPassed ? "Passed!\r\n" : "Failed!\r\n"), isPassed ? new Color(0, 180, 0) : Color.red);
			statusArea.append("******************************************************************\r\n");
			toggleButtons(true);
			detailArea.append(Utility.getTimeStamp() + " Test Result --> " + (isPassed ? "Passed!\r\n" : "Failed!\r\n"));
		}
	}
	
	/**
	 * Runs PhoneSim.TestNatMapDuration under the phone monitor. In the Start Testing chain it then
	 * starts the SIP and port tests outside the monitor. Both then compete for phone, and nothing
	 * in this code decides which runs first.
	 */
	class TestNatMapDurationThread implements Runnable {
		
		private boolean isTestAll = false;
		
		TestNatMapDurationThread(boolean testAll){
			isTestAll = testAll;
		}
		
		public void run(){ 				
			synchronized (phone) {
				
				Runnable updateTextBefore = new Runnable(){
					public void run(){
						// Disables the buttons again in case an earlier queued result update
						// enabled them.
						toggleButtons(false);
						statusArea.append(Utility.getTimeStamp() + " Testing Firewall Session Timer. It will take 90 seconds!\r\n" , Color.black);
						detailArea.append("******************************************************************\r\n");
						detailArea.append(Utility.getTimeStamp());
						detailArea.append(" Testing Firewall Session Timer. It will take 90 seconds!\r\n ");
						updateScrollBarLocation();
					}
				};
				SwingUtilities.invokeLater(updateTextBefore);
				
				boolean isPassed = phone.TestNatMapDuration();
				
				Runnable update = new UpdateTestAfter(isPassed);
				SwingUtilities.invokeLater(update);
			}
			if (isTestAll) {
				TestSIPThread worker = new TestSIPThread();
				Thread thread = new Thread(worker);
				bgToggleButtons(false);
				thread.start();
				
				TestSkypePortThread workerskype = new TestSkypePortThread();
				Thread threadskype = new Thread(workerskype);
				bgToggleButtons(false);
				threadskype.start();
			}
		}
	}
	
		
	/**
	 * Sends a test packet on 5060 and then on 10060. A true result means no SIP ALG was detected.
	 * A false result with SOCKET_ERROR means the local port could not be used, so the run stops
	 * and re-enables the buttons instead of reporting detection. The fields keep the latest
	 * results.
	 */
	class TestSIPThread implements Runnable {
	
		boolean isPassedFirst = false;
		boolean isPassedSecond = false;
		
		public void run(){
			
			synchronized (phone) {
				
				bgToggleButtons(false);
				bgUpdateStatusArea(" Testing SIP ALG on Port 5060!\n\r");
				bgUpdateDetailArea("******************************************************************\r\n");
				bgUpdateDetailArea(" Testing SIP ALG!\r\n");
				bgUpdateScrollBarLocation();
				
				isPassedFirst = phone.testSipPacket(5060);
				if ( false == isPassedFirst ){
					int lastError =phone.getLastError();
					if (PhoneSim.SOCKET_ERROR == lastError)// port in use by another process
					{
						bgUpdateStatusArea(msgSIPPortConflict,Color.red);
						bgUpdateStatusArea("******************************************************************\n");
						bgUpdateDetailArea(msgSIPPortConflict);
						bgToggleButtons(true);
						bgUpdateScrollBarLocation();
						return;
					}
				}
				bgUpdateStatusArea(" Test Result --> " + (isPassedFirst ? 
						"SIP ALG is not detected on port 5060.\r\n" : 
				 		"SIP ALG is detected on port 5060.\n"), 
				 		Color.blue);
				bgUpdateStatusArea("******************************************************************\n");
				bgUpdateDetailArea(" Test Result --> " + (isPassedFirst ? 
						"SIP ALG is not detected on port 5060.\r\n" : 
				 		"SIP ALG is detected on port 5060.\n"));
				
				bgUpdateStatusArea(" Testing SIP ALG on Port 10060!\r\n");
				bgUpdateScrollBarLocation();
		
				// Reached only when the 5060 step did not end with a socket error.
				isPassedSecond = phone.testSipPacket(10060);
				if ( false == isPassedSecond ){
					int lastError =phone.getLastError();
					if (PhoneSim.SOCKET_ERROR == lastError)// port in use by another process
					{
						bgUpdateStatusArea(msgSIPPortConflict,Color.red);
						bgUpdateStatusArea("******************************************************************\n",Color.black);
						bgToggleButtons(true);
						bgUpdateDetailArea(msgSIPPortConflict);
						bgUpdateScrollBarLocation();
						return;
					}
				}
				bgUpdateStatusArea(" Test Result --> " + (isPassedSecond ? 
						"SIP ALG is not detected on port 10060.\r\n" :
						"SIP ALG is detected on port 10060. This may cause SIP ALG conflicts with MaxCS server, if your NAT/Firewall is a non-VelvaNo certified NAT/Firewall!\r\n"), 
				 		(isPassedSecond ? Color.blue : Color.red));
				bgUpdateStatusArea("******************************************************************\r\n", Color.black);
				bgToggleButtons(true);
				bgUpdateDetailArea(" Test Result --> " + (isPassedSecond ? 
						"SIP ALG is not detected on port 10060.\r\n" :
						"SIP ALG is detected on port 10060.\r\n"));
				bgUpdateScrollBarLocation();
			}
		}
	}
	
	/*
	 * thread to send data to server using TCP port
	 */
	class TestTCPPortClientThread implements Runnable{
        /**
         * Each instance tests one TCP port and always reports back through incrementTCPcount.
         */
        private int iRemoteport =0;
        private String serverIP = "";
		
        public TestTCPPortClientThread(String strserverIP,int port) {
			this.serverIP = strserverIP;
			this.iRemoteport = port;
		}
 
		/**
		 * Connects with a 5 s limit, sends "ATGN request", then waits up to 5 s for a reply line
		 * that must equal "ATGN ANSWER". A timeout leaves result empty and a closed stream gives
		 * null, and both take the failure path. Connect errors and other IO errors reach the outer
		 * catch.
		 */
		public void run(){
			Socket clientSocket = new Socket();
			try{
		    	 clientSocket.connect(new InetSocketAddress(serverIP, iRemoteport), 5000);
		    	 clientSocket.setSoTimeout(5000);
		    	 PrintStream out = new PrintStream(clientSocket.getOutputStream());
		    	 BufferedReader buf = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
		    	 out.println("ATGN request");
		    	 String msg = "";
		    	 String result = "";
		         try {
		        	 // readLine accepts \n, \r or \r\n as the end of the reply.
		        	 result = buf.readLine();
		         } catch (SocketTimeoutException e) {
		        	  msg = String.format("Timeout, no response on TCP Port:%d\r\n", iRemoteport);
		        	  bgUpdateDetailArea(msg);
		        	  bgUpdateScrollBarLocation();
		         }
		         
		         if (result != null && result.equals("ATGN ANSWER")){
	        	 	msg = String.format("Testing sucessfully for skype for business on TCP Port:%d\r\n", iRemoteport);
		         }else{
		           bSkypeTCPAllpassed = false;
		           msg = String.format("Testing failed for skype for business on TCP Port:%d\r\n", iRemoteport);
		           bgUpdateStatusArea(msg,Color.red);
		         }
		         bgUpdateDetailArea(msg);
		         bgUpdateScrollBarLocation();
			} catch (Exception e) {
				bSkypeTCPAllpassed = false;
				String msg = String.format("Error on TCP Port:%d, exception:%s \r\n", iRemoteport,e.getMessage());
				bgUpdateStatusArea(msg,Color.red);
			} finally {
		          try {
		        	  clientSocket.close();
		          } catch (IOException e) {
		          }
		          // In finally so the count rises once per worker whatever the outcome, which lets
		          // the poll loop end early.
		          incrementTCPcount();
		    }
		}

	}
	
	/**
	 * Tests 12 UDP ports one after another through testSipPacket, then starts 13 TCP workers in
	 * parallel and polls their shared count. It holds the phone monitor for the whole run, so no
	 * other test overlaps it.
	 */
	class TestSkypePortThread implements Runnable {
		
		public void run(){
			
			synchronized (phone) {
				
				bgToggleButtons(false);
				int [] skypePortArray={3478,50000,51000,52000,53000,54000,55000,56000,57000,58000,59000,59999};
				boolean bAllPassed = true;
				boolean bResult = false;
				
				bgUpdateStatusArea(" Testing skype for business on UDP Port!\n\r");
				bgUpdateDetailArea("******************************************************************\r\n");
				for (int i=0; i< skypePortArray.length;i++)
                {
					String msg = String.format("Testing skype for business on UDP Port:%d\r\n", skypePortArray[i]);
					bgUpdateDetailArea(msg);
					bResult = phone.testSipPacket(skypePortArray [i]);
					// Latches to false on the first failed port and is never set back to true.
					if (true == bAllPassed && false == bResult)
					{
						bAllPassed = false;
					}
					if (false == bResult){				
						int lastError =phone.getLastError();
						String strErrorinfo="";
						// A socket error is reported as the local port being busy rather than as a
						// failed test, but the port still counts as a failure in bAllPassed.
						if (PhoneSim.SOCKET_ERROR == lastError)// port in use by another process
						{
							strErrorinfo = String.format("local Port %d maybe occupied by other process, could not test on this port now.\r\n",skypePortArray [i]);
							bgUpdateStatusArea(strErrorinfo,Color.red);
						}
						else{
							strErrorinfo = String.format("Testing failed for skype for business on UDP port %d\r\n",skypePortArray [i]);
							bgUpdateStatusArea(strErrorinfo,Color.red);
						}
						bgUpdateDetailArea(strErrorinfo);		
						bgUpdateScrollBarLocation(); 
					} else{
						String strInfo = String.format("Testing successully for skype for business on UDP port %d\r\n", skypePortArray [i]);
						bgUpdateDetailArea(strInfo);		
						bgUpdateScrollBarLocation();	
					}
				}
				
				if (bAllPassed)
				{
				   bgUpdateStatusArea("Testing All UDP port for skype for business successfully!\r\n", new Color(0, 180, 0));
				}else{
					bgUpdateStatusArea("some UDP ports testing for skype for business failed, please check!\r\n", Color.red);
				}
				bgUpdateStatusArea(" Testing skype for business on TCP Port!\n\r");
				bgUpdateDetailArea("******************************************************************\r\n");
				
				// The shared count and flag are reset before any worker starts, matching the rule
				// on those fields.
				iSkypeTCPcount=0;
				bSkypeTCPAllpassed	= true;
				int [] skypeTCPPortArray={443,5223,50000,51000,52000,53000,54000,55000,56000,57000,58000,59000,59999};
				
				for (int i=0; i<skypeTCPPortArray.length;i++)
                {
			    	String serverIP = appConfig.ServerAddr; 	
			    	int iremoteport = skypeTCPPortArray [i];
			    	TestTCPPortClientThread worker  = new TestTCPPortClientThread(serverIP,iremoteport);
			        Thread thread = new Thread(worker);
			        thread.start();
				}
			
				// Polls once a second and stops when all 13 workers have counted in, or after 15
				// polls (about 15 s). A worker gives up within 10 s (5 s to connect, 5 s to read);
				// one that has not counted in by the end of the polls counts as failed.
				boolean bPolling = true;
			    int sleepCount = 0; 
				try{
			   	    while (bPolling){
			    	  Thread.sleep(1000); 
			    	  sleepCount ++;
			    	  if (GetTCPcount() == skypeTCPPortArray.length){
			    		  bPolling =false;
			    	  }
			    	  if (sleepCount >= 15 ){
			    		  bPolling = false;
			    	  }
			    	}
				} catch(Exception e){
					bgUpdateStatusArea(" system sleep exception. something not right!\n\r");
				}
				// Fewer counts than ports after polling means some worker has not finished, which
				// is treated as a failure.
				if (GetTCPcount() < skypeTCPPortArray.length)
					bSkypeTCPAllpassed = false;
				
				if (true == bSkypeTCPAllpassed)
				{
					bgUpdateStatusArea("Testing All TCP ports for skype for business successfully!\r\n", new Color(0, 180, 0));
				}else{
					bgUpdateStatusArea("some TCP ports testing for skype for business failed, please check!\r\n", Color.red);
				}
				bgToggleButtons(true);
			}
		}
	}
	
    /**
     * Called once by each TCP worker from its finally block.
     */
    public void incrementTCPcount() {
    	 synchronized (lock) {      
    		 iSkypeTCPcount++;
    	 }
    }
    
    /**
     * Read under the same lock by the poll loop in TestSkypePortThread.
     */
    public int GetTCPcount() {
    	 synchronized (lock) {
    		 return iSkypeTCPcount;
    	 }
    }
    
	/**
	 * Drives the progress bar in an endless loop. Each cycle runs 100 steps of about 10 ms,
	 * roughly 1 s, then starts again from 0. invokeAndWait makes each step wait until the bar has
	 * been updated on the event thread, and its exceptions are ignored.
	 */
	private class Worker extends Thread {
		private void updateBar(Runnable runner){
	    	try {
	    		SwingUtilities.invokeAndWait(runner);
	    	} catch (Exception e) {
	    	}
	    }
	    public void run() {
	      while (true) {
	    	progressBar.setValue(0);
	    	progressBar.setMinimum(0);
	    	progressBar.setMaximum(100);
	        for (int x = 0; x < 100; x++) {
	          try {
	            Thread.sleep(10);
	          } catch (Exception e) {
	          }
	          final int current = x;
	          updateBar(new Runnable(){
	        	  public void run(){
	        		  progressBar.setValue(current);
	        	  }
	          });
	        }
	      }
	    }
	}
}
