/*
 * Checks the macro extensions installed by running OVMacro from a macro: counting groups and
 * levels, opening one level of a file by zero-based indices, and opening every file of a folder.
 * Running OVMacro outside a macro must bring up an error dialog instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.WindowManager;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The macro extensions that OVMacro installs. */
public class MacroExtensionsTest extends PluginTestBase {

	@Test
	public void countsAndOpensGroupsAndLevelsFromMacros() throws Exception {
		File file = GroupLevelTest.groupsAndLevels(folder.getRoot());
		folder.newFile("notes.txt");

		// Group index 1, level 0 opens the level titled Group:2 Level:1, since titles count from
		// 1.
		IJ.runMacro("run('OVMacro'); p = '" + file + "';"
				+ " Ext.getGroupCount(p, groups); Ext.getLevelCount(p, 0, levels); print(groups + ' ' + levels);"
				+ " Ext.openFile(p, 1, 0);");

		assertEquals("2 2\n", IJ.getLog());
		assertEquals(1, WindowManager.getImageCount());
		image("levels.oir Group:2 Level:1 Area:1");

		// The folder holds levels.oir and notes.txt; three more images open, one per level of
		// levels.oir.
		IJ.runMacro("run('OVMacro'); Ext.openFolder('" + folder.getRoot() + "');");
		assertEquals(4, WindowManager.getImageCount());

		CompletableFuture<String> error = answer("ImageJ", pressing("OK"));
		IJ.runPlugIn("OVMacro", "");
		assertTrue(error.get(10, TimeUnit.SECONDS).startsWith("Cannot install extensions from outside a macro!"));
	}
}
