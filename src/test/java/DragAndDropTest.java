/*
 * Drives the drop panel opened by the DragAndDrop command. It first checks that the Options menu's
 * first item switches the frame to always on top, then drops a readable file together with a text
 * file onto the frame's drop target without a real drag. The text file must bring up an "Error"
 * dialog, which answer catches and dismisses on another thread, while the image file still opens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.WindowManager;

import java.awt.CheckboxMenuItem;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ItemEvent;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jp.co.sellerex.viewer.ui.DragAndDropFrame;

import org.junit.Test;

/** The drop panel. */
public class DragAndDropTest extends PluginTestBase {

	@Test
	public void opensDroppedFilesAndRefusesOthers() throws Exception {
		// A 16x8 one-byte gray plane whose sample is x, so pixel (7, 3) reads 7.
		File image = file(new StandInFile(16, 8).channel("CH1", 1, "GrayScale", "RAW").fill(1, (c, z, t, x, y) -> x), "drop.poir");
		File notes = folder.newFile("notes.txt");

		run("DragAndDrop", " ");

		DragAndDropFrame frame = DragAndDropFrame.getInstance();
		assertTrue(frame.isShowing());
		assertEquals("Options", frame.getMenuBar().getMenu(0).getLabel());
		CheckboxMenuItem onTop = (CheckboxMenuItem) frame.getMenuBar().getMenu(0).getItem(0);
		assertEquals("Always on Top", onTop.getLabel());
		onTop.setState(true);
		// setState by itself does not notify item listeners, so the event is dispatched to run the
		// menu item's handler.
		onTop.dispatchEvent(new ItemEvent(onTop, ItemEvent.ITEM_STATE_CHANGED, onTop, ItemEvent.SELECTED));
		assertTrue(frame.isAlwaysOnTop());

		// The watcher is started before the drop so the error dialog is caught whenever it
		// appears.
		CompletableFuture<String> error = answer("Error", pressing("OK"));
		DropTarget target = frame.getDropTarget();
		// The synthetic event's transferable offers only a Java file list holding both files.
		target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY,
				DnDConstants.ACTION_COPY) {
			@Override
			public Transferable getTransferable() {
				return new Transferable() {
					public DataFlavor[] getTransferDataFlavors() {
						return new DataFlavor[] { DataFlavor.javaFileListFlavor };
					}

					public boolean isDataFlavorSupported(DataFlavor flavor) {
						return flavor.isFlavorJavaFileListType();
					}

					public Object getTransferData(DataFlavor flavor) {
						return Arrays.asList(image, notes);
					}
				};
			}
		});

		assertTrue(error.get(10, TimeUnit.SECONDS).startsWith("Unsupported file type:\".txt\""));
		// Polls up to 100 times at 50 ms, about 5 seconds, until an image window exists.
		for (int i = 0; i < 100 && WindowManager.getImageCount() == 0; i++)
			IJ.wait(50);
		assertEquals(7, image("drop.poir Group:1 Level:1 Area:1").getProcessor().get(7, 3));
		frame.dispose();
	}
}
