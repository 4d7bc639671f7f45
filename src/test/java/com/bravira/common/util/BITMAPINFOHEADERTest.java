/*
 * Checks that readHeader decodes each little-endian field from its offset and that getPaletteSize
 * covers its three cases.
 */
package com.bravira.common.util;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class BITMAPINFOHEADERTest {

	private static BITMAPINFOHEADER header(int bitCount, int clrUsed) {
		// The 44 bytes hold a 40-byte header plus a trailing -1, which must stay unread because
		// readHeader wraps only the first 40 bytes.
		ByteBuffer data = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// Height is negative to show the sign survives, and 19685 and 15748 pixels per metre match
		// 500 and 400 DPI.
		data.putInt(40).putInt(7).putInt(-3).putShort((short) 1).putShort((short) bitCount)
				.putInt(0).putInt(24).putInt(19685).putInt(15748).putInt(clrUsed).putInt(2).putInt(-1);
		return BITMAPINFOHEADER.readHeader(data.array());
	}

	@Test
	public void readsFieldsAndPaletteSize() {
		BITMAPINFOHEADER ih = header(8, 16);
		assertEquals(40, ih.biSize);
		assertEquals(7, ih.biWidth);
		assertEquals(-3, ih.biHeight);
		assertEquals(1, ih.biPlanes);
		assertEquals(8, ih.biBitCount);
		assertEquals(24, ih.biSizeImage);
		assertEquals(19685, ih.biXPelsPerMeter);
		assertEquals(15748, ih.biYPelsPerMeter);
		assertEquals(2, ih.biClrImportant);
		// 16 colours used give 16 * 4 = 64 bytes; with none given, 8 bits give 256 * 4 = 1024, and
		// 24 bits give 0.
		assertEquals(64, ih.getPaletteSize());
		assertEquals(1024, header(8, 0).getPaletteSize());
		assertEquals(0, header(24, 0).getPaletteSize());
	}
}
