/*
 * ImageJ plugin that opens multi-group, multi-level microscopy files through IDADecoder and shows
 * each selected level as an image window. run() takes a path from a file dialog (after an
 * extension check) or from its argument, which may carry macro group and level indices. It then
 * opens the decoder and reads the group and level counts. A file with one group and one level is
 * opened directly; otherwise createGroupLevel either opens the macro's choice at once or shows a
 * checklist dialog and opens each checked level. openImage builds a stitched stack or one stack
 * per area, regular or virtual, and showImage wraps it, sets calibration and per-channel display
 * ranges, and shows it. The decoder, the preference flags and the macro indices are instance state
 * shared by these steps, and close() must run after opening, except when virtual stacks are in
 * use.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;
import ij.process.ImageConverter;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.imageio.IIOException;

import jp.co.sellerex.viewer.exception.IDAException;
import jp.co.sellerex.viewer.ui.ImageCloseHandler;
import jp.co.sellerex.viewer.ui.PreferenceDialog;

public class _Viewer implements PlugIn, ActionListener, KeyListener {

    // Local Class Members
    private Map<String, IDAFileInfo[]> groupLevelMap;
    /**
     * Replaced by each run, getGroupCount or getLevelCount call, so one instance holds at most one
     * open file at a time.
     */
    private IDADecoder idaDecoder = null;
    /**
     * Both flags are read from Prefs only in run(). getGroupCount and getLevelCount leave them
     * unchanged, which matters because close() checks isUsingVirtualStack.
     */
    private boolean isStitching;
    private boolean isUsingVirtualStack;
    /**
     * Passed to IJ.showProgress after each open attempt; 1.0 marks the bar as complete.
     */
    public static final double MAX_PROGRESS_VALUE = 1.0d;
    public static int currentFileCount = 0;

    // For Macro
    private boolean macroExtRun = false;
    /**
     * Zero-based: createGroupLevel compares macroG with the loop index i, so "Macro:0,0!path"
     * selects group 1, level 1.
     */
    private int macroG = -1; // -1 represent open All
    private int macroL = -1; // -1 represent open All

    // Supported File Extension
    public static final String[] FILE_EXTENSIONS = new String[]{".oir", ".vsi", ".omp2info", ".poir"};

    // Local Class Members for Group and Level
    GenericDialog gd;
    private GridBagLayout grid;
    private GridBagLayout panelGrid;
    private GridBagConstraints gridConstraints;
    private GridBagConstraints panelConstraints;
    /**
     * Grid row used for both the button panel and the scroll pane. It is incremented only after
     * the scroll pane is placed, so both get row 0 of the first dialog.
     */
    private int rowIndex;
    /**
     * Row counter for the checkbox panel; each checkbox and its size label share one row.
     */
    private int panelRow;
    private Panel panel = null;
    private Button selectAll, deSelectAll, okay, cancel;
    private Vector<Checkbox> checkBox;
    /**
     * Size labels in the same order as the dialog's checkboxes. A label's index here is used to
     * find the checkbox it toggles.
     */
    Vector<Label> labelsVec = new Vector<Label>();

    /**
     * Entry point for the ImageJ plugin.
     * @param arg empty to choose a file, otherwise the file path, optionally prefixed by "Macro:"
     */
    @Override
    public void run(String arg) {
        String dir = null;
        String fileName = null;
        // An empty argument means an interactive launch; any other argument is a file path,
        // possibly carrying a macro prefix.
        if (arg.equals("")) {
            OpenDialog od = new OpenDialog("Open");
            fileName = od.getFileName();

            if (fileName == null) {
                return;
            }

            // Supported File Format Check
            boolean isSupportedFileFormat = false;
            // Only the file name's ending is checked, so a name like "a.oir" passes whatever its
            // contents are.
            for (int i = 0; i < FILE_EXTENSIONS.length; i++) {
                if (fileName.endsWith(FILE_EXTENSIONS[i])) {
                    isSupportedFileFormat = true;
                    break;
                }
            }

            if (!isSupportedFileFormat) {
                GenericDialog unsupportedFormat = new GenericDialog("Unsupported File Format");
                String message = "Selected File format is not supported.\n" +
                        "Olympus Viewer only supports '.oir', '.poir', '.vsi', '.omp2info' formats.";
                unsupportedFormat.addMessage(message);
                unsupportedFormat.showDialog();
                return;
            }
            // The directory is taken from the dialog only once the format is accepted; an
            // unsupported choice returns before any decoder is created.
            dir = od.getDirectory();
        } else {

            // Macro Extension call
            if (arg.startsWith("Macro:")) {
                macroExtRun = true;
                // Strips the six-character "Macro:" prefix. A remaining "G,L!path" form gives the
                // indices, e.g. "1,2!/d/x.oir" yields macroG 1, macroL 2 and arg "/d/x.oir".
                // Double parsing with an int cast accepts "1.0" as 1.
                arg = arg.substring(6);
                int g = arg.indexOf("!");
                if (g != -1) {
                    String gl = arg.substring(0, g);
                    // gl is a prefix of arg, so the comma index found in gl also addresses the
                    // same characters in arg.
                    macroG = (int) Double.parseDouble(arg.substring(0, gl.indexOf(",")));
                    macroL = (int) Double.parseDouble(gl.substring(gl.indexOf(",") + 1));
                    arg = arg.substring(g + 1);
                }
            }
            File file = new File(arg).getAbsoluteFile();
            // The decoder expects the directory with a trailing separator, as
            // OpenDialog.getDirectory returns it.
            dir = file.getParent() + File.separator;
            fileName = file.getName();
        }

        if (fileName != null) {
            // Open File with decoder
            try {
                idaDecoder = new IDADecoder(dir, fileName);
                idaDecoder.open();

                // The counts below are read after getIDAFileInfo, on the same open decoder.
                IDAFileInfo[][][] ida = idaDecoder.getIDAFileInfo();

                int nGroups = idaDecoder.getnGroups();
                int[] nLevels = idaDecoder.getnLevels();

                // An unset preference takes the defaults _Options declares: stitching on, virtual
                // stacks off.
                isStitching = Boolean.valueOf(Prefs.get("stitching.option", true));
                isUsingVirtualStack = Boolean.valueOf(Prefs.get("virtualStack.option", false));

                if (isMultiGroupLevel(nGroups, nLevels)) {
                    createGroupLevel(nGroups, nLevels, ida);
                } else {
                    // With a single group and level, a macro opens it only when its indices are
                    // unset or 0. Other macro indices open nothing here and leave the decoder
                    // open.
                    if ((macroG == -1 || macroG == 0) && (macroL == -1 || macroL == 0)) {
                        // Keys are one-based "group_level", the same form createGroupLevel passes
                        // for each level.
                        idaDecoder.InitTiffDimMap("1_1");
                        // ida[0][0] holds the IDAFileInfo of every area of the only level.
                        openImage(ida[0][0], isStitching, isUsingVirtualStack);
                        close();
                    }
                }
            } catch (IIOException e) {
                // Image I/O errors are shown in a dialog; all other errors are logged. The decoder
                // is closed in both cases.
                IJ.showMessage("Sorry, " + e.getMessage());
                try {
                    close();
                } catch (IDAException ee) {
                    IJ.log("Failed to Release Groups/Close File:" + ee);
                }
            } catch (Exception e) {
                IJ.log("Failed to open file " + fileName + ":" + e);
                IJ.showStatus("Failed to Open Image:" + fileName);
                try {
                    close();
                } catch (IDAException ee) {
                    IJ.log("Failed to Release Groups/Close File:" + ee);
                }
            } finally {
                // Runs after success and after either failure path, so the progress bar and status
                // line are always reset.
                IJ.showProgress(MAX_PROGRESS_VALUE);
                IJ.showStatus("");
            }
        }
    }

    /**
     * Returns the number of groups in the given file.
     * @param arg file path
     * @return group count, or -1 if the file could not be opened
     */
    public int getGroupCount(String arg) {
        File file = new File(arg).getAbsoluteFile();
        String dir = file.getParent() + File.separator;
        String fileName = file.getName();

        try {
            idaDecoder = new IDADecoder(dir, fileName);
            // Opening and reading the file info are needed before the counts are available; the
            // decoder is closed again before returning.
            idaDecoder.open();

            idaDecoder.getIDAFileInfo();
            int nGroups = idaDecoder.getnGroups();

            // Releases the decoder unless an earlier run() on this instance set
            // isUsingVirtualStack, in which case close() returns without releasing.
            close();
            return nGroups;

        } catch (IDAException e) {
            IJ.log("Failed to open file " + fileName + ":" + e);
            IJ.showStatus("Failed to Open Image:" + fileName);
        }

        // Reached only after an IDAException; other exceptions propagate to the caller.
        return -1;
    }

    /**
     * Returns the number of levels of the given group in the given file.
     * @param arg file path
     * @param groupNumber zero-based group index
     * @return level count, or -1 if the file could not be opened
     */
    public int getLevelCount(String arg, int groupNumber) {
        File file = new File(arg).getAbsoluteFile();
        String dir = file.getParent() + File.separator;
        String fileName = file.getName();

        try {
            idaDecoder = new IDADecoder(dir, fileName);
            idaDecoder.open();

            idaDecoder.getIDAFileInfo();
            int[] nLevels = idaDecoder.getnLevels();

            close();
            // groupNumber is zero-based and must be below the group count; the array access is not
            // guarded or caught here.
            return nLevels[groupNumber];

        } catch (IDAException e) {
            IJ.log("Failed to open file " + fileName + ":" + e);
            IJ.showStatus("Failed to Open Image:" + fileName);
        }

        return -1;
    }

    /**
     * @param nGroups number of groups in the file
     * @param nLevels number of levels per group
     * @return whether the file has more than one group or level
     */
    private boolean isMultiGroupLevel(int nGroups, int[] nLevels) {
        if (nGroups > 1) {
            return true;
        }
        // Only the first group's level count is checked, which is enough because this runs only
        // when nGroups is 1 or less. Example: nGroups 1 with nLevels {3} returns true.
        if (nLevels[0] > 1) {
            return true;
        }
        return false;
    }

    // Listener for Key Events
    public void keyPressed(KeyEvent e) {
        // Key events on the added buttons are forwarded so the dialog's own keyboard handling
        // still applies when one of them has focus.
        gd.keyPressed(e);
    }

    public void keyReleased(KeyEvent e) {
        gd.keyReleased(e);
    }

    public void keyTyped(KeyEvent e) {
        gd.keyTyped(e);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Forwarded first so GenericDialog sees every action; the two selection buttons are then
        // handled here.
        gd.actionPerformed(e);
        Object src = e.getSource();
        if (src == selectAll) {
            selectAll();
        } else if (src == deSelectAll) {
            deSelectAll();
        }
    }

    /**
     *  Helper Method to selectAll
     */
    private void selectAll() {
        Vector checkBoxVec = gd.getCheckboxes();
        // getCheckboxes returns null when the dialog has no checkboxes, so the loop is skipped in
        // that case.
        if (checkBoxVec != null) {
            for (Checkbox c : (Vector<Checkbox>) checkBoxVec) {
                c.setState(true);
            }
        }
    }

    /**
     *  Helper method to deselectAll
     */
    private void deSelectAll() {
        Vector checkBoxVec = gd.getCheckboxes();
        if (checkBoxVec != null) {
            for (Checkbox c : (Vector<Checkbox>) checkBoxVec) {
                c.setState(false);
            }
        }
    }

    /**
     * @param groupCount holds groupCount for given file
     * @param levelCount holds levelCount for given file
     * @param ida holds IDA structure
     * @discussion helper Method to create Group and Level Window Dialog
     */
    private void createGroupLevel(int groupCount, int[] levelCount, IDAFileInfo[][][] ida) {
        gd = new GenericDialog("Group Level");
        grid = new GridBagLayout();
        gridConstraints = new GridBagConstraints();
        // Maps each "GroupN_LevelM" key to its first area's size, e.g. " 1024x768", shown next to
        // the matching checkbox.
        Map<String, String> sizeContainer = new TreeMap<String, String>();

        panel = new Panel();
        panel.setBackground(Color.WHITE);
        panelGrid = new GridBagLayout();
        panelConstraints = new GridBagConstraints();
        panel.setLayout(panelGrid);

        // Population for Group level Dialog
        for (int i = 0; i < groupCount; i++) {

            // macroG -1 keeps every group; any other value skips all groups but that zero-based
            // index.
            if ((macroG != -1) && (macroG != i)) {
                continue;
            }
            int lCount = levelCount[i];
            for (int j = 0; j < lCount; j++) {
                IDAFileInfo[] lvl = ida[i][j];
                String key = (i + 1) + "_" + (j + 1);
                // Called for each listed level before any image of it is opened, whether or not it
                // is later chosen.
                idaDecoder.InitTiffDimMap(key);
                // The size shown is that of the level's first area.
                int w = lvl[0].width;
                int h = lvl[0].height;
                String groupLevel = "Group" + (i + 1) + "_Level" + (j + 1);
                // Sizes are stored under the same key as the level, and each size label is looked
                // up by its checkbox's key.
                sizeContainer.put(groupLevel, " " + w + "x" + h);
                if (groupLevelMap == null) {
                    groupLevelMap = new TreeMap<String, IDAFileInfo[]>();
                }
                groupLevelMap.put(groupLevel, lvl);

                // In macro mode levels open immediately inside this loop and no dialog is shown;
                // macroL -1 opens every level of the kept groups.
                if ((macroExtRun)) {
                    if ((macroL == -1) || (macroL == j)) {
                        try {
                            openImage(lvl, isStitching, isUsingVirtualStack);
                        } catch (IDAException e) {
                            String message = e.getMessage();
                            // An exception whose message mentions 2GB is shown to the user and the
                            // level is skipped; the finally block still runs before continue.
                            // Other failures are logged, and the loop goes on to the next level.
                            if (message.contains("2GB")) {
                                IJ.showMessage(message);
                                continue;
                            }
                            IJ.log("Failed to open Image with label: " + groupLevel + " " + e);
                        } catch (IOException e) {
                            IJ.log("Failed to open Image with label: " + groupLevel + " " + e);
                        } catch (Exception e) {
                            IJ.log("Failed to open Image with label: " + groupLevel + " " + e);
                        } finally {
                            IJ.showProgress(MAX_PROGRESS_VALUE);
                            IJ.showStatus("");
                        }
                    }
                }
            }
        } // MultiGroupLevel finished for loop

        // macroExtRun Enabled
        if (macroExtRun) {
            try {
                close();
            } catch (IDAException e1) {
                IJ.log("Failed to close Image in MacroExt: " + e1);
            }
            return;
        }

        // Every level starts checked. The labels come from the TreeMap keys, so the checkbox order
        // matches the key sort order.
        boolean defaultValues[] = new boolean[groupLevelMap.size()];
        Arrays.fill(defaultValues, true);
        String labels[] = new String[groupLevelMap.size()];
        groupLevelMap.keySet().toArray(labels);
        gd.addCheckboxGroup(groupLevelMap.size(), 1, labels, defaultValues);

        // Prepare Button Panel
        gd.removeAll();
        Panel buttonPanel = new Panel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        selectAll = new Button("Select All");
        selectAll.addActionListener(this);
        selectAll.addKeyListener(this);
        buttonPanel.add(selectAll);
        deSelectAll = new Button("Deselect All");
        deSelectAll.addActionListener(this);
        deSelectAll.addKeyListener(this);
        buttonPanel.add(deSelectAll);
        gridConstraints.gridx = 0;
        gridConstraints.gridy = rowIndex;
        gridConstraints.anchor = GridBagConstraints.LAST_LINE_END;
        gridConstraints.insets = new Insets(15, 0, 0, 0);
        grid.setConstraints(buttonPanel, gridConstraints);
        gd.addPanel(buttonPanel);

        // Prepare the Layout for checkbox panel
        for (Checkbox c : (Vector<Checkbox>) gd.getCheckboxes()) {
            panelConstraints.gridx = 0;
            panelConstraints.gridy = panelRow;
            panelConstraints.insets = new Insets(10, 0, 0, 0);
            panelConstraints.anchor = GridBagConstraints.EAST;
            panelGrid.setConstraints(c, panelConstraints);
            panel.add(c);
            panelConstraints.gridx = 1;
            // The displayed checkbox label has spaces where the key has underscores, so replacing
            // them restores the key. Example: "Group1 Level2" becomes "Group1_Level2", which finds
            // " WxH" in sizeContainer.
            Label l = new Label(sizeContainer.get(c.getLabel().replace(" ", "_")));
            labelsVec.add(l);
            l.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    Object obj = e.getSource();
                    // Walks label, then panel, then scroll pane, to reach the dialog. The label's
                    // index in labelsVec is the index of its checkbox, because both were added in
                    // the same order.
                    GenericDialog parent = (GenericDialog) e.getComponent().getParent().getParent().getParent();
                    Checkbox ck = (Checkbox) parent.getCheckboxes().get(labelsVec.indexOf(obj));
                    ck.setState(!ck.getState());
                }
            });
            panel.add(l, panelConstraints);
            panelRow++;
        }
        // Scrollbars are always shown so a long list of levels stays inside a fixed 500x250 area.
        ScrollPane sp = new ScrollPane(ScrollPane.SCROLLBARS_ALWAYS);
        sp.setSize(500, 250);
        sp.add(panel);
        gridConstraints.gridx = 0;
        gridConstraints.gridy = rowIndex;
        gridConstraints.anchor = GridBagConstraints.CENTER;
        grid.setConstraints(sp, gridConstraints);
        gd.add(sp);
        rowIndex++;

        gd.setSize(550, 350);
        gd.showDialog();

        // Handle Cancel and OKAY Event

        if (gd.wasCanceled()) {
            // Nothing was opened, so the file is released with or without virtual stacks.
            try {
                idaDecoder.releaseGroups();
                idaDecoder.close();
            } catch (IDAException e) {
                IJ.log("Failed to close Image: " + e);
            }
            return;
        }

        // The states are read only after showDialog returns, so they reflect the user's final
        // choices.
        Vector checkBoxVec = gd.getCheckboxes();
        Integer count = 0;

        // Total Checked Count for progessBar
        int checkedCount = 0;
        // The checked count is the progress total; the first userSelectionAndImageInfo call passes
        // count 0 to start it.
        for (Checkbox c : (Vector<Checkbox>) checkBoxVec) {
            if (c.getState()) {
                checkedCount++;
            }
        }

        idaDecoder.userSelectionAndImageInfo(checkedCount, count);

        for (Checkbox c : (Vector<Checkbox>) checkBoxVec) {
            // getNextBoolean advances an internal index on each call. It must be called exactly
            // once per checkbox, in order, to stay aligned with c.
            if (gd.getNextBoolean()) {
                count++;
                // Same label-to-key conversion as for the size labels, e.g. "Group2 Level1"
                // becomes the groupLevelMap key "Group2_Level1".
                String key = c.getLabel().replace(" ", "_");
                IDAFileInfo[] lvl = groupLevelMap.get(key);
                try {
                    openImage(lvl, isStitching, isUsingVirtualStack);
                } catch (IDAException e) {
                    String message = e.getMessage();
                    // Unlike macro mode, a 2GB failure here is only logged, and the remaining
                    // selections still open.
                    if (message.contains("2GB")) {
                        IJ.log(message);
                        continue;
                    }
                    IJ.log("Failed to open Image with label: " + key + " " + e);
                } catch (IOException e) {
                    IJ.log("Failed to open Image with label: " + key + " " + e);
                } catch (Exception e) {
                    IJ.log("Failed to open Image with label: " + key + " " + e);
                } finally {
                    IJ.showProgress(MAX_PROGRESS_VALUE);
                    IJ.showStatus("");
                    // Update ProgressBar;
                    idaDecoder.userSelectionAndImageInfo(checkedCount, count);
                }
            }
        }

        try {
            close();
        } catch (IDAException e) {
            IJ.log("Failed to close Image: " + e);
        }
    }

    /**
     *  @param lvl Level Info Array
     *  @param isStitching Flag for stitching
     *  @param isUsingVirtualStack Flag for VirtualStack
     *  @discussion helper method for reading process
     */
    private void openImage(IDAFileInfo[] lvl, boolean isStitching, boolean isUsingVirtualStack) throws IDAException, IOException {
        // Create Stacks
        int[][] nAreas = idaDecoder.getnAreas();
        // group and level are zero-based indices into nAreas and the decoder's tables.
        int group = lvl[0].group;
        int level = lvl[0].level;

        // When the decoder reports no area detail for the level, the method returns without
        // showing anything or throwing.
        boolean isAreaDetail = idaDecoder.populateImageInformation(lvl);

        if (isAreaDetail) {

            int totalArea = nAreas[group][level];
            if (isStitching) {
                // Check for matching Z, T, L and channel dimensions
                int zMaxSize = lvl[0].zMaxSize;
                int tMaxSize = lvl[0].tMaxSize;
                int lMaxSize = lvl[0].lMaxSize;
                int channelSize = lvl[0].imageChannelInfo.size();
                for (IDAFileInfo file : lvl) {
                    if (!(file.zMaxSize == zMaxSize) || !(file.tMaxSize == tMaxSize) ||
                            !(file.lMaxSize == lMaxSize) || !(file.imageChannelInfo.size() == channelSize)) {
                        PreferenceDialog preference = new PreferenceDialog();
                        boolean result = preference.showDialog(totalArea);
                        // Accepting turns off stitching for this level only, since isStitching is
                        // the parameter and not the field; declining returns and opens nothing.
                        if (result) {
                            isStitching = false;
                            break;
                        }
                        return;
                    }
                }
            }

            // A single-area level always goes to the per-area branch, even with stitching on.
            if (totalArea > 1 && isStitching) {
                // VirtualStacks with Stitching
                if (isUsingVirtualStack) {
                    CustomVirtualStack areaStack = idaDecoder.stitchAndCreateVirtualStack(group, level, totalArea, lvl[0]);
                    // An empty stitched stack is raised as an IDAException, and the callers log
                    // it.
                    if (areaStack.getSize() == 0) {
                        throw new IDAException("Failed to stitch Images");
                    }
                    showImage(lvl[0], areaStack, null);
                } else {
                    ImageStack areaStack = idaDecoder.stitchAndCreateStack(group, level, totalArea, lvl[0]);
                    if (areaStack.getSize() == 0) {
                        throw new IDAException("Failed to stitch Images");
                    }
                    showImage(lvl[0], areaStack, null);
                }
            } else {
                // Loop across area
                for (int k = 0; k < totalArea; k++) {
                    // Construct AreaMap for Each Area
                    IDAFileInfo areaInfo = lvl[k];

                    // Rounds up so a partial tile still counts. Example: height 1000 with area
                    // height 512 gives ceil(1.95) = 2 rows; width 1500 with area width 512 gives 3
                    // columns.
                    int areaRows = (int) Math.ceil((double) areaInfo.height / areaInfo.areaImageSize.height);
                    int areaColumns = (int) Math.ceil((double) areaInfo.width / areaInfo.areaImageSize.width);
                    int[][] areaMap = new int[areaRows][areaColumns];
                    // Numbers tiles row by row and stops after the last area. With 2x3 tiles and
                    // totalArea 5, areas 0 to 4 fill the map, and areaMap[1][2] keeps its default
                    // 0.
                    outerloop: for (int i = 0, areaNumber = 0; i < areaRows; i++) {
                        for (int j = 0; j < areaColumns; j++) {
                            areaMap[i][j] = areaNumber;
                            if (areaNumber == totalArea - 1) {
                                break outerloop;
                            }
                            areaNumber++;
                        }
                    }

                    // Handle valid channelSet/ROI
                    CustomBoolean isValidArea = new CustomBoolean();
                    if (!isUsingVirtualStack) {
                        // isValidArea is set by the decoder; an area it marks invalid is skipped
                        // without showing or throwing.
                        ImageStack areaStack = idaDecoder.createImageStack(group, level, k, areaInfo, areaMap, isValidArea);
                        if (isValidArea.isValidArea()) {
                            // An empty stack for a valid area throws out of the loop, so later
                            // areas of this level are not opened.
                            if (areaStack.getSize() == 0) {
                                throw new IDAException("Failed to read image: " + areaInfo.fileName + " with area Number: " + k);
                            }
                            showImage(areaInfo, areaStack, String.valueOf(k));
                        }
                    } else {
                        CustomVirtualStack areaStack = idaDecoder.createVirtualStack(group, level, k, areaInfo, areaMap, isValidArea);
                        if (isValidArea.isValidArea()) {
                            showImage(areaInfo, areaStack, String.valueOf(k));
                        }
                    }
                }
            }
        }
    }

    /**
     *  @param info IDAFileInfo for given Area
     *  @param stack ImageStack for given Area
     *  @param areaNumber AreaNumber for given FOV
     *  @discussion helper method to update ImageStack with ImageInfo
     */
    private void showImage(IDAFileInfo info, ImageStack stack, String areaNumber) {
        ImagePlus imp = null;
        // areaNumber is null for a stitched image and a zero-based index otherwise; the title
        // shows it one-based, e.g. "3" becomes Area:4.
        if (areaNumber != null) {
            // With Area Numbers
            int areaNumber2 = Integer.parseInt(areaNumber) + 1;
            int groupNumber = info.group + 1;
            int levelNumber = info.level + 1;
            String title = info.fileName + " Group:" + groupNumber + " Level:" + levelNumber + " Area:" +
                    areaNumber2;

            ImageCloseHandler imageCloseHandler = new ImageCloseHandler();
            CustomImagePlus virtualStackImage = null;
            ImagePlus stackImage = null;

            if (isUsingVirtualStack) {
                // Non-stitched virtual images also get their area index; stitched ones are built
                // without it.
                if (!((CustomVirtualStack) stack).isStitching) {
                    virtualStackImage = new CustomImagePlus(title, stack, idaDecoder, info, groupNumber - 1,
                            levelNumber - 1, Integer.parseInt(areaNumber));
                } else {
                    virtualStackImage = new CustomImagePlus(title, stack, idaDecoder, info, groupNumber - 1,
                            levelNumber - 1);
                }

                // Add image listener
                ImagePlus.addImageListener(imageCloseHandler);

                virtualStackImage.setOpenAsHyperStack(isUsingVirtualStack);
                virtualStackImage.setFileInfo(info);
                idaDecoder.setCalibration(virtualStackImage, info);
            } else {
                stackImage = new ImagePlus(title, stack);
                stackImage.setFileInfo(info);
                idaDecoder.setCalibration(stackImage, info);
            }

            imp = null;
            if (isUsingVirtualStack) {
                // RGB48 data is merged into colour; red, green, blue, RGB and BGR types show as
                // they are. Other multi-channel data becomes a composite using the decoder's LUTs
                // when channelLuts is set.
                if (info.fileType == FileInfo.RGB48) {
                    virtualStackImage.MergeRGB();
                    imp = virtualStackImage;
                } else if (info.fileType == IDAFileInfo.RED ||
                        info.fileType == IDAFileInfo.GREEN ||
                        info.fileType == IDAFileInfo.BLUE ||
                        info.fileType == FileInfo.RGB ||
                        info.fileType == FileInfo.BGR) {
                    imp = virtualStackImage;
                } else if (info.channelLuts != null) {
                    virtualStackImage.setLUTs(idaDecoder.luts);
                    imp = new CustomComposite(virtualStackImage);
                } else {
                    imp = virtualStackImage;
                }
                // For each one-based channel, the range is first reset from the data. It is then
                // replaced by the LUT min and max when the image carries LUTs, or else kept at the
                // reset values.
                for (int i = 1; i <= imp.getNChannels(); i++) {
                    if (imp.getNChannels() == 1) {
                        imp.getProcessor();
                    }
                    imp.setC(i);
                    imp.resetDisplayRange();
                    if (imp instanceof CustomImagePlus && ((CustomImagePlus) imp).luts != null) {
                        imp.setDisplayRange(((CustomImagePlus) imp).luts[i - 1].min,
                                ((CustomImagePlus) imp).luts[i - 1].max);
                    }
                    if (imp instanceof CustomComposite && ((CustomComposite) imp).luts != null) {
                        imp.setDisplayRange(((CustomComposite) imp).luts[i - 1].min,
                                ((CustomComposite) imp).luts[i - 1].max);
                    } else {
                        imp.setDisplayRange(imp.getDisplayRangeMin(), imp.getDisplayRangeMax());
                    }
                }
                // Channel 1 is reselected after the loop so each image opens on its first channel.
                imp.setC(1);
                imp.show();
            } else {
                if (info.fileType == FileInfo.RGB48) {
                    // RGB48 is wrapped as a composite and then converted to a single RGB image.
                    imp = new CompositeImage(stackImage, CompositeImage.COMPOSITE);
                    ImageConverter impc = new ImageConverter(imp);
                    impc.convertToRGB();
                } else if (info.fileType == IDAFileInfo.RED ||
                        info.fileType == IDAFileInfo.GREEN ||
                        info.fileType == IDAFileInfo.BLUE ||
                        info.fileType == FileInfo.RGB ||
                        info.fileType == FileInfo.BGR) {
                    imp = stackImage;
                } else if (info.channelLuts != null) {
                    imp = new CompositeImage(stackImage, CompositeImage.COLOR);
                } else {
                    info.channelLuts = null;
                    // Without channel LUTs, multi-channel data is shown as a grayscale composite.
                    imp = new CompositeImage(stackImage, CompositeImage.GRAYSCALE);
                }
                // Each channel gets a display range reset from its own data.
                for (int i = 1; i <= imp.getNChannels(); i++) {
                    imp.setC(i);
                    imp.resetDisplayRange();
                    imp.setDisplayRange(imp.getDisplayRangeMin(), imp.getDisplayRangeMax());
                }
                imp.setC(1);
                imp.show();
            }

        } else {
            // With out Area Numbers or stiching
            int groupNumber = info.group + 1;
            int levelNumber = info.level + 1;
            // The stitched title has no Area part.
            String title = info.fileName + " Group:" + groupNumber + " Level:" + levelNumber;

            ImageCloseHandler imageCloseHandler = new ImageCloseHandler();
            CustomImagePlus virtualStackImage = null;
            ImagePlus stackImage = null;
            if (isUsingVirtualStack) {
                if (!((CustomVirtualStack) stack).isStitching) {
                    virtualStackImage = new CustomImagePlus(title, stack, idaDecoder, info, groupNumber - 1, levelNumber - 1,
                            Integer.parseInt(areaNumber));
                } else {
                    virtualStackImage = new CustomImagePlus(title, stack, idaDecoder, info, groupNumber - 1, levelNumber - 1);
                }
                // Add image listener
                ImagePlus.addImageListener(imageCloseHandler);

                virtualStackImage.setOpenAsHyperStack(isUsingVirtualStack);
                virtualStackImage.setFileInfo(info);
                idaDecoder.setCalibration(virtualStackImage, info);
            } else {
                stackImage = new ImagePlus(title, stack);
                stackImage.setFileInfo(info);
                idaDecoder.setCalibration(stackImage, info);
            }

            imp = null;
            if (isUsingVirtualStack) {
                if (info.fileType == FileInfo.RGB48) {
                    virtualStackImage.MergeRGB();
                    imp = virtualStackImage;
                } else if (info.fileType == IDAFileInfo.RED ||
                        info.fileType == IDAFileInfo.GREEN ||
                        info.fileType == IDAFileInfo.BLUE ||
                        info.fileType == FileInfo.RGB ||
                        info.fileType == FileInfo.BGR) {
                    imp = virtualStackImage;
                } else if (info.channelLuts != null) {
                    virtualStackImage.setLUTs(idaDecoder.luts);
                    imp = new CustomComposite(virtualStackImage);
                } else {
                    imp = virtualStackImage;
                }
                for (int i = 1; i <= imp.getNChannels(); i++) {
                    if (imp.getNChannels() == 1) {
                        imp.getProcessor();
                    }
                    imp.setC(i);
                    imp.resetDisplayRange();
                    if (imp instanceof CustomImagePlus && ((CustomImagePlus) imp).luts != null) {
                        imp.setDisplayRange(((CustomImagePlus) imp).luts[i - 1].min,
                                ((CustomImagePlus) imp).luts[i - 1].max);
                    }
                    if (imp instanceof CustomComposite && ((CustomComposite) imp).luts != null) {
                        imp.setDisplayRange(((CustomComposite) imp).luts[i - 1].min,
                                ((CustomComposite) imp).luts[i - 1].max);
                    } else {
                        imp.setDisplayRange(imp.getDisplayRangeMin(), imp.getDisplayRangeMax());
                    }
                }
                imp.setC(1);
                imp.show();
            } else {
                if (info.fileType == FileInfo.RGB48) {
                    imp = new CompositeImage(stackImage, CompositeImage.COMPOSITE);
                    ImageConverter impc = new ImageConverter(imp);
                    impc.convertToRGB();
                } else if (info.fileType == IDAFileInfo.RED ||
                        info.fileType == IDAFileInfo.GREEN ||
                        info.fileType == IDAFileInfo.BLUE ||
                        info.fileType == FileInfo.RGB ||
                        info.fileType == FileInfo.BGR) {
                    imp = stackImage;
                } else if (info.channelLuts != null) {
                    imp = new CompositeImage(stackImage, CompositeImage.COLOR);
                } else {
                    info.channelLuts = null;
                    imp = new CompositeImage(stackImage, CompositeImage.GRAYSCALE);
                }
                for (int i = 1; i <= imp.getNChannels(); i++) {
                    imp.setC(i);
                    imp.resetDisplayRange();
                    imp.setDisplayRange(imp.getDisplayRangeMin(), imp.getDisplayRangeMax());
                }
                imp.setC(1);
                imp.show();
            }
        }

    }

    /**
     *  Accepts every dialog change
     */
    public boolean dialogItemChanged(GenericDialog gd2, AWTEvent e) {
        return true;
    }

    /**
     *  helper Method to close decoder
     */
    private void close() throws IDAException {
        // With virtual stacks the decoder is left open, because the images were built with
        // idaDecoder. Only the cancel path in createGroupLevel releases it regardless of this
        // flag.
        if (isUsingVirtualStack) {
            return;
        }
        idaDecoder.releaseGroups();
        idaDecoder.close();
    }

}
