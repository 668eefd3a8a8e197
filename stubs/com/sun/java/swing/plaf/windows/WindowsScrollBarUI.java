/*
 * Stand-in for the Windows-only JDK class of this name, which the Linux JDK lacks. TestPanel uses
 * it only when os.name contains "Windows"; here it is the plain Basic scroll bar look.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicScrollBarUI;

public class WindowsScrollBarUI extends BasicScrollBarUI {
}
