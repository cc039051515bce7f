import ij.IJ;
import ij.plugin.PlugIn;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.co.sellerex.viewer.ui.DragAndDropFrame;

/*
 * The point of entry for the drag and drop
 *
 */
public class _DragAndDrop implements PlugIn, DropTargetListener, Runnable{

    /**
     * Set by drop and read once at the start of the background thread.
     */
    private Iterator<?> iterator;
    private DragAndDropFrame instance = null;
    public static final String[] FILE_EXTENSIONS = new String[]{".oir", ".vsi" , ".omp2info", ".poir"}; // Supported file types

    @Override
    public void run(String string) {
        instance = DragAndDropFrame.getInstance();
        instance.showDragAndDropFrame();
        new DropTarget(instance, this);
    }
    
    /*
     * Implementing DropTargetListener
     *
     */

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
        
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {

    }
    
    @Override
    public void drop(DropTargetDropEvent dtde) {
        
        // Accept the drop as a copy
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        DataFlavor[] flavors = null;
        
        // Getting the list of files to open
        try{
            Transferable transferable = dtde.getTransferable();
            iterator = null;
            flavors = transferable.getTransferDataFlavors();
            // The first file-list flavor found is used; other flavors are ignored.
            for(int i=0;i<flavors.length;i++){
                if(flavors[i].isFlavorJavaFileListType()){
                    iterator = ((List)transferable.getTransferData(DataFlavor.javaFileListFlavor)).iterator(); 
                    break;
                }                
            }            
            // Running the iterator in another thread if a file list was found
            if(iterator!=null){
                // Files open on a separate, lower-priority thread so the drop returns without
                // waiting for them. Each drop gets its own worker, so a second drop cannot take
                // the list from a worker that has not started yet.
                _DragAndDrop worker = new _DragAndDrop();
                worker.iterator = iterator;
                worker.instance = instance;
                Thread t = new Thread(worker, "DrawAndDrop");
                t.setPriority(Math.max(t.getPriority() - 1, Thread.MIN_PRIORITY));
                t.start();
            }            
        }catch(Exception e){
            dtde.dropComplete(false);
            IJ.error("Drag and Drop", "Failed to complete drag and drop operation: " + e.getMessage());
            return;
        }
        // The drop is reported complete even when no file list was found. Only an empty flavor
        // list shows an error.
        dtde.dropComplete(true);
        // If flavor list is empty print an error message
        if (flavors == null || flavors.length == 0) {
            IJ.error("Drag and Drop failed...Please try again");
        }
    }  

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {

    }

    @Override
    public void dragExit(DropTargetEvent dte) {

    }

    /*
     * Implementing Runnable 
     * 
     */

    @Override
    public void run() {        
        // A local copy, so a later drop that replaces the field does not switch lists during this
        // loop.
        Iterator iterData = iterator;
        while (iterData.hasNext()) {
            File f;           
            try {
                Object obj = iterData.next();
                // For "list of strings", each item in the list is string and represent the file path
                if (obj != null && obj instanceof String) {
                    f = new File((String) obj);
                    instance.setLabelText( "Please Wait...Opening " + f.getName());                
                    String extension = getFileExtension(f);
                    // Checking for the supported file formats
                    if(Arrays.asList(FILE_EXTENSIONS).contains(extension)){
                        IJ.runPlugIn("_Viewer", (String)obj);
                    }else
                        IJ.showMessage("Error", "Unsupported file type:\"" + extension + "\", Supported file types are:" + Arrays.toString(FILE_EXTENSIONS));

                } else {
                    // Otherwise, the item is a java file
                    f = (File) obj;
                    instance.setLabelText("Please Wait...Opening " + f.getName());                
                    String extension = getFileExtension(f);
                    // Checking for the supported file formats
                    if(Arrays.asList(FILE_EXTENSIONS).contains(extension)){
                        IJ.runPlugIn("_Viewer", f.getPath());
                    }else
                        IJ.showMessage("Error", "Unsupported file type:\"" + extension + "\", Supported file types are:" + Arrays.toString(FILE_EXTENSIONS));
                }
            } catch (OutOfMemoryError e) {
                IJ.outOfMemory("Drag And Drop");
            } finally {
                instance.setLabelText("Drag And Drop File Here");
                IJ.showProgress(_Viewer.MAX_PROGRESS_VALUE);
                IJ.showStatus("");
            }
        }
    }

    /*
    * Retrieves the file extension of the f file
    */
    private String getFileExtension(File f) {
        // The extension keeps its dot and case, so "a.OIR" gives ".OIR", which does not match. A
        // name without a dot gives "".
        String ext = "";
        String s = f.getName();
        int i = s.lastIndexOf('.');
        if (i >= 0) {
            ext = s.substring(i);
        }
        return ext;
    }
}
