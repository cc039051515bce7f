/*
 * Checks the Viewer's virtual stacks. A plane is read from the file only when it is shown, and
 * _Viewer.currentFileCount returns to its earlier value once the last image using the file closes,
 * including areas and duplicates that share it. Image listeners must hear of each opening and
 * closing. Stitched 48-bit RGB planes must look the same with virtual stacks as without.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.WindowManager;

import java.awt.EventQueue;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** With "Use Virtual Stack", planes are read from the file as the position changes. */
public class VirtualStackTest extends PluginTestBase {

	@Test
	public void readsPlanesOnDemandAndReleasesTheFileOnClose() throws Exception {
		StandInFile gray = new StandInFile(16, 8).channel("CH1", 2, "GrayScale", "RAW").axis("ZSTACK", 8, 1);
		StandInFile withLuts = new StandInFile(16, 8).channel("CH1", 2, "GrayScale", "RAW")
				.channel("CH2", 2, "GrayScale", "RAW").axis("ZSTACK", 8, 1).set("lut.CH1", "255,0,0").set("lut.CH2", "0,0,255");
		file(gray.fill(2, ViewerTest.GRADIENT), "gray.oir");
		file(withLuts.fill(2, ViewerTest.GRADIENT), "luts.oir");
		// The count before opening, so each check compares against it rather than against zero.
		int openFiles = _Viewer.currentFileCount;
		// "if use" turns on both stitching and virtual stacks.
		run("Options", "if use");

		for (String name : new String[] { "gray.oir", "luts.oir" }) {
			run("Viewer", "open=" + new File(folder.getRoot(), name));
			ImagePlus imp = image(name + " Group:1 Level:1 Area:1");
			CustomVirtualStack stack = (CustomVirtualStack) imp.getStack();
			int last = imp.getStackSize();
			// Until the last plane is shown, getActualPixels for it gives an Object[]; after
			// setPosition it no longer does.
			assertTrue(name, stack.getActualPixels(last) instanceof Object[]);

			// The last channel at Z 8 and T 1 is the last index of the stack.
			imp.setPosition(imp.getNChannels(), 8, 1);

			assertFalse(name, stack.getActualPixels(last) instanceof Object[]);
			assertEquals(name, ViewerTest.GRADIENT.at(imp.getNChannels() - 1, 7, 0, 9, 5), imp.getProcessor().get(9, 5));
			imp.close();
			// Closing the only image of the file brings the count back.
			assertEquals(name, openFiles, _Viewer.currentFileCount);
		}
	}

	/**
	 * The areas of a file and their copies share it: closing one leaves the others readable, and
	 * the file is released with the last. Image listeners hear of each.
	 */
	@Test
	public void keepsTheFileOpenUntilTheLastImageCloses() throws Exception {
		StandInFile gray = new StandInFile(32, 8).channel("CH1", 2, "GrayScale", "RAW").axis("ZSTACK", 4, 1).tiles(2, 1);
		file(gray.fill(2, ViewerTest.GRADIENT), "gray.oir");
		// The same builder with a LUT key added, so gray.oir has no LUT while lut.oir has one.
		file(gray.set("lut.CH1", "255,0,0"), "lut.oir");
		int openFiles = _Viewer.currentFileCount;
		List<String> events = new CopyOnWriteArrayList<String>();
		ImageListener listener = new ImageListener() {
			public void imageOpened(ImagePlus imp) {
				events.add("opened " + imp.getTitle());
			}

			public void imageClosed(ImagePlus imp) {
				events.add("closed " + imp.getTitle());
			}

			public void imageUpdated(ImagePlus imp) {
			}
		};
		ImagePlus.addImageListener(listener);
		// "use" turns on virtual stacks without stitching, so each area opens as its own image.
		run("Options", "use");

		for (String name : new String[] { "gray.oir", "lut.oir" }) {
			run("Viewer", "open=" + new File(folder.getRoot(), name));
			ImagePlus first = image(name + " Group:1 Level:1 Area:1");
			// Only the file with a LUT opens as a CustomComposite.
			assertEquals(name, name.equals("lut.oir"), first instanceof CustomComposite);
			// Closing Area:1 first must leave Area:2 readable from the shared file.
			first.close();
			ImagePlus area = image(name + " Group:1 Level:1 Area:2");
			// The duplicate is titled with a "-1" suffix and is closed at once.
			IJ.run(area, "Duplicate...", "duplicate");
			image(name + " Group:1 Level:1 Area:2-1").close();
			area.setPosition(1, 4, 1);
			// Area 2 starts at level x 16, so its pixel 5 is level x 21; Z 4 is read after the
			// other images are closed.
			assertEquals(name, ViewerTest.GRADIENT.at(0, 3, 0, 16 + 5, 2), area.getProcessor().get(5, 2));
			area.close();

			assertEquals(name, openFiles, _Viewer.currentFileCount);
			// Lets listener calls already queued on the event thread run before the events are
			// checked.
			EventQueue.invokeAndWait(() -> {});
			assertTrue(events.toString(), events.containsAll(Arrays.asList("opened " + first.getTitle(),
					"closed " + first.getTitle(), "opened " + area.getTitle(), "closed " + area.getTitle())));
		}
		ImagePlus.removeImageListener(listener);
	}

	/** Stitched 48-bit RGB: each Z plane shows its own pixels, as without virtual stacks. */
	@Test
	public void showsEachPlaneOfStitched48BitRgb() throws Exception {
		// An 8x4 level in two 4x4 areas with two Z planes of 6-byte RGB.
		StandInFile standIn = new StandInFile(8, 4).channel("CH1", 6, "RGB", "RAW").axis("ZSTACK", 2, 1).tiles(2, 1);
		File file = file(standIn.fill(6, DecodingTest.RGB48), "rgb48.oir");
		int[][][] planes = new int[2][][];
		// The eager run records each plane, and the virtual run must match it.
		for (String options : new String[] { "if", "if use" }) {
			run("Options", options);
			run("Viewer", "open=" + file);
			ImagePlus imp = WindowManager.getCurrentImage();
			assertEquals(options, options.endsWith("use"), imp.getStack().isVirtual());
			for (int z = 0; z < 2; z++) {
				imp.setPosition(1, z + 1, 1);
				if (planes[z] == null)
					planes[z] = imp.getProcessor().getIntArray();
				else
					assertArrayEquals("Z " + (z + 1), planes[z], imp.getProcessor().getIntArray());
			}
		}
		// planes[z][x][y]: at Z 2, x=1, y=0, every colour term of rgb48 is even, so the pixel is
		// black, while at Z 1 the same spot is 0xff00ff.
		assertEquals(DecodingTest.rgb48(1, 0, 1) & 0xffffff, planes[1][1][0] & 0xffffff);
	}
}
