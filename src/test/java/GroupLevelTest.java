/*
 * Checks the "Group Level" dialog shown when a file has several groups or levels. The helper
 * groupsAndLevels builds a file with two levels in group 1 and one in group 2; MacroExtensionsTest
 * reuses it. Each run answers the dialog on another thread and then counts the images that opened,
 * so only the checked levels, all levels, or nothing open.
 */
import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.WindowManager;
import ij.gui.GenericDialog;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.ScrollPane;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Choosing the groups and levels of a file in the "Group Level" dialog. */
public class GroupLevelTest extends PluginTestBase {

	/** Group 1 with two levels and group 2 with one. */
	static File groupsAndLevels(File dir) throws Exception {
		StandInFile standIn = new StandInFile(16, 8).channel("CH1", 2, "GrayScale", "RAW").fill(2, ViewerTest.GRADIENT);
		// Copying group 0 level 0 to level 1 gives group 0 two levels; copying it to group 1 level
		// 0 adds a second group with one level.
		return standIn.copyLevel(0, 1).copyLevel(1, 0).write(dir, "levels.oir");
	}

	@Test
	public void opensTheCheckedGroupsAndLevels() throws Exception {
		File file = groupsAndLevels(folder.getRoot());
		List<String> boxes = new ArrayList<String>();

		// After Deselect All, clicking the fourth component inside the scroll pane's content
		// checks the second box; the recorded states prove only that box changed. The future gets
		// the dialog labels, one " 16x8" line per level.
		CompletableFuture<String> sizes = answer("Group Level", w -> {
			press(w, "Deselect All");
			Component size = ((Container) find(w, ScrollPane.class).getComponent(0)).getComponent(3);
			size.dispatchEvent(new MouseEvent(size, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
			for (Object box : ((GenericDialog) w).getCheckboxes())
				boxes.add(((Checkbox) box).getLabel() + "=" + ((Checkbox) box).getState());
			press(w, "OK");
		});
		IJ.runPlugIn("_Viewer", file.getPath());
		assertEquals(" 16x8\n 16x8\n 16x8\n", sizes.get(10, TimeUnit.SECONDS));
		assertEquals("[Group1 Level1=false, Group1 Level2=true, Group2 Level1=false]", boxes.toString());
		// Only the one checked level opens.
		assertEquals(1, WindowManager.getImageCount());
		image("levels.oir Group:1 Level:2 Area:1");

		// Select All opens all three levels, adding to the one already open for four.
		answer("Group Level", w -> {
			press(w, "Deselect All");
			press(w, "Select All");
			press(w, "OK");
		});
		IJ.runPlugIn("_Viewer", file.getPath());
		assertEquals(4, WindowManager.getImageCount());

		// Cancel opens nothing, so the count stays at four.
		answer("Group Level", pressing("Cancel"));
		IJ.runPlugIn("_Viewer", file.getPath());
		assertEquals(4, WindowManager.getImageCount());
	}
}
