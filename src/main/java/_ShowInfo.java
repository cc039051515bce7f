/*
 * Builds a plain-text report of an image's acquisition metadata and shows it in an ImageJ text
 * window. ImageJ calls setup first, which stores the image in the imp field, then run, which
 * builds the report and opens the window. The report starts with any existing "Info" property and
 * the image title. Only when the image's original file info is an IDAFileInfo does it go on to
 * channel, size, axis, objective lens, header and system entries. Each helper takes the report so
 * far, appends its lines and returns the longer string, so the order of calls fixes the order of
 * lines.
 */
import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;
import ij.text.TextWindow;

import java.util.Iterator;
import java.util.Map;

/**
 * The metadata maps are raw Map values whose contents are cast to IDA_VALUE[] or Map when read, so
 * raw-type warnings are suppressed for the whole class.
 */
@SuppressWarnings("rawtypes")
public class _ShowInfo implements PlugInFilter {
    /**
     * Set by setup and read by every report method, so run and the helpers rely on setup having
     * been called first.
     */
    private ImagePlus imp;

    public int setup (String arg, ImagePlus imp) {
        this.imp = imp;
        // DOES_ALL lets the filter run on any image type, and NO_CHANGES tells ImageJ the pixels
        // are left as they are, so no undo snapshot is taken.
        return DOES_ALL+NO_CHANGES;
    }

    public void run (ImageProcessor ip) {
        // The report window opens at 400 by 500 pixels.
        showInfo (getImageInfo(ip),400,500);
    }

    /* 解析結果をStringで取り出す */
    @SuppressWarnings("unchecked")
    private String getImageInfo (ImageProcessor ip) 
    {
        // Text already stored under the "Info" property is kept above the generated report, with a
        // dashed separator line between them; with no such property only the generated report is
        // shown.
        String info = (String)imp.getProperty ("Info");
        if (info==null)
            return getImageInformation();
        else
            return (info + "\n---------------------------\n" + getImageInformation());
    }

    /* 解析結果の情報を取得する */
    private String getImageInformation() {
        /* イメージ情報の表示文字列の初期化 */
        String info = "";
        String newline = "\n";    
        // The generated part begins with a blank line, which also sits directly under the dashed
        // separator.
        info = info + newline;
        info = info + "Image Title:  " + imp.getTitle() + newline;
        // Only images opened by the Viewer keep an IDAFileInfo as their original file info; any
        // other image shows its title alone.
        if (!(imp.getOriginalFileInfo() instanceof IDAFileInfo))
            return info;
        IDAFileInfo fi = (IDAFileInfo)imp.getOriginalFileInfo();
        // Channel entries are added before everything else, so they follow the title directly.
        info = getChannelInfo (fi, info);


        // Image Size
        CMN_RECT levelImageSize = fi.levelImageSize;
        // The size lines are skipped when no level size was recorded; otherwise width and height
        // print as stored, e.g. "Image Size X:\t\t:512".
        if (levelImageSize != null) {
            info += "Image Size X" + ":\t\t:" + levelImageSize.width + newline;
            info += "Image Size Y" + ":\t\t:" + levelImageSize.height + newline;
        }
        // Axes Info and Objective Lens Info
        info = getObjectiveLensInfo (fi, getAxisInfo (fi, info));
        
        // File Header - general 
        info += "Pixel Length X[um]:\t\t:" + fi.pixelWidth + newline; 
        info += "Pixel Length Y[um]:\t\t:" + fi.pixelHeight + newline; 
        IDA_VALUE[] userComment = fi.userComment;
        // Every array-valued entry shows only element 0, and a null or empty array skips its line;
        // the same test guards every key read below and in the helpers.
        if( userComment != null && userComment.length > 0 )
        {
            // Text entries are read through szString, numeric ones through nInteger or dDouble.
            String sData = userComment[0].value.szString;
            info += "User Comment:\t\t:" + sData + newline;
        }
        IDA_VALUE[] creationDate = fi.creationDate;
        if( creationDate != null && creationDate.length > 0 )
        {
            String sData = creationDate[0].value.szString;
            info += "Creation Data Time:\t\t:" + sData + newline;
        }
        
        // System Info
        info = getSystemInfo (fi, info);
        
        // File Header - version 
        if( fi.fileVersion!= null )
        {
            CMN_VERSION_INFO fileVer = fi.fileVersion;
            // Only the product's major and minor numbers are printed, joined by a dot, e.g. 2 and
            // 1 give "File Version:\t\t:2.1".
            info += "File Version:\t\t:" + fileVer.product.unMajor 
                + "." + fileVer.product.unMinor + newline;
        }
        
        // File Header - scannerType 
        Map scannerTypeMap = fi.scannerType;
        if( scannerTypeMap!= null )
        {
            // The scanner type is stored under the key "type", and an empty string leaves the line
            // out.
            IDA_VALUE[] type = (IDA_VALUE[]) scannerTypeMap.get("type");
            if( type != null && type.length != 0 )
            {
                String sData = type[0].value.szString;
                if (!sData.equals(""))
                    info += "Scanner Type:\t\t:" + sData + newline;
            }
        }
        
        // File Header - integrationInfo 
        Map integrationInfoMap = fi.integrationInfo;
        if( integrationInfoMap!= null )
        {
            // The integration map holds a text "type" and an integer "count", each printed only
            // when present.
            IDA_VALUE[] type = (IDA_VALUE[])integrationInfoMap.get("type");
            if( type != null && type.length != 0 )
            {
                String sData = type[0].value.szString;
                if (!sData.equals(""))
                    info += "Integration Info Type:\t\t:" + sData + newline;
            }
            
            IDA_VALUE[] count = (IDA_VALUE[])integrationInfoMap.get("count");
            if( count != null && count.length != 0 )
            {
                // Integer.toString never yields an empty string, so a present count is always
                // printed, zero included.
                int iData = count[0].value.nInteger;
                if (!Integer.toString(iData).equals(""))
                    info += "Integration Info Count:\t\t:" + iData + newline;
            }
        }
        
        return info;
    }
    
    /**
     * Appends the system name, version, device name and user name from fi.systemInfo, each only
     * when its key holds a non-empty array; a null map returns info unchanged.
     */
    private String getSystemInfo (IDAFileInfo fi, String info) {
        Map systemInfoMap = fi.systemInfo;
        if( systemInfoMap!= null )
        {
            IDA_VALUE[] name = (IDA_VALUE[])systemInfoMap.get("name");
            if( name != null && name.length != 0 )
            {
                String sData = name[0].value.szString;
                info += "System Info Name:\t\t:" + sData + "\n";
            }
            
            IDA_VALUE[] version = (IDA_VALUE[])systemInfoMap.get("version");
            if( version != null && version.length != 0 )
            {
                String sData = version[0].value.szString;
                info += "System Info Version:\t\t:" + sData + "\n";
            }
            
            IDA_VALUE[] deviceName = (IDA_VALUE[])systemInfoMap.get("deviceName");
            if( deviceName != null && deviceName.length != 0 )
            {
                String sData = deviceName[0].value.szString;
                info += "System Info Device Name:\t\t:" + sData + "\n";
            }
            
            IDA_VALUE[] usersName = (IDA_VALUE[])systemInfoMap.get("usersName");
            if( usersName != null && usersName.length != 0 )
            {
                String sData = usersName[0].value.szString;
                info += "System Info User Name:\t\t:" + sData + "\n";
            }
        }
        
        return info;
    }

    /**
     * Appends objective lens entries from fi.objectLensInfo. Name and immersion are text, while
     * magnification, NA and working distance are doubles, so they print in Java's double form,
     * e.g. a magnification of 60 shows as 60.0.
     */
    private String getObjectiveLensInfo (IDAFileInfo fi, String sData) {
        String info = sData;
        Map objectiveLensInfoMap = fi.objectLensInfo;
        if( objectiveLensInfoMap!= null )
        {
            IDA_VALUE[] name = (IDA_VALUE[])objectiveLensInfoMap.get("name");
            if( name != null && name.length != 0 )
            {
                String sData1 = name[0].value.szString;
                info += "Objective Lens name:\t\t:" + sData1 + "\n";
            }
            
            IDA_VALUE[] magnification = (IDA_VALUE[])objectiveLensInfoMap.get("magnification");
            if( magnification != null && magnification.length != 0 )
            {
                double sData1 = magnification[0].value.dDouble;
                info += "Objective Lens magnification:\t\t:" + sData1 + "\n";
            }
            
            IDA_VALUE[] immersion = (IDA_VALUE[])objectiveLensInfoMap.get("immersion");
            if( immersion != null && immersion.length != 0 )
            {
                String sData1 = immersion[0].value.szString;
                info += "Objective Lens immersion:\t\t:" + sData1 + "\n";
            }
            
            IDA_VALUE[] na = (IDA_VALUE[])objectiveLensInfoMap.get("na");
            if( na != null && na.length != 0 )
            {
                double sData1 = na[0].value.dDouble;
                info += "Objective Lens na:\t\t:" + sData1 + "\n";
            }
                
            IDA_VALUE[] wd = (IDA_VALUE[])objectiveLensInfoMap.get("wd");
            if( wd != null && wd.length != 0 )
            {
                double sData1 = wd[0].value.dDouble;
                info += "Objective Lens wd[mm]:\t\t:" + sData1 + "\n";
            }
        }
        
        return info;
    }

    /**
     * Appends entries for three axis kinds in fixed order: wavelength, Z stack and time lapse.
     * Each has the same four keys (start, end, step and maxSize), and fi.axesInfo is read without
     * a null check.
     */
    private String getAxisInfo (IDAFileInfo fi, String sData) {
        String info = sData;
        // File Header - axesInfo - LAMBDA Type
        if ( fi.axesInfo.get ("LAMBDA") != null ) {
            // An axis kind with no entry in axesInfo skips its whole block, so an image with only
            // a Z axis shows just the Z lines.
            Map lambdaInfoMap = fi.axesInfo.get ("LAMBDA");
            IDA_VALUE[] start = (IDA_VALUE[])lambdaInfoMap.get("start");
            if( start != null && start.length != 0 )
            {
                double sData1 = start[0].value.dDouble;
                // Units come only from the label text: nanometres for wavelength, micrometres for
                // Z and seconds for time lapse.
                info += "Lambda start[nm]:\t\t:" + sData1 + "\n";
            }
            
            IDA_VALUE[] end = (IDA_VALUE[])lambdaInfoMap.get("end");
            if( end != null && end.length != 0 )
            {
                double sData1 = end[0].value.dDouble;
                info += "Lambda end[nm]:\t\t:" + sData1 + "\n";
            }
            
            IDA_VALUE[] step = (IDA_VALUE[])lambdaInfoMap.get("step");
            if( step != null && step.length != 0 )
            {
                double sData1 = step[0].value.dDouble;
                info += "Lambda step[nm]:\t\t:" + sData1 + "\n";
            }
            
            IDA_VALUE[] maxSize = (IDA_VALUE[])lambdaInfoMap.get("maxSize");
            if( maxSize != null && maxSize.length != 0 )
            {
                // maxSize is read as an integer, unlike start, end and step, which are doubles.
                int sData1 = maxSize[0].value.nInteger;
                info += "Lambda max:\t\t:" + sData1 + "\n";
            }
        }

        // File Header - axesInfo - ZSTACK Type
        if ( fi.axesInfo.get ("ZSTACK") != null ) {
            Map zstackInfoMap = fi.axesInfo.get ("ZSTACK");
            
            IDA_VALUE[] start = (IDA_VALUE[])zstackInfoMap.get("start");
            if( start != null && start.length != 0 )
            {
                double sData1 = start[0].value.dDouble;
                info += "Z start[um]:\t\t:" + sData1 + "\n";
            }
            
            IDA_VALUE[] end = (IDA_VALUE[])zstackInfoMap.get("end");
            if( end != null && end.length != 0 )
            {
                double sData1 = end[0].value.dDouble;
                info += "Z end[um]:\t\t:" + sData1 + "\n";
            }
            
            IDA_VALUE[] step = (IDA_VALUE[])zstackInfoMap.get("step");
            if( step != null && step.length != 0 )
            {
                double sData1 = step[0].value.dDouble;
                info += "Z step[um]:\t\t:" + sData1 + "\n";
            }
            
            IDA_VALUE[] maxSize = (IDA_VALUE[])zstackInfoMap.get("maxSize");
            if( maxSize != null && maxSize.length != 0 )
            {
                int sData1 = maxSize[0].value.nInteger;
                info += "Z max:\t\t:" + sData1 + "\n";
            }
        }

        // File Header - axesInfo - TIMELAPSE Type
        if ( fi.axesInfo.get ("TIMELAPSE") != null ) {
            Map timelapseInfoMap = fi.axesInfo.get ("TIMELAPSE");
            
            IDA_VALUE[] start = (IDA_VALUE[])timelapseInfoMap.get("start");
            if( start != null && start.length != 0 )
            {
                double sData1 = start[0].value.dDouble;
                info += "T start[sec]:\t\t:" + sData1 + "\n";
            }
            
            IDA_VALUE[] end = (IDA_VALUE[])timelapseInfoMap.get("end");
            if( end != null && end.length != 0 )
            {
                double sData1 = end[0].value.dDouble;
                info += "T end[sec]:\t\t:" + sData1 + "\n";
            }
            
            IDA_VALUE[] step = (IDA_VALUE[])timelapseInfoMap.get("step");
            if( step != null && step.length != 0 )
            {
                double sData1 = step[0].value.dDouble;
                info += "T step[sec]:\t\t:" + sData1 + "\n";
            }
            
            IDA_VALUE[] maxSize = (IDA_VALUE[])timelapseInfoMap.get("maxSize");
            if( maxSize != null && maxSize.length != 0 )
            {
                int sData1 = maxSize[0].value.nInteger;
                info += "T max:\t\t:" + sData1 + "\n";
            }
        }

        
        return info;
    }

    /* Per-channel information */
    @SuppressWarnings("unchecked")
    private String getChannelInfo (IDAFileInfo fi, String sData) {
        // Walks fi.imageChannelInfo and, for each channel, appends its format entries and then its
        // laser, light path, PMT and pinhole entries, found under the same channel key.
        String info = sData;
        
        // File Header - Channel Info
        Map imageChannelInfoMap = fi.imageChannelInfo;
        // Channels are numbered from 1 in the map's iteration order, not by their keys, so the
        // order of that map decides which channel is called Ch1.
        int chCount = 1;
        for (Iterator it= imageChannelInfoMap.entrySet().iterator(); it.hasNext();)
        {
            // The name line repeats the running number, e.g. "Ch1 name:\t\t:Ch1", rather than the
            // stored channel key.
            info += "Ch" + chCount + " name" + ":\t\t:Ch" + chCount + "\n";
            Map.Entry e = (Map.Entry)it.next();
            Map channelInfo = (Map)e.getValue();
            
            IDA_VALUE[] depth = (IDA_VALUE[]) channelInfo.get("depth");
            if( depth != null && depth.length != 0 )
            {
                int iData = depth[0].value.nInteger;
                info += "Ch" + chCount + " depth[byte]" + ":\t\t:" + iData + "\n";
            }
            
            IDA_VALUE[] bitCount = (IDA_VALUE[])channelInfo.get("bitCount");
            if( bitCount != null && bitCount.length != 0 )
            {
                int iData = bitCount[0].value.nInteger;
                info += "Ch" + chCount + " bitCount[bit]" + ":\t\t:" + iData + "\n";
            }
            
            IDA_VALUE[] format = (IDA_VALUE[])channelInfo.get("format");
            if( format != null && format.length != 0 )
            {
                String sData1 = format[0].value.szString;
                info += "Ch" + chCount + " format" + ":\t\t:" + sData1 + "\n";
            }
            
            IDA_VALUE[] colorSpace = (IDA_VALUE[])channelInfo.get("colorSpace");
            if( colorSpace != null && colorSpace.length != 0 )
            {
                String sData1 = colorSpace[0].value.szString;
                // A colour space equal to "GlayScale", ignoring case, is shown as "GrayScale";
                // every other value passes through unchanged.
                if ( sData1.equalsIgnoreCase ("GlayScale") ) {
                    sData1 = "GrayScale";
                }
                info += "Ch" + chCount + " colorSpace" + ":\t\t:" + sData1 + "\n";
            }
            
            // The channel's key links it to its entries in the laser, light path, PMT and pinhole
            // maps; a channel missing from one of these maps skips that section only.
            String ichName = (String)e.getKey();
            // Laser 
            Map laserMap = (Map)fi.imageLaserInfo.get(ichName);
            if( laserMap != null )
            {
                IDA_VALUE[] wavelength = (IDA_VALUE[])laserMap.get("wavelength");
                if( wavelength != null && wavelength.length != 0 )
                {
                    int iData = wavelength[0].value.nInteger;
                    if (!Integer.toString(iData).equals(""))
                        info += "Ch" + chCount + " laser wavelength[nm]" + ":\t\t:" + iData + "\n";
                }
                
                IDA_VALUE[] transmissivity = (IDA_VALUE[])laserMap.get("transmissivity");
                if( transmissivity != null && transmissivity.length != 0 )
                {
                    // The stored transmissivity is the value shown under the laser power label.
                    double sData1 = transmissivity[0].value.dDouble;
                    if (!Double.toString(sData1).equals(""))
                        info += "Ch" + chCount + " laser power[%]" + ":\t\t:" + sData1 + "\n";
                }
            }

            // BioDetectorLightPath
            Map BDLightPathMap = (Map)fi.bioDetectorLightPath.get(ichName);
            if( BDLightPathMap != null )
            {
                // The emission start and end are read as integers from the detector light path
                // entry for this channel.
                IDA_VALUE[] startwavelength = (IDA_VALUE[])BDLightPathMap.get("startWavelength");
                if( startwavelength != null && startwavelength.length != 0 )
                {
                    int iData = startwavelength[0].value.nInteger;
                    if (!Integer.toString(iData).equals(""))
                        info += "Ch" + chCount + " emission start" + ":\t\t:" + iData + "\n";
                }
                
                IDA_VALUE[] endwavelength = (IDA_VALUE[])BDLightPathMap.get("endWavelength");
                if( endwavelength != null && endwavelength.length != 0 )
                {
                    int iData = endwavelength[0].value.nInteger;
                    if (!Integer.toString(iData).equals(""))
                        info += "Ch" + chCount + " emission end" + ":\t\t:" + iData + "\n";
                }
                
                // The barrier filter name is stored under "barrierFilterName", and an empty name
                // leaves the line out.
                IDA_VALUE[] barrierFilter = (IDA_VALUE[])BDLightPathMap.get("barrierFilterName");
                if( barrierFilter != null && barrierFilter.length != 0 )
                {
                    String sData1 = barrierFilter[0].value.szString;
                    if (!sData1.equals(""))
                        info += "Ch" + chCount + " barrierFilterName" + ":\t\t:" + sData1 + "\n";
                }
            }
            
            // PMT
            Map PMTMap = (Map)fi.PMTInfo.get(ichName);
            if( PMTMap != null )
            {
                // The PMT hv, gain and offset values are doubles, so whole values print with a
                // trailing ".0".
                IDA_VALUE[] hv = (IDA_VALUE[])PMTMap.get("hv");
                if( hv != null && hv.length != 0 )
                {
                    double sData1 = hv[0].value.dDouble;
                    if (!Double.toString(sData1).equals(""))
                        info += "Ch" + chCount + " hv" + ":\t\t:" + sData1 + "\n";
                }
                
                IDA_VALUE[] gain = (IDA_VALUE[])PMTMap.get("gain");
                if( gain != null && gain.length != 0 )
                {
                    double sData1 = gain[0].value.dDouble;
                    if (!Double.toString(sData1).equals(""))
                        info += "Ch" + chCount + " gain" + ":\t\t:" + sData1 + "\n";
                }

                IDA_VALUE[] offset = (IDA_VALUE[])PMTMap.get("offset");
                if( offset != null && offset.length != 0 )
                {
                    double sData1 = offset[0].value.dDouble;
                    if (!Double.toString(sData1).equals(""))
                        info += "Ch" + chCount + " offset" + ":\t\t:" + sData1 + "\n";
                }
            }
            
            // BioPinholeInfo 
            Map BioPinholeInfo = (Map)fi.bioPinholeInfo.get(ichName);
            if( BioPinholeInfo != null )
            {
                IDA_VALUE[] value = (IDA_VALUE[])BioPinholeInfo.get("value");
                if( value != null && value.length != 0 )
                {
                    // The pinhole value is read as an integer and labelled in micrometres.
                    int sData1 = value[0].value.nInteger;
                    if (!Integer.toString(sData1).equals(""))
                        info += "Ch" + chCount + " Pinhole Info[um]" + ":\t\t:" + sData1 + "\n";
                }
            }

            // The counter advances once per channel, after all its sections, so every line for one
            // channel carries the same number.
            chCount++;
        }

        return info;
    }

    void showInfo (String info, int width, int height) {
        // TextWindow shows itself when it is built, so the new object needs no reference; its
        // title is "Info for " followed by the image title.
        new TextWindow (
            "Info for " + imp.getTitle(),
            info, 
            width, 
            height);
    }
    
}
