/*
 * Shows an ImageJ dialog telling the user that areas with different frame counts cannot be
 * stitched, and asks whether to open all separate areas instead.
 */
package jp.co.sellerex.viewer.ui;

import ij.gui.GenericDialog;

public class PreferenceDialog {
    /**
     * PreferenceDialogを表示する
     *
     * @param separate
     *            区画の数
     * @return ユーザーの設定
     */
    public boolean showDialog(int separate) {
        GenericDialog gd = new GenericDialog("Options");
        String msg =
            "Can not stitch Area Images as each Area is having different number of Frames. "  +
            "\n\nDo you want to open all unstitched Areas" + " (" + separate +
            ")?";
        gd.addMessage(msg);
        gd.showDialog();
        boolean result;
        // Cancel means no; OK means yes.
        if (gd.wasCanceled()) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }
}
