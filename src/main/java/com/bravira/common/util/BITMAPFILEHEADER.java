/*
 * Models the 14-byte bitmap file header as a JNA structure, with getFieldOrder fixing field order
 * and LENGTH giving its byte size.
 */
package com.bravira.common.util;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public class BITMAPFILEHEADER extends Structure {
	public char[] type;
	public int size;
	public short reserved1;
	public short reserved2;
	public int offBits;
	public static final int LENGTH =  14;

	protected List getFieldOrder() {
		return Arrays.asList(new String[]{
				"type", "size", "reserved1", "reserved2", "offBits"
		});
	}
}
