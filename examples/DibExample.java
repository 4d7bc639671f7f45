/*
 * Command-line tool that reads the image named by the first argument and optionally overrides its
 * resolution with the DPI given as third argument. It writes the image as BMP bytes to the second
 * argument, reads that file back, and prints size and DPI for both. Missing arguments exit with
 * status 2, and load or write failures exit with 1.
 */
import com.bravira.common.BraviraImage;
import com.bravira.common.util.DibUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Loads an image with its DPI, writes it as BMP and reads that back. */
public class DibExample {
	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: DibExample IN OUT [DPI]");
			System.exit(2);
		}
		try {
			File in = new File(args[0]);
			BraviraImage image;
			if (args.length > 2) {
				// One value serves both axes; a non-numeric DPI throws NumberFormatException,
				// which the RuntimeException branch turns into exit status 1.
				int dpi = Integer.parseInt(args[2]);
				image = DibUtil.LoadImage(in, dpi, dpi);
			} else {
				image = DibUtil.LoadImage(in);
			}
			print("loaded", image);
			File out = new File(args[1]);
			Files.write(out.toPath(), DibUtil.convertImageToByteArray(image));
			print("written", DibUtil.LoadBMP(out));
		} catch (IOException | RuntimeException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	private static void print(String what, BraviraImage image) {
		System.out.println(what + ": " + image.getImage().getWidth() + "x" + image.getImage().getHeight()
				+ " pixels, " + image.getDpiX() + "x" + image.getDpiY() + " dpi");
	}
}
