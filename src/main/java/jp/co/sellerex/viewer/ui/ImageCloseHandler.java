/*
 * Subscribes itself to ImageJ's image events once run is called, but its opened, updated and
 * closed callbacks do nothing.
 */
package jp.co.sellerex.viewer.ui;

import ij.ImageListener;
import ij.ImagePlus;

public class ImageCloseHandler implements ImageListener {

    public void imageClosed(ImagePlus imp) {

    }

    public void imageOpened(ImagePlus imp) {

    }

    public void imageUpdated(ImagePlus imp) {

    }

    public void run(String arg) {
        ImagePlus.addImageListener(this);
    }
}
