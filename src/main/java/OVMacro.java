/*
 * Adds four macro functions to ImageJ that open files and read group and level counts through
 * _Viewer. run registers them only while a macro is running. After that, each call reaches
 * handleExtension, which builds a fresh _Viewer and picks the action by function name. Open
 * requests go to the viewer's run as a string starting with "Macro:".
 */
import ij.IJ;
import ij.macro.ExtensionDescriptor;
import ij.macro.Functions;
import ij.macro.MacroExtension;
import ij.plugin.PlugIn;

import java.io.File;

/**
 * Macro extensions for opening files and querying group and level counts.
 */

public class OVMacro implements PlugIn,MacroExtension {

    /**
     * The two optional numbers of openFile and openFolder go into the viewer argument. The count
     * functions return their result through an output argument.
     */
    private ExtensionDescriptor[] extensions = {
        ExtensionDescriptor.newDescriptor("openFile",this,
	ARG_STRING,ARG_NUMBER + ARG_OPTIONAL,ARG_NUMBER + ARG_OPTIONAL),
        ExtensionDescriptor.newDescriptor("openFolder",this,
	ARG_STRING,ARG_NUMBER + ARG_OPTIONAL,ARG_NUMBER + ARG_OPTIONAL),
        ExtensionDescriptor.newDescriptor("getGroupCount",this,
        ARG_STRING,ARG_OUTPUT+ARG_NUMBER),
        ExtensionDescriptor.newDescriptor("getLevelCount",this,
        ARG_STRING,ARG_NUMBER,ARG_OUTPUT+ARG_NUMBER)
      };


      public void run(String arg) {
        if (IJ.macroRunning()) {
            Functions.registerExtensions(this);
        }else
            IJ.error("Cannot install extensions from outside a macro!");
      }

    public ExtensionDescriptor[] getExtensionFunctions() {
	return extensions;
      }


    public String handleExtension(String name, Object[] args) {
        _Viewer view = new _Viewer();
        if(name.equals("openFile")){
            // Only args[1] is checked. When it is set, both numbers come before '!' and the path
            // follows it. For example, openFile("/d/a.oir", 2, 3) gives "Macro:2.0,3.0!/d/a.oir",
            // since macro numbers arrive as Double.
            if(args[1]!=null)
                view.run("Macro:"+args[1].toString()+","+args[2].toString()+"!"+args[0]);
            else
                view.run("Macro:"+args[0]);
        }
        else if (name.equals("openFolder")) {
            File f = new File((String)args[0]);
            File[] filename = f.listFiles();
            int i=0;
            // Only plain files whose path ends in one of the four suffixes are opened, and the
            // match is case-sensitive. Subfolders are not searched, and a path that is not a
            // readable folder opens nothing.
            for( i=0;filename!=null && i<filename.length;i++){
                if(filename[i].isFile() && (filename[i].getAbsolutePath().endsWith(".oir") || filename[i].getAbsolutePath().endsWith(".poir")|| filename[i].getAbsolutePath().endsWith(".vsi") || filename[i].getAbsolutePath().endsWith(".omp2info"))){
                   if(args[1]!=null)
                        view.run("Macro:"+args[1].toString()+","+args[2].toString()+"!"+filename[i].getAbsolutePath());
                   else
                        view.run("Macro:"+filename[i].getAbsolutePath());
                }
            }
            
        }else if(name.equals("getGroupCount")){
            // The output argument is a one-element Double[], and the count is written into its
            // first slot.
            Double[] b = (Double[]) args[1];
            b[0]= new Double(view.getGroupCount((String)args[0]));
        }
        else if(name.equals("getLevelCount")){
            Double[] c = (Double[]) args[2];
            // The second argument is parsed from its text and truncated, so 2.7 is passed as 2.
            c[0]= new Double(view.getLevelCount((String)args[0],(int)Double.parseDouble(args[1].toString())));
        }

        // Null gives the macro no return value, so results travel only through the output arrays.
        return null;
    }
}
