/*
 * Checks the Viewer command on whole files. A two-channel hyperstack must keep its dimensions,
 * pixels, calibration and LUTs. A channel missing from the image channel list must still open. A
 * file of another type, a stitched frame over 2 GB, and a file the reader cannot read must each
 * open nothing, with a dialog or a log line saying why.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;
import ij.measure.Calibration;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;

import org.junit.Test;

/** Opening a file with the Viewer command. */
public class ViewerTest extends PluginTestBase {

	/**
	 * Each term keeps channel, Z, T and position apart; for c=1, z=2, t=1 at (7, 4) the value is
	 * 1000 + 200 + 10 + 7 + 12 = 1229.
	 */
	static final StandInFile.Sample GRADIENT = (c, z, t, x, y) -> 1000 * c + 100 * z + 10 * t + x + 3 * y;

	/** Two 16-bit channels with LUTs, three Z planes and two time points, on a fresh ImageJ. */
	@Test
	public void opensHyperstackWithPixelsCalibrationAndLuts() throws Exception {
		// A 20x10 image with two 16-bit channels, three Z planes 1.5 apart and two time points 4.0
		// apart.
		StandInFile standIn = new StandInFile(20, 10).channel("CH1", 2, "GrayScale", "RAW")
				.channel("CH2", 2, "GrayScale", "RAW").axis("ZSTACK", 3, 1.5).axis("TIMELAPSE", 2, 4.0);
		// Each LUT key gives a channel's colour, so CH1's LUT ends at pure red.
		standIn.set("lut.CH1", "255,0,0").set("lut.CH2", "0,255,0").fill(2, GRADIENT);
		File file = file(standIn, "cells.oir");

		run("Viewer", "open=" + file);

		ImagePlus imp = image("cells.oir Group:1 Level:1 Area:1");
		assertEquals(20, imp.getWidth());
		assertEquals(10, imp.getHeight());
		assertEquals(2, imp.getNChannels());
		assertEquals(3, imp.getNSlices());
		assertEquals(2, imp.getNFrames());
		assertFalse("virtual stacks are off while the option is unset", imp.getStack().isVirtual());
		assertTrue(imp.isComposite());
		assertEquals(CompositeImage.COLOR, ((CompositeImage) imp).getMode());
		assertEquals(0xff0000, ((CompositeImage) imp).getChannelLut(1).getRGB(255) & 0xffffff);
		// All twelve planes are checked at (7, 4), using ImageJ's 1-based positions.
		for (int c = 1; c <= 2; c++)
			for (int z = 1; z <= 3; z++)
				for (int t = 1; t <= 2; t++) {
					imp.setPosition(c, z, t);
					assertEquals(GRADIENT.at(c - 1, z - 1, t - 1, 7, 4), imp.getProcessor().get(7, 4));
				}
		// Pixel lengths come from the constructor's keys, pixel depth from the Z step, and frame
		// interval from the T step.
		Calibration cal = imp.getCalibration();
		assertEquals("micron", cal.getUnit());
		assertEquals(0.25, cal.pixelWidth, 1e-9);
		assertEquals(0.5, cal.pixelHeight, 1e-9);
		assertEquals(1.5, cal.pixelDepth, 1e-9);
		assertEquals(4.0, cal.frameInterval, 1e-9);
	}

	/** Channels that ImageChannelIdList lists only in part still open. */
	@Test
	public void opensChannelsMissingFromTheImageChannelList() throws Exception {
		StandInFile standIn = new StandInFile(16, 8).channel("CH1", 2, "GrayScale", "RAW")
				.channel("CH2", 2, "GrayScale", "RAW").channel("CH3", 2, "GrayScale", "RAW");
		// Only CH1 appears in ImageChannelIdList, while all three channels are in the enabled
		// list.
		File file = file(standIn.set("prop.ImageChannelIdList.CH1.id", "CH1").fill(2, GRADIENT), "partial.oir");

		run("Viewer", "open=" + file);

		ImagePlus imp = image("partial.oir Group:1 Level:1 Area:1");
		assertEquals(3, imp.getNChannels());
		imp.setPosition(3, 1, 1);
		assertEquals(GRADIENT.at(2, 0, 0, 7, 4), imp.getProcessor().get(7, 4));
	}

	/** 1a: the file dialog picks a file of another type. */
	@Test
	public void refusesOtherFileTypes() throws Exception {
		File notes = folder.newFile("notes.txt");
		// Makes ImageJ's Open dialog a JFileChooser, so find can reach it and select the file.
		Prefs.useJFileChooser = true;
		answer("Open", w -> {
			JFileChooser chooser = find(w, JFileChooser.class);
			chooser.setSelectedFile(notes);
			chooser.approveSelection();
		});
		CompletableFuture<String> message = answer("Unsupported File Format", pressing("OK"));

		// Without options, the command asks for a file.
		IJ.run("Viewer");

		assertTrue(message.get(10, TimeUnit.SECONDS).startsWith("Selected File format is not supported."));
		assertEquals(0, WindowManager.getImageCount());
	}

	/** 1g: a stitched frame over 2 GB. */
	@Test
	public void refusesTooLargeImages() throws Exception {
		// 60000 x 40000 pixels at 2 bytes is 4.8e9 bytes per frame, above 2 GB.
		File file = file(new StandInFile(60000, 40000).channel("CH1", 2, "GrayScale", "RAW").tiles(2, 1), "big.oir");
		CompletableFuture<String> message = answer("Message", pressing("OK"));

		run("Viewer", "open=" + file);

		assertEquals("Sorry, Unable to load Stitched Images having Image frame size more than 2GB\n",
				message.get(10, TimeUnit.SECONDS));
		assertEquals(0, WindowManager.getImageCount());
	}

	/** 1h: a file the reader refuses. */
	@Test
	public void logsUnreadableFiles() throws Exception {
		File file = folder.newFile("broken.oir");
		Files.write(file.toPath(), "not a file of the reader".getBytes("UTF-8"));

		// The failure goes to the log rather than a dialog.
		run("Viewer", "open=" + file);

		assertTrue(IJ.getLog(), IJ.getLog().startsWith("Failed to open file broken.oir:"));
		assertEquals(0, WindowManager.getImageCount());
	}
}
