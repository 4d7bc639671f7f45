package com.bravira.common.util;

import com.sun.jna.Structure;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/**
 * Field layout follows the 40-byte BMP info header; DibUtil reads it from bytes with readHeader.
 */
public class BITMAPINFOHEADER extends Structure {
	public int biSize;
	public int biWidth;
	public int biHeight;
	public short biPlanes;
	public short biBitCount;
	public int biCompression;
	public int biSizeImage;
	public int biXPelsPerMeter;
	public int biYPelsPerMeter;
	public int biClrUsed;
	public int biClrImportant;

	/**
	 * JNA lays fields out in this order, which must match the 40-byte header sequence that
	 * readHeader reads.
	 */
	protected List getFieldOrder() {
		return Arrays.asList(new String[]{
				"biSize", "biWidth", "biHeight", "biPlanes", "biBitCount", "biCompression",
				"biSizeImage", "biXPelsPerMeter", "biYPelsPerMeter", "biClrUsed", "biClrImportant"
		});
	}

	/**
	 * Reads the header from the first 40 bytes of data, little-endian as BMP stores it.
	 */
	public static BITMAPINFOHEADER readHeader(byte[] data) {
		// Only bytes 0 to 39 are read, so trailing bytes are ignored, and shorter data throws
		// IndexOutOfBoundsException.
		ByteBuffer buffer = ByteBuffer.wrap(data, 0, 40).order(ByteOrder.LITTLE_ENDIAN);
		BITMAPINFOHEADER ih = new BITMAPINFOHEADER();
		ih.biSize = buffer.getInt();
		ih.biWidth = buffer.getInt();
		ih.biHeight = buffer.getInt();
		ih.biPlanes = buffer.getShort();
		ih.biBitCount = buffer.getShort();
		ih.biCompression = buffer.getInt();
		ih.biSizeImage = buffer.getInt();
		ih.biXPelsPerMeter = buffer.getInt();
		ih.biYPelsPerMeter = buffer.getInt();
		ih.biClrUsed = buffer.getInt();
		ih.biClrImportant = buffer.getInt();
		return ih;
	}

	/**
	 * Size in bytes of the color table between the info header and the pixels.
	 */
	public int getPaletteSize() {
		// An explicit colour count wins, at 4 bytes per entry, so 16 colours give 64.
		if (biClrUsed != 0) {
			return biClrUsed * 4;
		}
		// Without a count, depths up to 8 bits use a full table: 8 bits gives 256 entries, 1024
		// bytes.
		if (biBitCount <= 8) {
			return (1 << biBitCount) * 4;
		}
		return 0;
	}
}
