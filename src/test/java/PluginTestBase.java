import static org.junit.Assert.assertNotNull;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.Menus;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.MultiLineLabel;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the plug-ins in a real ImageJ (under Xvfb) with the commands of plugins.config, as the
 * plug-in jar installs them, on stand-in files in a temporary folder.
 */
public abstract class PluginTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startImageJ() throws Exception {
		if (IJ.getInstance() == null)
			new ImageJ(ImageJ.NO_SHOW);
		BufferedReader config = new BufferedReader(
				new InputStreamReader(PluginTestBase.class.getResourceAsStream("/plugins.config"), "UTF-8"));
		for (String line; (line = config.readLine()) != null;) {
			String[] parts = line.split(",", 3);
			if (!line.startsWith("#") && parts.length == 3)
				Menus.getCommands().put(parts[1].trim().replace("\"", ""), parts[2].trim());
		}
	}

	@Before
	public void unsetOptions() {
		Prefs.set("stitching.option", null);
		Prefs.set("virtualStack.option", null);
		IJ.log("\\Clear");
	}

	@After
	public void closeWindows() {
		while (WindowManager.getImageCount() > 0) {
			ImagePlus imp = WindowManager.getImage(WindowManager.getIDList()[0]);
			imp.changes = false;
			imp.close();
		}
	}

	File file(StandInFile standIn, String name) throws Exception {
		return standIn.write(folder.getRoot(), name);
	}

	/** Runs a menu command with macro options, as a macro does. */
	static void run(String command, String options) {
		IJ.runMacro("run(\"" + command + "\", \"" + options + "\");");
	}

	static ImagePlus image(String title) {
		ImagePlus imp = WindowManager.getImage(title);
		assertNotNull("no image " + title + " in " + String.join(", ", WindowManager.getImageTitles()), imp);
		return imp;
	}

	/**
	 * Waits on another thread for the dialog titled title, then hands it to answer in the event
	 * thread; the future gives the dialog's text.
	 */
	static CompletableFuture<String> answer(final String title, final Consumer<Window> answer) {
		final CompletableFuture<String> text = new CompletableFuture<String>();
		Thread watcher = new Thread(() -> {
			for (int i = 0; i < 400 && !text.isDone(); i++) {
				for (Window w : Window.getWindows())
					if (w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle()))
						EventQueue.invokeLater(() -> {
							if (text.complete(text(w)))
								answer.accept(w);
						});
				IJ.wait(50);
			}
		});
		watcher.setDaemon(true);
		watcher.start();
		return text;
	}

	/** Presses the button of this label in the window. */
	static void press(Container window, String label) {
		for (Component c : window.getComponents()) {
			if (c instanceof Button && label.equals(((Button) c).getLabel().trim()))
				c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
			else if (c instanceof Container)
				press((Container) c, label);
		}
	}

	static Consumer<Window> pressing(String label) {
		return w -> press(w, label);
	}

	/** The first component of this type in the component. */
	static <T> T find(Component component, Class<T> type) {
		if (type.isInstance(component))
			return type.cast(component);
		for (Component c : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
			T found = find(c, type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The text of the labels in the component. */
	static String text(Component component) {
		if (component instanceof Label)
			return ((Label) component).getText() + "\n";
		if (component instanceof MultiLineLabel) {
			try {
				Field lines = MultiLineLabel.class.getDeclaredField("lines");
				lines.setAccessible(true);
				return String.join("\n", (String[]) lines.get(component)) + "\n";
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		String text = "";
		if (component instanceof Container)
			for (Component c : ((Container) component).getComponents())
				text += text(c);
		return text;
	}
}
