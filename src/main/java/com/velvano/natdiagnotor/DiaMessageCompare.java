/*
 * Orders diagnostic messages by DelayBeforeEcho, shortest delay first.
 */
package com.velvano.natdiagnotor;

import java.util.Comparator;

class DiaMessageCompare implements Comparator<DiagMessage> {

	@Override
	public int compare(DiagMessage msg1, DiagMessage msg2) {
		return msg1.DelayBeforeEcho - msg2.DelayBeforeEcho;
	}
}
