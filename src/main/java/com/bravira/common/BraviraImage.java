/*
 * Pairs a BufferedImage with horizontal and vertical DPI, set once in the constructor and only
 * read afterwards; values are stored unchecked.
 */
package com.bravira.common;

import java.awt.image.BufferedImage;

/** An image together with its resolution in DPI. */
public class BraviraImage {
	private BufferedImage image;
	private int dpiX;
	private int dpiY;

	public BraviraImage(BufferedImage image, int dpiX, int dpiY) {
		this.image = image;
		this.dpiX = dpiX;
		this.dpiY = dpiY;
	}

	public BufferedImage getImage() {
		return image;
	}

	public int getDpiX() {
		return dpiX;
	}

	public int getDpiY() {
		return dpiY;
	}
}
