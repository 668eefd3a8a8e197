/*
 * Appends text to the end of a JTextPane's document in a chosen foreground colour, or in black
 * when no colour is given.
 */
package com.velvano.natdiagnotor;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Status area whose appended text can carry its own colour.
 */
public class AltiTextArea extends JTextPane {

	private static final long serialVersionUID = 1L;

	public void append(String text) {
		append(text, Color.black);
	}

	public void append(String text, Color color) {
		// Each call builds a fresh attribute set, so one append's colour does not carry over to
		// the next.
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		StyleConstants.setForeground(attrs, color);
		Document doc = getDocument();
		try {
			doc.insertString(doc.getLength(), text, attrs);
		} catch (BadLocationException e) {
			throw new IllegalStateException(e);
		}
	}
}
