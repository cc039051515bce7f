/*
 * Extends ImageJ's FileInfo with metadata for one image read by this plugin. It holds axis and
 * value-type name constants, extra fileType codes, the image's group and level, its level and area
 * sizes, and string-keyed maps of IDA_VALUE arrays for axes, channels, lasers, detectors and
 * system settings. All fields are public and are set directly. CustomVirtualStack reads fileType
 * and areaImageSize from it.
 */
import ij.io.FileInfo;

import java.util.Map;

public class IDAFileInfo extends FileInfo{

    //############################ API Constants #################################

    //! Time Lapse Axis
    public static final String T_AXIS = "TIMELAPSE";

    //! Z-stack Axis
    public static final String Z_AXIS = "ZSTACK";

    //! Lambda Axis
    public static final String L_AXIS = "LAMBDA" ;

    //! Value types
    public static final String IDA_TYPE_INTEGER = "IDA_VT_INTEGER";
    public static final String IDA_TYPE_DOUBLE = "IDA_VT_DOUBLE";
    public static final String IDA_TYPE_STRING = "IDA_VT_STRING";
    public static final String IDA_TYPE_POINT = "IDA_VT_POINT";

    public static final int JPEG2000 = 7;
    /**
     * Extra fileType codes beyond those that FileInfo defines. VSGetBufferedImage copies these as
     * packed int pixels.
     */
    public static final int RED = 20;
    public static final int GREEN = 21;
    public static final int BLUE = 22;

    //############################ API Constants (Ends) #################################

    //! Custom Constants
    public static final int BIT_8 = 1;
    public static final int BIT_16 = 2;
    public static final int BIT_32 = 3;
    public static final int FORMAT_RAW = 1;

    public int format;
    public String colorSpace;
    public int bitValue;
    public FileInfo fileInfo;

    public int group;
    public int level;
    public CMN_RECT levelImageSize; //original size
    /**
     * VSGetBufferedImage takes its default width and height from this rectangle, truncated to int.
     */
    public CMN_RECT areaImageSize;

    //! Holds size of Cropped Level Image
    public int[] croppedlevelImageSize;

    //! Version info of the oir file
    public CMN_VERSION_INFO fileVersion;

    public IDA_VALUE[] axes;

    /**
     * Both the outer and inner keys are strings, each leading to an array of values, so one lookup
     * takes two keys.
     */
    public Map<String, Map<String, IDA_VALUE[]> > axesInfo;

    public IDA_VALUE[] channelList;

    public Map<String, Map<String, IDA_VALUE[]> > channelInfo;

    public IDA_VALUE[][] imageChannelList;

    public Map<String, Map<String, IDA_VALUE[]> > imageChannelInfo;

    public Map<String, Map<String, IDA_VALUE[]> > imageLaserInfo;

    public Map<String, Map<String, IDA_VALUE[]> > bioDetectorLightPath;

    public Map<String, Map<String, IDA_VALUE[]> > bioPinholeInfo;

    public Map<String, Map<String, IDA_VALUE[]> > PMTInfo;



    public Map<String, IDA_VALUE[] > integrationInfo;
    public Map<String, IDA_VALUE[] > scannerType;

    public IDA_VALUE[] userComment;

    public IDA_VALUE[] creationDate;

    public Map <String, IDA_VALUE[]> systemInfo;

    public Map <String, IDA_VALUE[]> objectLensInfo;

    /**
     * Each axis flag starts false with its size at 1, so an image without that axis still counts
     * one position along it.
     */
    public boolean lPresent=false; //(lambdaImages)
    public boolean zPresent=false;
    public boolean tPresent=false;
    public int lMaxSize = 1;
    public int zMaxSize = 1;
    public int tMaxSize = 1;

}
