/*
 * Round-trips small synthetic grey and colour images through DibUtil's BMP file, headerless DIB
 * and native memory paths, comparing every raster sample and both DPI values. Fixtures are written
 * into a per-test TemporaryFolder; PNG inputs come from ImageIO, optionally with a pHYs resolution
 * chunk, so both the DPI-from-metadata and the DPI-override paths are checked. One test counts
 * open descriptors under that folder through /proc/self/fd, which Linux provides, to check that
 * LoadImage leaves no file open.
 */
package com.bravira.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.bravira.common.BraviraImage;
import com.sun.jna.Memory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DibUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Sample 10x + 50y stays below 50 for each row step, so all 15 values from 0 to 140 differ and
	 * a swapped or flipped row would fail the comparison.
	 */
	private static BufferedImage grey() {
		BufferedImage image = new BufferedImage(5, 3, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 5; x++) {
				image.getRaster().setSample(x, y, 0, 10 * x + 50 * y);
			}
		}
		return image;
	}

	/**
	 * Widths of 3 and 5 give rows that are not a multiple of four bytes at one or three bytes per
	 * pixel, so BMP's row padding comes into play.
	 */
	private static BufferedImage colour() {
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_3BYTE_BGR);
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 3; x++) {
				// setRGB packs red into bits 16 to 23, green 8 to 15 and blue 0 to 7; for x=2, y=1
				// that is red 80, green 100, blue 44.
				image.setRGB(x, y, (40 * x) << 16 | (100 * y) << 8 | (7 * x + 30 * y));
			}
		}
		return image;
	}

	/**
	 * Raw raster samples are compared, so the loaded image must have the same band count; a grey
	 * image read back with three bands fails.
	 */
	private static void assertImage(BufferedImage expected, int dpiX, int dpiY, BraviraImage actual) {
		assertEquals(expected.getWidth(), actual.getImage().getWidth());
		assertEquals(expected.getHeight(), actual.getImage().getHeight());
		for (int y = 0; y < expected.getHeight(); y++) {
			for (int x = 0; x < expected.getWidth(); x++) {
				assertArrayEquals(expected.getRaster().getPixel(x, y, (int[]) null),
						actual.getImage().getRaster().getPixel(x, y, (int[]) null));
			}
		}
		assertEquals(dpiX, actual.getDpiX());
		assertEquals(dpiY, actual.getDpiY());
	}

	private File write(String name, byte[] data) throws IOException {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), data);
		return file;
	}

	/**
	 * The name is fixed, so a second call in one test overwrites the earlier file.
	 */
	private File bmp(BufferedImage image, int dpiX, int dpiY) throws IOException {
		return write("image.bmp", DibUtil.convertImageToByteArray(new BraviraImage(image, dpiX, dpiY)));
	}

	/**
	 * For dpi 500 the pHYs value is round(500 / 2.54 * 100) = 19685 pixels per metre; dpi 0 keeps
	 * default metadata without pHYs, and the file name carries dpi so fixtures do not collide.
	 */
	private File png(BufferedImage image, int dpi) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		IIOMetadata meta = writer.getDefaultImageMetadata(
				ImageTypeSpecifier.createFromRenderedImage(image), null);
		if (dpi > 0) {
			IIOMetadataNode pHYs = new IIOMetadataNode("pHYs");
			String pixelsPerMeter = Long.toString(Math.round(dpi / 2.54d * 100d));
			pHYs.setAttribute("pixelsPerUnitXAxis", pixelsPerMeter);
			pHYs.setAttribute("pixelsPerUnitYAxis", pixelsPerMeter);
			pHYs.setAttribute("unitSpecifier", "meter");
			IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
			root.appendChild(pHYs);
			meta.mergeTree("javax_imageio_png_1.0", root);
		}
		File file = new File(folder.getRoot(), "image" + dpi + ".png");
		// Closing the stream here keeps the writer's own handle out of the count in openHandles.
		try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
			writer.setOutput(out);
			writer.write(new IIOImage(image, null, meta));
		}
		writer.dispose();
		return file;
	}

	@Test
	public void loadBmpReadsPixelsAndDpiAndRefusesOthers() throws IOException {
		assertImage(grey(), 500, 400, DibUtil.LoadBMP(bmp(grey(), 500, 400)));

		// PNG bytes are refused before any pixel data is read, with this exact message.
		IOException notBmp = assertThrows(IOException.class, () -> DibUtil.LoadBMP(png(grey(), 0)));
		assertEquals("Bitmap has wrong magic bytes", notBmp.getMessage());

		// A BMP with zero DPI is an error here, whereas LoadImage returns 0 DPI for a PNG without
		// pHYs.
		IOException noDpi = assertThrows(IOException.class, () -> DibUtil.LoadBMP(bmp(grey(), 0, 0)));
		assertEquals("Bitmap dpi is 0", noDpi.getMessage());
	}

	@Test
	public void loadImageWithDpiKeepsGivenDpi() throws IOException {
		// The given DPI wins even though the PNG carries no resolution.
		assertImage(colour(), 300, 200, DibUtil.LoadImage(png(colour(), 0), 300, 200));
	}

	@Test
	public void loadImageReadsDpiFromMetadata() throws IOException {
		assertImage(grey(), 500, 400, DibUtil.LoadImage(bmp(grey(), 500, 400)));
		// 19685 pixels per metre from the pHYs chunk must convert back to 500 on both axes.
		assertImage(colour(), 500, 500, DibUtil.LoadImage(png(colour(), 500)));
		assertImage(colour(), 0, 0, DibUtil.LoadImage(png(colour(), 0)));
		// Checked after every load above, so any file left open by LoadImage is counted.
		assertEquals(0, openHandles(folder.getRoot()));
	}

	/**
	 * Each entry is a symbolic link to what the descriptor has open; one that closes between
	 * listing and reading throws and is not counted.
	 */
	private static long openHandles(File dir) throws IOException {
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).startsWith(dir.toPath());
				} catch (IOException gone) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void convertImageRoundTrips() throws IOException {
		byte[] bmp = DibUtil.convertImageToByteArray(new BraviraImage(grey(), 500, 400));
		ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
		// 14 file-header bytes plus offsets 24 and 28 in the info header give 38 and 42, where 500
		// and 400 DPI appear as 19685 and 15748.
		assertEquals(19685, header.getInt(38));
		assertEquals(15748, header.getInt(42));

		for (BufferedImage image : new BufferedImage[] {grey(), colour()}) {
			byte[] dib = DibUtil.convertImageToByteArrayWithoutFileHeader(new BraviraImage(image, 500, 400));
			assertImage(image, 500, 400, DibUtil.imageFromBytes(dib));
		}
		// Null input fails with NullPointerException rather than IOException.
		assertThrows(NullPointerException.class, () -> DibUtil.imageFromBytes(null));
	}

	@Test
	public void imageFromBitmapFileHeaderReadsWholeFile() throws IOException {
		byte[] bmp = DibUtil.convertImageToByteArray(new BraviraImage(colour(), 500, 400));
		assertImage(colour(), 500, 400, DibUtil.imageFromBitmapFileHeader(bmp));
	}

	@Test
	public void dibFromNativeMemory() throws IOException {
		byte[] dib = DibUtil.convertImageToByteArrayWithoutFileHeader(new BraviraImage(grey(), 500, 400));
		// The 16 spare bytes mean the equality check shows the copied array ends at the DIB's own
		// length, not at the allocation's.
		Memory memory = new Memory(dib.length + 16);
		memory.write(0, dib, 0, dib.length);
		assertArrayEquals(dib, DibUtil.getByteArrayFromPointer(memory));
		assertImage(grey(), 500, 400, DibUtil.imageFromDibPtr(memory));
	}
}
