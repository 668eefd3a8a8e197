package com.velvano.natdiagnotor;

import java.util.Comparator;

class DiaMessageCompare implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		DiagMessage msg1 = (DiagMessage) o1;
		DiagMessage msg2 = (DiagMessage) o2;
		return msg1.DelayBeforeEcho - msg2.DelayBeforeEcho;
	}
}
