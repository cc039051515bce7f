import ij.Prefs;
import ij.gui.GenericDialog;
import ij.plugin.PlugIn;

/**
 * This plugin lets the user enable or disable stitching of multiple area images
 * and enable or disable use of a virtual stack.
 *
 */
public class _Options implements PlugIn {

    private final boolean isStitchingDefault = true; // Default for the stitching option
    private boolean createStitchedImage; // This flag decides whether to create stitched images when there are multiple areas
    private final boolean isVirtualStackDefault = false;
    private boolean useVirtualStack;

    @Override
    public void run(String arg0) {
     
        // This flag will determine whether to create stitched images when there are multiple areas in the image
        createStitchedImage = Boolean.valueOf(Prefs.get("stitching.option", true));

        // This flag determines whether to use a virtual stack for large images
        useVirtualStack = Boolean.valueOf(Prefs.get("virtualStack.option", false));

        showDialog();
    }

    private void showDialog() {

        GenericDialog dialog = new GenericDialog("Options");
        dialog.addCheckbox("If there are multiple area images, create stitched image", createStitchedImage);
        dialog.addCheckbox("Use Virtual Stack for large images", useVirtualStack);
        dialog.showDialog();
 
        // If dialog is cancelled simply return without storing any values
        if (dialog.wasCanceled()) {
            return;
        }

        // Store all the values in Program variable and store it in the Preference
        createStitchedImage = dialog.getNextBoolean();
        Prefs.set("stitching.option", createStitchedImage);

        useVirtualStack = dialog.getNextBoolean();
        Prefs.set("virtualStack.option", useVirtualStack);

        
    }
}
