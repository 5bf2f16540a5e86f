/*
 * Splits both names into runs of digits and of other characters and compares them pair by pair,
 * comparing digit runs by value.
 */
package com.st.stellar.pinmap.gpiocfg.glsp.editor.outline;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares names with their numbers by value, so that PA[2] comes before PA[10].
 */
public class NaturalOrderComparator implements Comparator<String> {
	private static final Pattern CHUNK = Pattern.compile("\\d+|\\D+");

	@Override
	public int compare(String a, String b) {
		Matcher ma = CHUNK.matcher(a);
		Matcher mb = CHUNK.matcher(b);
		boolean moreA;
		boolean moreB;
		// The single & makes both matchers advance, so both flags are set even when one name runs
		// out first.
		while ((moreA = ma.find()) & (moreB = mb.find())) {
			String ca = ma.group();
			String cb = mb.group();
			int result = Character.isDigit(ca.charAt(0)) && Character.isDigit(cb.charAt(0))
					? new BigInteger(ca).compareTo(new BigInteger(cb))
					: ca.compareTo(cb);
			if (result != 0) {
				return result;
			}
		}
		// When the names are equal so far, the one with chunks left sorts later, so "PA" comes
		// before "PA1".
		if (moreA != moreB) {
			return moreA ? 1 : -1;
		}
		// "A01" and "A1" are equal by value, so plain string order still tells them apart.
		return a.compareTo(b);
	}
}
