/*
 * Opens an example file shipped with the project and checks that the ShowInfo command lists its
 * metadata in a text window titled after the image. An image made directly in ImageJ, not through
 * the Viewer, must still get an info window containing its title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.WindowManager;
import ij.text.TextWindow;

import java.io.File;

import org.junit.Test;

/** The metadata of the opened image, on the shipped example file. */
public class ShowInfoTest extends PluginTestBase {

	@Test
	public void listsTheMetadataOfTheActiveImage() throws Exception {
		// The path is resolved against the working directory.
		run("Viewer", "open=" + new File("stubs/example.oir").getAbsolutePath());
		assertEquals(32, image("example.oir Group:1 Level:1 Area:1").getWidth());

		run("ShowInfo", " ");

		TextWindow info = (TextWindow) WindowManager.getWindow("Info for example.oir Group:1 Level:1 Area:1");
		String text = info.getTextPanel().getText();
		// Each expected line is matched with its newline, so a value that merely starts the same
		// way does not pass.
		for (String line : new String[] { "Ch1 depth[byte]:\t\t:2", "Ch1 bitCount[bit]:\t\t:12", "Ch1 format:\t\t:RAW",
				"Ch1 colorSpace:\t\t:GrayScale", "Ch1 laser wavelength[nm]:\t\t:488", "Ch1 emission start:\t\t:500",
				"Ch1 hv:\t\t:550.0", "Ch1 Pinhole Info[um]:\t\t:120", "Ch2 laser wavelength[nm]:\t\t:561",
				"Image Size X:\t\t:32", "Z step[um]:\t\t:0.5", "Objective Lens name:\t\t:PLAPON 60x",
				"Pixel Length X[um]:\t\t:0.2", "User Comment:\t\t:example cells", "System Info Name:\t\t:Scope",
				"File Version:\t\t:2.1", "Scanner Type:\t\t:Galvano", "Integration Info Count:\t\t:2" })
			assertTrue(line + " in\n" + text, text.contains(line + "\n"));
		info.close();

		// newImage makes an image that the Viewer did not open.
		IJ.runMacro("newImage('plain', '8-bit ramp', 16, 8, 1); run('ShowInfo');");
		info = (TextWindow) WindowManager.getWindow("Info for plain");
		assertTrue(info.getTextPanel().getText().contains("Image Title:  plain"));
		info.close();
	}
}
