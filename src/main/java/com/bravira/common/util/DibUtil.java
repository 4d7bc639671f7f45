/*
 * Turns bitmaps and other image files into BraviraImage objects, which carry a decoded image plus
 * horizontal and vertical DPI, and writes them back out as BMP bytes. The sources are BMP files,
 * any file ImageIO can read, native device independent bitmaps reached through a JNA pointer, and
 * byte arrays with or without a file header. Resolution in BMP headers is stored as pixels per
 * meter and becomes DPI through multiplying by 2.54/100 and rounding. Headerless DIBs get a
 * synthesized 14-byte file header from createFileHeaderBytes so that ImageIO's BMP reader can
 * decode them.
 */
package com.bravira.common.util;

import com.bravira.common.BraviraImage;
import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper methods to work with device independent bitmaps (DIB)
 */
public class DibUtil {

	/**
	 * Holds a resolution in pixels per meter found in image metadata, and converts it to DPI on
	 * request.
	 */
	private static class PixelsPerMeter {
		private int horizontal;
		private int vertical;

		public PixelsPerMeter(int horizontal, int vertical) {
			this.horizontal = horizontal;
			this.vertical = vertical;
		}

		public int getHorizontal() {
			return horizontal;
		}

		public int getVertical() {
			return vertical;
		}

		/**
		 * For example, 3780 pixels per meter gives 3780 * 2.54 / 100 = 96.012, which rounds to 96
		 * DPI.
		 */
		public int getHorizontalDPI() {
			return (int) Math.round(horizontal * 2.54d / 100d);
		}

		public int getVerticalDPI() {
			return (int) Math.round(vertical * 2.54d / 100d);
		}

	}

	private DibUtil() {
	}

	/**
	 * ImageIO decodes the pixels, then the file is opened again to read the 14-byte file header
	 * and 40-byte info header that hold the resolution.
	 */
	public static BraviraImage LoadBMP(File file) throws IOException {
		BufferedImage bufferedImage = ImageIO.read(file);
		FileInputStream fin = new FileInputStream(file);
		byte[] bitmapFileHeader = new byte[BITMAPFILEHEADER.LENGTH];
		// size of the BITMAPINFOHEADER
		byte[] bitmapInfoHeader = new byte[40];
		// The finally block closes the stream even when the magic-byte check throws.
		try {
			fin.read(bitmapFileHeader);
			if (bitmapFileHeader[0] != 'B' || bitmapFileHeader[1] != 'M') {
				throw new IOException("Bitmap has wrong magic bytes");
			}
			fin.read(bitmapInfoHeader);
		} finally {
			fin.close();
		}
		BITMAPINFOHEADER ih = BITMAPINFOHEADER.readHeader(bitmapInfoHeader);
		// A zero resolution is rejected here rather than becoming a DPI of 0.
		if( ih.biXPelsPerMeter == 0  || ih.biYPelsPerMeter == 0){
			throw new IOException("Bitmap dpi is 0");
		}
		// For example, 2835 pixels per meter gives 72.009, which rounds to 72 DPI.
		int dpiX = (int) Math.round(ih.biXPelsPerMeter * 2.54d / 100d);
		int dpiY = (int) Math.round(ih.biYPelsPerMeter * 2.54d / 100d);

		return new BraviraImage(bufferedImage, dpiX, dpiY);
	}
	
	/**
	 * Uses the given DPI values as they are and reads no metadata.
	 */
	public static BraviraImage LoadImage(File file, int dpiX, int dpiY) throws IOException {
		BufferedImage bufferedImage = ImageIO.read(file);
		return new BraviraImage(bufferedImage, dpiX, dpiY);
	}

	/**
	 * Reads the first PixelsPerMeter element of the native BMP metadata tree, taking the values of
	 * its X and Y children. It returns null if either child is absent, since that value stays -1.
	 * Integer.parseInt throws on non-numeric text.
	 */
	static PixelsPerMeter getDpiFromImageioBmp(IIOMetadataNode node) {
		int x = -1;
		int y = -1;
		NodeList ppmList = node.getElementsByTagName("PixelsPerMeter");
		if (ppmList.getLength() > 0) {
			Node ppm = ppmList.item(0);
			NodeList childs = ppm.getChildNodes();
			for (int i = 0; i < childs.getLength(); i++) {
				Node child = childs.item(i);
				if (child.getNodeName().equalsIgnoreCase("X")) {
					x = Integer.parseInt(child.getNodeValue());
				} else if (child.getNodeName().equalsIgnoreCase("Y")) {
					y = Integer.parseInt(child.getNodeValue());
				}
			}
		}
		if (x < 0 || y < 0) {
			return null;
		}
		return new PixelsPerMeter(x, y);
	}

	/**
	 * Uses the standard metadata format, where pixel size is given in millimetres, so 1000 / size
	 * gives pixels per meter. For example, 0.2646 mm gives 3779, which is 96 DPI. It returns null
	 * if either element is missing.
	 */
	static PixelsPerMeter getDpiFromImageio(IIOMetadataNode node) {
		int x = -1;
		int y = -1;
		NodeList nl = node.getElementsByTagName("HorizontalPixelSize");
		float f;
		if (nl.getLength() > 0) {
			// The value is taken from the element's first attribute.
			f = Float.parseFloat(nl.item(0).getAttributes().item(0).getNodeValue());
			x = Math.round(1000f / f);
		}
		nl = node.getElementsByTagName("VerticalPixelSize");
		if (nl.getLength() > 0) {
			f = Float.parseFloat(nl.item(0).getAttributes().item(0).getNodeValue());
			y = Math.round(1000f / f);
		}
		if (x < 0 || y < 0) {
			return null;
		}
		return new PixelsPerMeter(x, y);
	}

	/**
	 * Loads an image file using ImageIO. The DPI of the Image is read from the image metadata.
	 * If no DPI information is found, a DPI of 0 is used.
	 * 
	 * @param file
	 *            The file to load.
	 */
	public static BraviraImage LoadImage(File file) throws IOException {
		int dpiX = 0;
		int dpiY = 0;
		PixelsPerMeter ppm = null;
		// Prints the path for matching file names, with no effect on the result.
		if (file.getName().contains("-14 Art")) {
			System.out.println(file.getAbsolutePath());
		}
		try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
			// Only the first reader found is used. With none, ppm stays null and both DPIs stay 0.
			if (it.hasNext()) {
				ImageReader reader = it.next();
				try {
					reader.setInput(iis);
					IIOMetadata meta = reader.getImageMetadata(0);
					String names[] = meta.getMetadataFormatNames();
					// Stops at the first metadata format that yields a resolution. Format names
					// other than the two handled are skipped.
					for (int f=0; f<names.length && ppm == null; f++) {
						IIOMetadataNode tree = (IIOMetadataNode) meta.getAsTree(names[f]);
						if (names[f].equals("javax_imageio_bmp_1.0")) {
							ppm = getDpiFromImageioBmp(tree);
						} else if (names[f].equals("javax_imageio_1.0")) {
							ppm = getDpiFromImageio(tree);
						}
					}
				} finally {
					// Disposing in finally releases the reader even when reading the metadata
					// throws.
					reader.dispose();
				}
			}
		}
		if (ppm != null) {
			dpiX = ppm.getHorizontalDPI();
			dpiY = ppm.getVerticalDPI();
		}
		// The file is decoded again by the overload that takes explicit DPI values, so it is read
		// twice.
		return DibUtil.LoadImage(file, dpiX, dpiY);
	}
	
	/**
	 * The copy length, header size plus palette plus biSizeImage, comes only from the info
	 * header's own fields.
	 */
	public static byte[] getByteArrayFromPointer(Pointer pImage){
		BITMAPINFOHEADER ih = BITMAPINFOHEADER.readHeader(pImage.getByteArray(0, 40));
		int paletteSize = ih.getPaletteSize();
		int dibSize = ih.biSize + paletteSize + ih.biSizeImage;
		// read the complete image from src pointer
		return pImage.getByteArray(0, dibSize);
	}
	
	/**
	 * The native DIB has no file header, so one is built from the same sizes and prepended before
	 * ImageIO decodes the bytes. DPI comes from the info header.
	 */
	public static BraviraImage imageFromDibPtr(Pointer pImage) throws IOException{
		BITMAPINFOHEADER ih = BITMAPINFOHEADER.readHeader(pImage.getByteArray(0, 40));
		int paletteSize = ih.getPaletteSize();
		int dibSize = ih.biSize + paletteSize + ih.biSizeImage;
		// build and add file header
		byte[] fhBytes = createFileHeaderBytes(paletteSize, dibSize);
		// read the complete image from src pointer
		byte[] bihData = pImage.getByteArray(0, dibSize);
		// concat file header and image
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(concat(fhBytes, bihData)));
		return new BraviraImage(image,
				(int) Math.round(ih.biXPelsPerMeter * 2.54d / 100d),
				(int) Math.round(ih.biYPelsPerMeter * 2.54d / 100d));
	}

	/**
	 * Expects a complete BMP, so the info header is read from bytes 14 to 53, just after the file
	 * header.
	 */
	public static BraviraImage imageFromBitmapFileHeader(byte[] data) throws IOException {
		BITMAPINFOHEADER ih = BITMAPINFOHEADER.readHeader(Arrays.copyOfRange(data, BITMAPFILEHEADER.LENGTH, BITMAPFILEHEADER.LENGTH+40));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		return new BraviraImage(image,
				(int) Math.round(ih.biXPelsPerMeter * 2.54d / 100d),
				(int) Math.round(ih.biYPelsPerMeter * 2.54d / 100d));
	}
	
	/**
	 * Expects a headerless DIB whose info header starts at offset 0. The total DIB size is the
	 * array length.
	 */
	public static BraviraImage imageFromBytes(byte[] imageBytes) throws IOException {
		if (imageBytes == null) {
			throw new NullPointerException("imageBytes msut not be null");
		}
		BITMAPINFOHEADER ih = BITMAPINFOHEADER.readHeader(imageBytes);
		int paletteSize = ih.getPaletteSize();
		// build and add file header
		byte[] fhBytes = createFileHeaderBytes(paletteSize, imageBytes.length);
		// concat file header and image
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(concat(fhBytes,
				imageBytes)));
		return new BraviraImage(image,
				(int) Math.round(ih.biXPelsPerMeter * 2.54d / 100d),
				(int) Math.round(ih.biYPelsPerMeter * 2.54d / 100d));
	}

	/**
	 * Serializes the header by hand in little-endian order. Bytes 6 to 9, the reserved fields,
	 * stay zero from array initialization.
	 */
	private static byte[] createFileHeaderBytes(int paletteSize, int dibSize) {
		BITMAPFILEHEADER fh = new BITMAPFILEHEADER();
		fh.type = new char[] {'B', 'M'};
		fh.size = BITMAPFILEHEADER.LENGTH + dibSize;
		// The pixel data starts after the file header, a 40-byte info header and the palette. For
		// example, a 256-entry palette of 1024 bytes gives 14 + 40 + 1024 = 1078.
		fh.offBits = BITMAPFILEHEADER.LENGTH + 40 + paletteSize;
		// serialize fh
		byte[] fhBytes = new byte[BITMAPFILEHEADER.LENGTH];
		fhBytes[0] = (byte) fh.type[0];
		fhBytes[1] = (byte)fh.type[1];
		// fhBytes[2-5] = fh.size
		fhBytes[2] = (byte)(fh.size);
		fhBytes[3] = (byte)(fh.size >> 8);
		fhBytes[4] = (byte)(fh.size >> 16);
		fhBytes[5] = (byte)(fh.size >> 24);
		// fhBytes[10-13] = fh.offBits
		fhBytes[10] = (byte)(fh.offBits);
		fhBytes[11] = (byte)(fh.offBits >> 8);
		fhBytes[12] = (byte)(fh.offBits >> 16);
		fhBytes[13] = (byte)(fh.offBits >> 24);
		return fhBytes;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		   byte[] result = new byte[a.length + b.length];
		   System.arraycopy(a, 0, result, 0, a.length);
		   System.arraycopy(b, 0, result, a.length, b.length);
		   return result;
	}
	
	/**
	 * Drops the first 14 bytes, leaving a DIB that starts at its info header.
	 */
	public static byte[] convertImageToByteArrayWithoutFileHeader(BraviraImage image) throws IOException {
		byte[] withHeader = convertImageToByteArray(image);
		byte[] result = new byte[withHeader.length - BITMAPFILEHEADER.LENGTH];		
		System.arraycopy(withHeader, BITMAPFILEHEADER.LENGTH, result, 0, result.length);
		return result;
	}
	
	/**
	 * Writes the image as BMP with ImageIO, then overwrites the two resolution fields with values
	 * from the image's DPI.
	 */
	public static byte[] convertImageToByteArray(BraviraImage image) throws IOException {
		// Convert image to byte array, include file header
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ImageIO.write(image.getImage(), "bmp", byteArrayOutputStream);
		byte[] result = byteArrayOutputStream.toByteArray();		
		// Patch DPI value back to the BITMAPINFOHEADER following the file header
		int nPos = 38;
		// For example, 96 DPI gives 96 / 2.54 * 100 = 3779.5, which rounds to 3780. It is stored
		// lowest byte first.
		int biXPelsPerMeter = (int) Math.round(image.getDpiX() / 2.54d * 100d);
		result[nPos+3] = (byte)((biXPelsPerMeter>>24) & 0xff);
		result[nPos+2] = (byte)((biXPelsPerMeter>>16) & 0xff);
		result[nPos+1] = (byte)((biXPelsPerMeter>>8) & 0xff);
		result[nPos] =   (byte)((biXPelsPerMeter >> 0) & 0xff);		
		
		nPos = 42;
		int biYPelsPerMeter = (int) Math.round(image.getDpiY() / 2.54d * 100d);
		result[nPos+3] = (byte)((biYPelsPerMeter>>24) & 0xff);
		result[nPos+2] = (byte)((biYPelsPerMeter>>16) & 0xff);
		result[nPos+1] = (byte)((biYPelsPerMeter>>8) & 0xff);
		result[nPos] =   (byte)((biYPelsPerMeter >> 0) & 0xff);

		return result;
	}
	
	
}
