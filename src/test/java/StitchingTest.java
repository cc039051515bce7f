/*
 * Checks how the Viewer handles files whose levels are cut into several areas. Areas are stitched
 * into one image by their position keys, except that a .vsi file is laid out as a plain grid in
 * area order. With stitching off, each area opens as its own image. Areas with different Z counts
 * prompt a question first. A crop opens only the part of each area inside it, whether stitched or
 * not and whether the stack is eager or virtual. Every check compares pixels with LEVEL, which
 * encodes the level position and Z plane of each sample.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Files of several areas, stitched or not, and cropped levels. */
public class StitchingTest extends PluginTestBase {

	/** Each sample tells its level position and plane. */
	static final StandInFile.Sample LEVEL = (c, z, t, x, y) -> x + 100 * y + 10000 * z;

	/**
	 * Areas are 32x24 with two 16-bit Z planes; the largest LEVEL value, 14795 at level (95, 47, z
	 * 1), fits in 16 bits.
	 */
	static StandInFile tiled(int columns, int rows) {
		return new StandInFile(32 * columns, 24 * rows).channel("CH1", 2, "GrayScale", "RAW").axis("ZSTACK", 2, 1)
				.tiles(columns, rows).fill(2, LEVEL);
	}

	/** Checks every pixel of the image, at each Z, against the level from (x0, y0) on. */
	static void assertLevel(ImagePlus imp, int x0, int y0, int width, int height) {
		assertEquals(imp.getTitle(), width, imp.getWidth());
		assertEquals(imp.getTitle(), height, imp.getHeight());
		// ImageJ counts Z from 1, while LEVEL counts from 0.
		for (int z = 1; z <= 2; z++) {
			imp.setPosition(1, z, 1);
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					assertEquals(imp.getTitle() + " z" + z + " at " + x + "," + y,
							LEVEL.at(0, z - 1, 0, x0 + x, y0 + y), imp.getProcessor().get(x, y));
		}
	}

	@Test
	public void stitchesAreasByPositionAndVsiAsGrid() throws Exception {
		StandInFile standIn = tiled(2, 1);
		// The two areas are placed at swapped positions, so area 0, filled from level x 0 to 31,
		// belongs on the right.
		standIn.set(StandInFile.area(0) + "position", "32,0,32,24").set(StandInFile.area(1) + "position", "0,0,32,24");
		file(standIn, "swapped.oir");
		file(standIn, "swapped.vsi");

		// With the options unset, both files are stitched, and their titles have no Area part.
		run("Viewer", "open=" + new File(folder.getRoot(), "swapped.oir"));
		run("Viewer", "open=" + new File(folder.getRoot(), "swapped.vsi"));

		ImagePlus byPosition = image("swapped.oir Group:1 Level:1");
		assertEquals(LEVEL.at(0, 0, 0, 0, 5), byPosition.getProcessor().get(32, 5));
		assertEquals(LEVEL.at(0, 0, 0, 32, 5), byPosition.getProcessor().get(0, 5));
		assertLevel(image("swapped.vsi Group:1 Level:1"), 0, 0, 64, 24);
	}

	@Test
	public void opensEachAreaWhenStitchingIsOff() throws Exception {
		File file = file(tiled(2, 2), "areas.oir");
		// " " clears the options, so stitching is off.
		run("Options", " ");

		run("Viewer", "open=" + file);

		assertEquals(4, WindowManager.getImageCount());
		// Area a covers the level from ((a % 2) * 32, (a / 2) * 24).
		for (int a = 0; a < 4; a++)
			assertLevel(image("areas.oir Group:1 Level:1 Area:" + (a + 1)), (a % 2) * 32, (a / 2) * 24, 32, 24);
	}

	/** 1d, as a dropped file opens: OK opens the areas unstitched, Cancel opens nothing. */
	@Test
	public void asksBeforeOpeningAreasThatCannotBeStitched() throws Exception {
		// Area 1 claims one Z plane while area 0 has two, so they cannot be stitched.
		StandInFile standIn = tiled(2, 1).set(StandInFile.area(1) + "prop.AxisInfo.ZSTACK.maxSize", 1);
		File file = file(standIn, "uneven.oir");

		CompletableFuture<String> question = answer("Options", pressing("Cancel"));
		IJ.runPlugIn("_Viewer", file.getPath());
		assertTrue(question.get(10, TimeUnit.SECONDS).startsWith("Can not stitch Area Images"));
		assertEquals(0, WindowManager.getImageCount());

		answer("Options", pressing("OK"));
		IJ.runPlugIn("_Viewer", file.getPath());
		// OK opens each area with its own number of Z planes.
		assertEquals(2, WindowManager.getImageCount());
		assertEquals(2, image("uneven.oir Group:1 Level:1 Area:1").getNSlices());
		assertEquals(1, image("uneven.oir Group:1 Level:1 Area:2").getNSlices());
	}

	/** 1e: every crop path copies the level's pixels one to one and skips areas outside the crop. */
	@Test
	public void cropsStitchedAndUnstitchedImagesEagerAndVirtual() throws Exception {
		// The crop covers x 10 to 49 and y 8 to 37, meeting areas 0, 1, 3 and 4 (Area:1, 2, 4, 5);
		// Area:1 keeps x 10 to 31 (22 wide) and y 8 to 23 (16 high).
		File file = file(tiled(3, 2).set("group.0.level.0.crop", "10,8,40,30"), "crop.oir");
		// "if" is stitching, "if use" stitching with virtual stacks, " " neither, and "use"
		// virtual stacks only.
		for (String options : new String[] { "if", "if use", " ", "use" }) {
			run("Options", options);
			run("Viewer", "open=" + file);
			if (options.startsWith("if")) {
				assertLevel(image("crop.oir Group:1 Level:1"), 10, 8, 40, 30);
			} else {
				assertEquals(options, 4, WindowManager.getImageCount());
				assertLevel(image("crop.oir Group:1 Level:1 Area:1"), 10, 8, 22, 16);
				assertLevel(image("crop.oir Group:1 Level:1 Area:2"), 32, 8, 18, 16);
				assertLevel(image("crop.oir Group:1 Level:1 Area:4"), 10, 24, 22, 14);
				assertLevel(image("crop.oir Group:1 Level:1 Area:5"), 32, 24, 18, 14);
			}
			// Windows are closed between runs so titles and counts start afresh.
			closeWindows();
		}
	}

	/** A crop whose edges lie on area edges opens the areas inside it and skips those beside it. */
	@Test
	public void skipsAreasThatOnlyTouchTheCrop() throws Exception {
		// The crop spans x 32 to 63, exactly column 1, so the areas of columns 0 and 2 only touch
		// its edges.
		File file = file(tiled(3, 2).set("group.0.level.0.crop", "32,8,32,30"), "edge.oir");
		for (String options : new String[] { " ", "use" }) {
			run("Options", options);
			run("Viewer", "open=" + file);
			assertEquals(options, 2, WindowManager.getImageCount());
			assertLevel(image("edge.oir Group:1 Level:1 Area:2"), 32, 8, 32, 16);
			assertLevel(image("edge.oir Group:1 Level:1 Area:5"), 32, 24, 32, 14);
			closeWindows();
		}
	}
}
