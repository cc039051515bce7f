/*
 * Checks that the Viewer command turns raw, JPEG and JPEG 2000 planes into the expected ImageJ
 * pixels. Each case writes a file through StandInFile, opens it with the Viewer command, and
 * compares pixels at known spots against the function that filled the file. RGB48 and rgb48 are
 * shared with VirtualStackTest: RGB48 gives the 16-bit colours to write, and rgb48 gives the 8-bit
 * RGB they must be shown as.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.CompositeImage;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ImageProcessor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;

import com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriter;
import com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageWriterSpi;

/** The pixel formats of the planes. */
public class DecodingTest extends PluginTestBase {

	/** 48-bit RGB whose colours are each 0 or 65535, changing with x, y and z. */
	static final StandInFile.Sample RGB48 = (c, z, t, x, y) -> 0xffffL * ((x + z) % 2)
			| 0xffffL * (y % 2) << 16 | 0xffffL * ((x + y + z) % 2) << 32;

	/** The RGB colour RGB48 is shown as. */
	static int rgb48(int x, int y, int z) {
		// Each colour is 0 or 0xff, matching the 0 or 65535 that RGB48 puts in the same colour;
		// for x=1, y=0, z=0 red and blue are on, giving 0xff00ff.
		return (x + z) % 2 * 0xff0000 | y % 2 * 0xff00 | (x + y + z) % 2 * 0xff;
	}

	/**
	 * Writes a 16x8 file with one RAW channel CH1 of depth bytes per sample, opens it, and
	 * requires the current image's title to be the file name followed by its first group, level
	 * and area.
	 */
	ImagePlus open(String name, int depth, String colorSpace, StandInFile.Sample sample) throws Exception {
		File file = file(new StandInFile(16, 8).channel("CH1", depth, colorSpace, "RAW").fill(depth, sample), name);
		run("Viewer", "open=" + file);
		ImagePlus imp = WindowManager.getCurrentImage();
		assertTrue(imp.getTitle(), imp.getTitle().startsWith(name + " Group:1 Level:1 Area:1"));
		return imp;
	}

	@Test
	public void decodesRawSampleFormats() throws Exception {
		// x + 16 * y stays below 128 on a 16x8 plane, so it fits one byte; at (3, 5) it is 83.
		ImagePlus gray = open("gray8.oir", 1, "GrayScale", (c, z, t, x, y) -> x + 16 * y);
		assertEquals(8, gray.getBitDepth());
		// The cast also requires that a single gray channel opens as a CompositeImage.
		assertEquals(CompositeImage.GRAYSCALE, ((CompositeImage) gray).getMode());
		assertEquals(3 + 16 * 5, gray.getProcessor().get(3, 5));

		// The first stored byte holds 16 * x and must come out as red, the second as green and the
		// third as blue; at (3, 5) that is red 48, green 160, blue 200.
		ImageProcessor rgb = open("rgb.oir", 3, "RGB", (c, z, t, x, y) -> 16 * x | 32 * y << 8 | 200 << 16).getProcessor();
		assertEquals(16 * 3 << 16 | 32 * 5 << 8 | 200, rgb.get(3, 5) & 0xffffff);

		// A one-byte Red channel shows its sample in the red component only; at x=3 that is 48.
		ImageProcessor red = open("red.oir", 1, "Red", (c, z, t, x, y) -> 16 * x).getProcessor();
		assertEquals(16 * 3 << 16, red.get(3, 5) & 0xffffff);

		// Six bytes per sample hold three 16-bit colours, yet the image is 24-bit RGB.
		ImagePlus rgb48 = open("rgb48.oir", 6, "RGB", RGB48);
		assertEquals(24, rgb48.getBitDepth());
		// The 2x2 corner covers every combination of x and y parity at z=0.
		for (int x = 0; x < 2; x++)
			for (int y = 0; y < 2; y++)
				assertEquals(rgb48(x, y, 0), rgb48.getProcessor().get(x, y) & 0xffffff);

		// BGR samples hold blue in their first byte, read into an eager and a virtual stack.
		for (String options : new String[] { " ", "use" }) {
			// " " clears the options and "use" turns on the virtual stack option only.
			run("Options", options);
			ImageProcessor bgr = open("bgr.oir", 3, "BGR", (c, z, t, x, y) -> 16 * x | 32 * y << 8 | 200 << 16).getProcessor();
			// Here the byte holding 16 * x is read as blue and 200 as red, the reverse of the RGB
			// case.
			assertEquals(options, 200 << 16 | 32 * 5 << 8 | 16 * 3, bgr.get(3, 5) & 0xffffff);
		}
	}

	/** A gray gradient from 255 at the top to 0 at the bottom, as JPEG and as JPEG 2000. */
	@Test
	public void decodesJpegAndJpeg2000Planes() throws Exception {
		// The gray value falls from 255 at y=0 to 0 at y=47 using integer division; y=5 gives 228.
		BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 64; x++)
				picture.getRaster().setSample(x, y, 0, 255 - y * 255 / 47);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(picture, "jpeg", jpeg);
		ByteArrayOutputStream j2k = new ByteArrayOutputStream();
		ImageWriter writer = new J2KImageWriter(new J2KImageWriterSpi());
		try (ImageOutputStream out = ImageIO.createImageOutputStream(j2k)) {
			writer.setOutput(out);
			writer.write(picture);
		}

		// Each encoded picture becomes the single plane of a 64x48 file whose channel format names
		// the codec.
		for (String format : new String[] { "JPEG", "J2K" }) {
			StandInFile standIn = new StandInFile(64, 48).channel("CH1", 1, "GrayScale", format);
			standIn.plane(0, "CH1", 0, 0, (format.equals("J2K") ? j2k : jpeg).toByteArray());
			run("Viewer", "open=" + file(standIn, format + ".oir"));

			ImageProcessor ip = image(format + ".oir Group:1 Level:1 Area:1").getProcessor();
			// JPEG is lossy, so each checked value may be off by up to 3; the J2K plane must come
			// back exactly.
			int tolerance = format.equals("J2K") ? 0 : 3;
			// Every fifth row is checked at column 10, from y=0 to y=45.
			for (int y = 0; y < 48; y += 5)
				assertEquals(format + " row " + y, 255 - y * 255 / 47, ip.get(10, y), tolerance);
		}
	}
}
