/*
 * Checks the Options dialog's defaults, that Cancel stores nothing, and that options given by
 * macro are stored as preferences the Viewer then follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.Prefs;
import ij.gui.GenericDialog;

import java.awt.Checkbox;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The Options dialog, its preferences, and their use when opening. */
public class OptionsTest extends PluginTestBase {

	@Test
	public void storesTheOptionsTheViewerUses() throws Exception {
		List<Boolean> shown = new ArrayList<Boolean>();
		// Records the states the dialog shows while both preferences are unset, then cancels it.
		answer("Options", w -> {
			for (Object box : ((GenericDialog) w).getCheckboxes())
				shown.add(((Checkbox) box).getState());
			press(w, "Cancel");
		});
		IJ.runPlugIn("_Options", "");
		assertEquals("[true, false]", shown.toString());
		assertEquals(null, Prefs.get("virtualStack.option", null));

		// "use" checks the virtual stack box only, so stitching is stored as false.
		run("Options", "use");

		assertEquals("false", Prefs.get("stitching.option", null));
		assertEquals("true", Prefs.get("virtualStack.option", null));
		// With stitching off, the two areas open as separate images, each with a virtual stack.
		run("Viewer", "open=" + file(StitchingTest.tiled(2, 1), "two.oir"));
		assertTrue(image("two.oir Group:1 Level:1 Area:1").getStack().isVirtual());
		assertTrue(image("two.oir Group:1 Level:1 Area:2").getStack().isVirtual());
	}
}
