/*
 * Reads an image file through the native IDA_JNILayer and builds ImageJ stacks from it.
 * getIDAFileInfo walks groups, levels and areas into a table of IDAFileInfo records.
 * populateImageInformation then fills one level's records with axes, channels, LUTs, sizes and a
 * crop rectangle. The stack builders fetch and decode each channel plane, then either stitch every
 * area of a level or load one area, cropping when needed. Fields such as hAccessor, groupList,
 * bytesPerPixel and nPixels carry state between these steps, so calls run in the order open,
 * getIDAFileInfo, populateImageInformation, a stack builder, then releaseGroups and close.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Prefs;
import ij.io.FileInfo;
import ij.measure.Calibration;
import ij.process.LUT;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.sellerex.viewer.exception.IDAException;
import jp.co.sellerex.viewer.util.PluginUtil;

/**
 * One instance serves one file. It owns that file's accessor, file and group handles from open
 * until close, and passes itself to each CustomVirtualStack it builds.
 */
public class IDADecoder {
	private String directory;
	private String fileName;
	/**
	 * Created once in the constructor. Its calls report through an IDA_Result rather than
	 * exceptions, and the methods here turn a failed result into an IDAException or a null return.
	 */
	public IDA_JNILayer idalJniLayer;
	/**
	 * Set by open and passed to every per-file native call after it; getIDAFileInfo refuses to run
	 * while it is still null.
	 */
	public IDA_HACCESSOR hAccessor;
	/**
	 * File handle opened in getIDAFileInfo and used for group lookup, the file version and custom
	 * data; close passes it to Close.
	 */
	private IDA_HFILE hFile;
	/**
	 * Group handles indexed by group id, filled by getIDAFileInfo. getArea and
	 * populateImageInformation index into it. releaseGroups releases each handle and sets the
	 * array back to null, after which getArea can no longer be used.
	 */
	private IDA_HGROUP[] groupList;
	/**
	 * Number of entries of the axis array given to GetImage. It starts at 1, and populateAxisInfo
	 * recomputes it from the z, time and lambda axes of the last record it handled, so one value
	 * is shared by every record of this decoder.
	 */
	public int nAxes = 1;
	private int nGroups;
	/**
	 * Levels per group, indexed by group id and filled in getIDAFileInfo.
	 */
	private int nLevels[];
	/**
	 * Area counts as [group][level], filled one group at a time in getIDAFileInfo.
	 */
	public int nAreas[][];
	/**
	 * Byte depth of the channel last passed to setFileType. getPixels hands it to the raw readers
	 * and getImageBody uses it to size an empty body, so setFileType must run for a channel before
	 * that channel's body is read.
	 */
	public int bytesPerPixel;
	/**
	 * Pixels in one area, the width times the height of areaImageSize as an int. It is set per
	 * area in populateImageInformation, so the last area handled wins. Example: a 1024 x 1024 area
	 * gives 1048576.
	 */
	public int nPixels;
	/**
	 * Number of entries in imageChannelInfo. Each stack builder sets it, and setCalibration reads
	 * it later for the channel dimension.
	 */
	private int nChannels = 1;
	private PluginUtil util = null;
	/**
	 * Map for the group and level last passed to InitTiffDimMap; the same object is stored in
	 * GLtiffDimMap.
	 */
	public LinkedHashMap<String, AxisChannelStuct> tiffDimMap;
	/**
	 * Keyed by one-based group and level as "group_level", so group 0 level 2 gives "1_3". Each
	 * inner map links a generated slice name to the axis indices and channel id of that plane.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, AxisChannelStuct>> GLtiffDimMap;
	/**
	 * Counts recorded by userSelectionAndImageInfo and returned by the two getters at the end;
	 * nothing else here reads them.
	 */
	private int numOfImagesOpened;
	private int numOfImagesSelected;
	/**
	 * Windows shown that read from this decoder, counted by the virtual-stack images as they open
	 * and close; the last one to close releases the file.
	 */
	int numOfImagesShown;
	/**
	 * Upper bound on the pixels in one frame, checked by checkImageSize and quoted in the message
	 * of the exception thrown by populateImageInformation.
	 */
	public static final long PIXEL_COUNT_LIMIT = 1000000000;
	/**
	 * Holds the body last returned by getImageBody; each call replaces it with a new direct
	 * buffer.
	 */
	ByteBuffer byteBuffer = null;
	Object pixels = null;
	/**
	 * Rebuilt for each area by getMetaData with one slot per enabled channel. Slots for channels
	 * without a LUT stay null at the end of the array.
	 */
	LUT[] luts = null;

	/**
	 * constructor to prepare the idal to read the image information.
	 * 
	 * @param directory
	 * @param fileName
	 * @throws IDAException
	 */
	public IDADecoder(String directory, String fileName) throws IDAException {
		
		// Paths sent to the native layer are directory + fileName with nothing between them, so
		// directory has to end with its separator.
		this.directory = directory;
		this. fileName = fileName;
		// The outer map is created once here; InitTiffDimMap adds the inner maps per group and
		// level.
		GLtiffDimMap = new LinkedHashMap<String, LinkedHashMap<String, AxisChannelStuct>>();
		util = new PluginUtil();
		try {
			// Creating the JNI layer can fail with IOException. That failure is reported as an
			// IDAException, so callers deal with a single exception type.
			idalJniLayer = new IDA_JNILayer();
		} catch (IOException e) {			
			throw new IDAException("Failed to load IDA libraries");
		}
	}

	/**
	 * Inittialize the tiff dimension map.
	 * 
	 * @param key
	 */
	public void InitTiffDimMap(String key)
	{
		// Must run for the key "group+1_level+1" before either virtual-stack builder, since both
		// look the map up by that key and put into it. Calling it again for the same key replaces
		// the earlier map.
		tiffDimMap = new LinkedHashMap<String, AxisChannelStuct>();
		GLtiffDimMap.put(key,tiffDimMap);
	}
	
	/**
	 * open the connection to idal.
	 * 
	 * @return IDA_HACCESSOR
	 */
	public IDA_HACCESSOR open()
	{
		// The native library is initialised only when the shared count of open files in
		// _Viewer.currentFileCount is zero. close lowers that count and terminates the library
		// when it reaches zero again.
		if(_Viewer.currentFileCount == 0)
		{
			IDA_Result result = idalJniLayer.Initialize();
			if(!result.equals(IDA_Result.IDA_RESULT_SUCCESS))				
				return null;
		}
		// The count is raised before the accessor is fetched, so it has already gone up when
		// either later step returns null.
		_Viewer.currentFileCount = _Viewer.currentFileCount+1;
		hAccessor = new IDA_HACCESSOR();
		
		// The accessor is requested by full path. A null return from open means that initialising,
		// getting the accessor or connecting failed; no exception is thrown.
		IDA_Result result = idalJniLayer.GetAccessor(directory + fileName,hAccessor);
		if(!result.equals(IDA_Result.IDA_RESULT_SUCCESS))				
			return null;
		
		result = idalJniLayer.Connect(hAccessor);
		if(!result.equals(IDA_Result.IDA_RESULT_SUCCESS))				
			return null;
		return hAccessor;
	}
	
	/**
	 * fetch  all metadata in the image and prepare the dataStructure needed
	 * for reading the image properties.
	 * 
	 * @return
	 * @throws IDAException
	 */
	public IDAFileInfo[][][] getIDAFileInfo() throws IDAException {
		IJ.showStatus("Retrieving Image Information...");
		IDAFileInfo[][][] fileInfo = null;

		// open must have run first, since its handle is needed by every call below.
		if (hAccessor == null)
			throw new IDAException("Failed to connect IDA accessor");

		// open file
		hFile = new IDA_HFILE();		
		IDA_Result result = idalJniLayer.Open(hAccessor, directory + fileName,
				0, hFile);
		if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
			throw new IDAException("Failed to open file:" + directory
					+ fileName + " with Error Code:" + result.toString());
		// retrieve total groups in the image
		JINT_PTR groupSize = new JINT_PTR();
		result = idalJniLayer.GetNumOfGroups(hAccessor, hFile, groupSize);
		if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
			throw new IDAException("Failed to get number of groups with Error Code:"
							+ result.toString());
		// With zero groups the loop below never runs, so the method returns null and nLevels and
		// groupList stay unset.
		nGroups = groupSize.size;
		groupList = null;
		for (int groupId = 0; groupId < this.nGroups; groupId++) {
			// Both arrays are made lazily on the first pass, sized by the group count just read.
			if (nLevels == null)
				nLevels = new int[this.nGroups];
			if (groupList == null){
				groupList = new IDA_HGROUP[this.nGroups];				
			}
			// retrieve each group handler
			IDA_HGROUP hGroup = new IDA_HGROUP();
			result = idalJniLayer.GetGroup(hAccessor, hFile, groupId, hGroup);
			if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
				throw new IDAException("Failed to get group with id:"
								+ groupId + " with Error Code:"
								+ result.toString());
			// Group handles are kept for later getArea and release calls; no area handles are
			// opened in this method.
			groupList[groupId] = hGroup;
			
			
			// retrieve number of levels for the group id
			JINT_PTR levelSize = new JINT_PTR();
			result = idalJniLayer.GetNumOfLevels(hAccessor, hGroup, levelSize);
			if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
				throw new IDAException("Failed to get number of levels with group id:"
						+ groupId + " with Error Code:" + result.toString());
			nLevels[groupId] = levelSize.size;	
			
			
			if (fileInfo == null)
				fileInfo = new IDAFileInfo[this.nGroups][][];
			// This local shadows the field. It collects one group's per-level area counts and is
			// stored into this.nAreas after the level loop.
			int[] nAreas = null;
			IDAFileInfo[][] level2DTable = null;

			for (int levelCount = 0; levelCount < nLevels[groupId]; levelCount++) {				
				IJ.showStatus("Retrieving Image Information...");
				if (this.nAreas == null)
					this.nAreas = new int[this.nGroups][];
				// The level rectangle is fetched once per level, and the same CMN_RECT object is
				// shared by every area record of that level.
				CMN_RECT levelImageSize = new CMN_RECT();
				
				// retrieve  the size of the image for each level 
				result = idalJniLayer.GetLevelImageSize(hAccessor, hGroup,levelCount, levelImageSize);
				if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
					throw new IDAException("Failed to get level image size with lavel id:"
									+ levelCount + " with Error Code:"
									+ result.toString());

				JINT_PTR areaSize = new JINT_PTR();
				// retrieve total number of areas present in level
				result = idalJniLayer.GetNumOfArea(hAccessor, hGroup, levelCount, areaSize);
				if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
					throw new IDAException("Failed to get number of areas with lavel id:"
									+ levelCount + " with Error Code:"
									+ result.toString());
				if (nAreas == null)
					nAreas = new int[nLevels[groupId]];
				nAreas[levelCount] = areaSize.size;
				if (level2DTable == null)
					level2DTable = new IDAFileInfo[nLevels[groupId]][];
				
				// Makes one record per area, each with the level's width and height; area-specific
				// sizes come later from populateImageInformation. Example: a level with 6 areas
				// gives six records that differ only in their place in this array.
				IDAFileInfo[] level1DTable = new IDAFileInfo[nAreas[levelCount]];				
				
				for (int areaCount = 0; areaCount < nAreas[levelCount]; areaCount++) {
					IDAFileInfo fileInfoVariables = new IDAFileInfo();
					fileInfoVariables.group = groupId;
					fileInfoVariables.level = levelCount;
					fileInfoVariables.levelImageSize = levelImageSize;
					fileInfoVariables.width = (int) levelImageSize.width;
					fileInfoVariables.height = (int) levelImageSize.height;
					level1DTable[areaCount] = fileInfoVariables;
				}
				level2DTable[levelCount] = level1DTable;
				// Progress is given by group index, so the bar moves only between groups.
				IJ.showProgress(groupId, nGroups);
			}
			// update the number of areas per level
			this.nAreas[groupId] = nAreas;
			// The result has the shape fileInfo[group][level][area]; a group without levels leaves
			// its row null.
			fileInfo[groupId] = level2DTable;
		}
		return fileInfo;
	}

	/**
	 * populate the metadata in the app compatible data structure.
	 * 
	 * @param fileInfo
	 * @return
	 * @throws IDAException
	 */
	public boolean populateImageInformation(IDAFileInfo[] fileInfo)throws IDAException {
		IJ.showStatus("Retrieving Image Information...");		 
		boolean imageSizeOk = false;
		// Takes one level's records, fileInfo[group][level]. The array index is used as the area
		// id in GetArea, so records must be in area order. Each area handle is released at the end
		// of its pass.
		for (int iRunner = 0; iRunner < fileInfo.length; iRunner++) {
			int groupId = fileInfo[iRunner].group;
			int levelId = fileInfo[iRunner].level;
			IDA_HAREA  hArea = new IDA_HAREA();

			IDA_Result result = idalJniLayer.GetArea(hAccessor,groupList[groupId], levelId, iRunner,hArea);
			if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
				throw new IDAException("Failed to get area with area id: 0"
								+ " with Error Code:" + result.toString());

			// AXES
			IDA_VALUE[] axesKeys = getProperty(hArea, "Axes", "axisName", null);
			if (axesKeys == null)
				throw new IDAException("Failed to get property Axes with subProperty axisName");
			fileInfo[iRunner].axes = axesKeys;

			// AXIS INFO
			Map<String, Map<String, IDA_VALUE[]>> axisInfoMap = getProperty(hArea, axesKeys, "AxisInfo", "axisName");
			if (axisInfoMap == null)
				throw new IDAException("Failed to get property AxisInfo with subProperty axisName");
			fileInfo[iRunner].axesInfo = axisInfoMap;
			
			// IMAGE CHANNEL LIST
			IDA_VALUE[] imageChannelList = getProperty(hArea, "EnabledChannelIdList", "id", null);
			if (imageChannelList == null)
				throw new IDAException("Failed to get property EnabledChannelIdList with subProperty id");
			fileInfo[iRunner].channelList = imageChannelList;

			// Each enabled channel is looked up in ImageChannelIdList, and the ids found form one
			// row. When a lookup returns null, the row at the current count gets the whole enabled
			// list, the map is cut after that row and the loop stops. If that happens on the first
			// channel, the map has a single row.
			int count = 0;
			IDA_VALUE[][] imageChannelMap = null;
			for (IDA_VALUE imageChannel:imageChannelList) {				
				IDA_VALUE[] imageChannelIdMap = getProperty(hArea,"ImageChannelIdList", "id", configParamObject(imageChannel, "channelId"));
				if (imageChannelIdMap != null) {
					if(imageChannelMap == null)
						imageChannelMap = new IDA_VALUE[imageChannelList.length][];
					imageChannelMap[count++] = imageChannelIdMap;
				} else {
					if(imageChannelMap == null)
						imageChannelMap = new IDA_VALUE[1][];
					imageChannelMap[count] = imageChannelList;
					imageChannelMap = Arrays.copyOf(imageChannelMap, count + 1);
					break;
				}
			}
			fileInfo[iRunner].imageChannelList = imageChannelMap;
			
			IJ.showStatus("Retrieving Image Information...");
			// For each row of channel ids, ChannelInfo is merged into imageChannelInfo, keyed by
			// channel id. Insertion order fixes the channel order the stack builders use. The
			// first map returned becomes the record's map, and later rows are added to it.
			for(int i = 0; i < fileInfo[iRunner].imageChannelList.length; i++){
				// Channel Info
				Map<String, Map<String,IDA_VALUE[]>> channelInfoMap = getProperty(hArea, fileInfo[iRunner].imageChannelList[i], "ChannelInfo", "channelId");
				if(fileInfo[iRunner].imageChannelInfo == null)
					fileInfo[iRunner].imageChannelInfo = channelInfoMap;
				else fileInfo[iRunner].imageChannelInfo.putAll(channelInfoMap);
				
				// getting properties for active channels
				getChannelProperties(fileInfo[iRunner],hArea);
				
				// Scanner Type
				Map<String, IDA_VALUE[]> scannerType = getProperty(hArea, "ScannerType", null);
				// Set on each pass of the row loop, so the value from the last row stays.
				fileInfo[iRunner].scannerType = scannerType;
							
				// Integration Param
				Map<String, IDA_VALUE[]> integrationInfo = getProperty(hArea, "IntegrationParam", null);
				fileInfo[iRunner].integrationInfo = integrationInfo;
				IJ.showStatus("Retrieving Image Information...");
			}			
			
			// Image Size
			IDA_VALUE[] imageSize = getProperty(hArea, "ImageSize",  "size",null);
			if (imageSize == null)
				throw new IDAException("Failed to get property ImageSize with subProperty size");
			// checkImageSize also sets areaImageSize, which the pixel count and the crop code
			// below need. It only reports a size problem; the exception is raised here, and only
			// for a stitched load of more than one area.
			imageSizeOk = checkImageSize(fileInfo[iRunner], imageSize,fileInfo.length);
			// For a single-area file, or with stitching turned off, the read carries on and false
			// is returned after the loop. The returned value reflects only the last area handled.
			if (!imageSizeOk) {
				boolean isStitching = Boolean.valueOf(Prefs.get(	"stitching.option",true));
				if (isStitching && fileInfo.length > 1)
					throw new IDAException("Cannot Open Image with size more than 2GB or pixel count more than "+PIXEL_COUNT_LIMIT+".");
			}
			
			// User comments
			IDA_VALUE[] userComments = getProperty(hArea, "UserComment",
					"comment", null);
			if (userComments == null)
				throw new IDAException("Failed to get property UserComment with subProperty comment");
			fileInfo[iRunner].userComment = userComments;
			
			// Creation Date time
			IDA_VALUE[] creationDate = getProperty(hArea, "CreationDateTime", "dateTime",null);
			if (creationDate == null)
				throw new IDAException("Failed to get property CreationDateTime with subProperty dateTime");
			fileInfo[iRunner].creationDate = creationDate;
			
			// System Info
			Map<String, IDA_VALUE[]> systemInfo = getProperty(hArea,
					"SystemInfo", null);
			if (systemInfo == null)
				throw new IDAException("Failed to get property SystemInfo");
			fileInfo[iRunner].systemInfo = systemInfo;

			// Objective Lens Info
			Map<String, IDA_VALUE[]> objectLensInfo = getProperty(hArea,
					"ObjectiveLensInfo", null);
			fileInfo[iRunner].objectLensInfo = objectLensInfo;
			
			// File Version
			CMN_VERSION baseVersion = new CMN_VERSION();
			CMN_VERSION productVersion = new CMN_VERSION();
			CMN_VERSION_INFO fileVersion = new CMN_VERSION_INFO();
			fileVersion.base = baseVersion;
			fileVersion.product = productVersion;
			// The version is read from the file handle, not the area, so every area gets the same
			// values.
			result = idalJniLayer.GetFileVersion(hAccessor, hFile, fileVersion);
			if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
				throw new IDAException("Failed to get File Version");
			
			// Pixel Length
			IDA_VALUE[] pixelLengthX = getProperty(hArea, "PixelLength","xLength", null);
			if (pixelLengthX == null)
				throw new IDAException("Failed to get property PixelLength with subProperty xLength");
			// Only the first value of each length is used; it becomes the pixel size in
			// setCalibration.
			double pw = getDouble(pixelLengthX[0]);
			fileInfo[iRunner].pixelWidth = pw;
			
			IDA_VALUE[] pixelLengthY = getProperty(hArea, "PixelLength","yLength", null);
			if (pixelLengthY == null)
				throw new IDAException("Failed to get property PixelLength with subProperty yLength");
			double ph = getDouble(pixelLengthY[0]);
			fileInfo[iRunner].pixelHeight = ph;
			fileInfo[iRunner].userComment = userComments;
			
			fileInfo[iRunner].fileVersion = fileVersion;
			fileInfo[iRunner].directory = directory;
			fileInfo[iRunner].fileName = fileName;

			// Computed from the area size just stored by checkImageSize; the raw decoders use it
			// as the pixel count.
			nPixels = (int) (fileInfo[iRunner].areaImageSize.width * fileInfo[iRunner].areaImageSize.height);
			
			// Cropped Level Image Size			
			IDA_PARAM customIDAParam = new IDA_PARAM();
			customIDAParam.nSize = 2;
			customIDAParam.Elements = new IDA_PARAM_ELEMENT[2];
			IDA_PARAM_ELEMENT idaParamElement = new IDA_PARAM_ELEMENT();
			idaParamElement.pszKey = "groupId";
			idaParamElement.value = String.valueOf(groupId);
			IDA_PARAM_ELEMENT idaParamElement2 = new IDA_PARAM_ELEMENT();
			idaParamElement2.pszKey = "levelId";
			idaParamElement2.value = String.valueOf(levelId);
			customIDAParam.Elements[0] = idaParamElement;
			customIDAParam.Elements[1] = idaParamElement2;
			JLONG_PTR croppedLevelImageSizeBufferSize = new JLONG_PTR();
			ByteBuffer croppedLevelImageSize = null;

			// The first call passes no buffer and size 0 to learn the needed size. The second call
			// then fills a direct buffer of that size. The bytes are turned into ints that are
			// read as x, y, width and height.
			result = idalJniLayer.GetCustomData(hAccessor, hFile, "CroppedLevelImageSize", customIDAParam, null, 0, croppedLevelImageSizeBufferSize);
			if (result.equals(IDA_Result.IDA_RESULT_SUCCESS)) {
				croppedLevelImageSize = ByteBuffer.allocateDirect((int) croppedLevelImageSizeBufferSize.size);
				int[] croppedLevelImageSize32Bit;
				result = idalJniLayer.GetCustomData(hAccessor, hFile, "CroppedLevelImageSize", customIDAParam, croppedLevelImageSize,croppedLevelImageSizeBufferSize.size, croppedLevelImageSizeBufferSize);
				if (result.equals(IDA_Result.IDA_RESULT_SUCCESS)) {
					croppedLevelImageSize32Bit = util.convertTo32Bit(croppedLevelImageSize);
					fileInfo[iRunner].croppedlevelImageSize = croppedLevelImageSize32Bit;
				} else
					throw new IDAException("Failed to get buffer of cropped level image size");
			} else if (result.equals(IDA_Result.IDA_RESULT_UNSUPPORTED_OPERATION)) {
				fileInfo[iRunner].croppedlevelImageSize = new int[4];
				fileInfo[iRunner].croppedlevelImageSize[0] = (int) fileInfo[iRunner].levelImageSize.x;
				fileInfo[iRunner].croppedlevelImageSize[1] = (int) fileInfo[iRunner].levelImageSize.y;
				fileInfo[iRunner].croppedlevelImageSize[2] = (int) fileInfo[iRunner].levelImageSize.width;
				fileInfo[iRunner].croppedlevelImageSize[3] = (int) fileInfo[iRunner].levelImageSize.height;
			} else
				throw new IDAException("Failed to get buffer size for cropped level image size");
			
			IJ.showStatus("Retrieving Image Information...");
			
			// LUTs and lambda axis
			getMetaData(hArea, fileInfo[iRunner]);

			// Axes Information
			populateAxisInfo(fileInfo[iRunner]);

			releaseArea(hArea);
		}		
		return imageSizeOk;
	}
	
	/**
	 * to fetch image acquisition metatdata of the active image channels in the image.
	 * 
	 * @param fileInfoVariables
	 * @param hArea
	 * @throws IDAException
	 */
	public void getChannelProperties(IDAFileInfo fileInfoVariables,IDA_HAREA hArea) throws IDAException
	{
		// For each row of channel ids, four per-channel property groups are fetched keyed by
		// channelId and merged into the record. A channel whose property is missing gets a null
		// entry rather than an error, because the list form of getProperty stores null for it.
		for (int i=0; i<fileInfoVariables.imageChannelList.length; i++)
		{
		Map<String,Map<String,IDA_VALUE[]>> laserInfoMap = getProperty(hArea,fileInfoVariables.imageChannelList[i],"LaserInfo","channelId");
		if (fileInfoVariables.imageLaserInfo == null)
			fileInfoVariables.imageLaserInfo = laserInfoMap;
		else fileInfoVariables.imageLaserInfo.putAll(laserInfoMap);
		
		Map<String,Map<String,IDA_VALUE[]>> bioDetectorLightPathMap = getProperty(hArea,fileInfoVariables.imageChannelList[i],"BIO_DetectorLightPath", "channelId");
		if(fileInfoVariables.bioDetectorLightPath == null)
			fileInfoVariables.bioDetectorLightPath = bioDetectorLightPathMap;
		else fileInfoVariables.bioDetectorLightPath.putAll(bioDetectorLightPathMap);

		Map<String,Map<String,IDA_VALUE[]>> pmtInfoMap = getProperty(hArea,fileInfoVariables.imageChannelList[i], "PMTInfo", "channelId");
		if (fileInfoVariables.PMTInfo == null)
			fileInfoVariables.PMTInfo = pmtInfoMap;
		else fileInfoVariables.PMTInfo.putAll(pmtInfoMap);
		
		Map<String,Map<String,IDA_VALUE[]>> bioPinholeInfoMap = getProperty(hArea,fileInfoVariables.imageChannelList[i],"BIO_PinholeInfo", "channelId");
		if(fileInfoVariables.bioPinholeInfo == null)
			fileInfoVariables.bioPinholeInfo = bioPinholeInfoMap;
		else fileInfoVariables.bioPinholeInfo.putAll(bioPinholeInfoMap);
		}
	}
	
	/**
	 * stores the area image size and checks that the image frame size does not exceed 2GB
	 * and the pixel count does not exceed PIXEL_COUNT_LIMIT.
	 * 
	 * @param fileInfoVariables
	 * @param imageSize
	 * @param areaCount
	 * @return
	 */
	private boolean checkImageSize(IDAFileInfo fileInfoVariables,IDA_VALUE[] imageSize, int areaCount) {
		// Uses the first channel's "depth" from imageChannelInfo, the value setFileType treats as
		// bytes per pixel, so frameSize is the frame's byte count. imageChannelInfo must be
		// filled, and its first entry must hold "depth".
		Map<String, IDA_VALUE[]> channelInfoMap = fileInfoVariables.imageChannelInfo.values().iterator().next();
		long bitCount = getInteger(channelInfoMap.get("depth")[0]);
		IDA_POINT pImageSize = imageSize[0].value.point;
		CMN_RECT imageRect = new CMN_RECT();
		imageRect.width = pImageSize.x;
		imageRect.height = pImageSize.y;
		imageRect.y = 0;
		imageRect.x = 0;
		fileInfoVariables.areaImageSize = imageRect;
		boolean fileSizeStatus = true;
		boolean isStitching = Boolean.valueOf(Prefs.get("stitching.option",true));
		// Stitched loads with several areas are judged on the whole level, otherwise on one area.
		// Example: a 40000 x 30000 level at depth 2 has 1.2e9 pixels and 2.4e9 bytes, so the 2GB
		// check fails first. A 30000 x 30000 level at depth 2 gives 9e8 pixels and 1.8e9 bytes and
		// passes both checks.
		if (isStitching && areaCount > 1) {
			// Casting to long before multiplying keeps the product from overflowing int for large
			// levels.
			long imagePixelCount = (long) fileInfoVariables.width* fileInfoVariables.height;
			long frameSize = (long) fileInfoVariables.width* fileInfoVariables.height* bitCount;
			// Each failing check shows a message, clears the status line and returns at once, so
			// at most one message appears.
			if (frameSize > Integer.MAX_VALUE) {
				fileSizeStatus = false;
				String msg = "Sorry, Unable to load Stitched Images having Image frame size more than 2GB";
				IJ.showMessage(msg);
				IJ.showStatus("");
				return fileSizeStatus;
			}
			if (imagePixelCount > PIXEL_COUNT_LIMIT) {
				fileSizeStatus = false;
				String msg = "Sorry, Unable to load Stitched Images having pixel size more than 1,000,000,000";
				IJ.showMessage(msg);
				IJ.showStatus("");
				return fileSizeStatus;
			}
		} else {
			long imagePixelCount = pImageSize.x * pImageSize.y;
			long frameSize = pImageSize.x * pImageSize.y * bitCount;
			if (frameSize > Integer.MAX_VALUE) {
				fileSizeStatus = false;
				String msg = "Sorry, Unable to load Areas having Image frame size more than 2GB";
				IJ.showMessage(msg);
				IJ.showStatus("");
				return fileSizeStatus;
			}
			if (imagePixelCount > PIXEL_COUNT_LIMIT) {
				fileSizeStatus = false;
				String msg = "Sorry, Unable to load Areas having pixel size more than 1,000,000,000";
				IJ.showMessage(msg);
				IJ.showStatus("");
				return fileSizeStatus;
			}
		}		
		return fileSizeStatus;
	}

	/**
	 * retrieves the lambda axis size and the channel LUTs of the fetched area.
	 * 
	 * @param hArea
	 * @param fileInfoVariables
	 * @throws IDAException
	 */
	private void getMetaData(IDA_HAREA hArea,IDAFileInfo fileInfoVariables) throws IDAException {
		// A LAMBDA entry marks the lambda axis present. A maxSize of 0 is turned into size 1 and
		// the axis is treated as absent. When maxSize is missing, lPresent stays true and lMaxSize
		// keeps its earlier value.
		if(fileInfoVariables.axesInfo.get("LAMBDA") != null)
		{
			fileInfoVariables.lPresent = true;
			Map<String, IDA_VALUE[]> map = fileInfoVariables.axesInfo.get("LAMBDA");
			if(map.get("maxSize")!=null){
				fileInfoVariables.lMaxSize = getInteger(map.get("maxSize")[0]);
				if(fileInfoVariables.lMaxSize == 0)
				{
					fileInfoVariables.lMaxSize = 1;
					fileInfoVariables.lPresent = false;
				}
			}			 
		}
		
		 // retrieve lut and channel info
		 int count = 0;
		 int channelLutIndex = 0;
		 IDA_VALUE[] activeChannelIdList = fileInfoVariables.channelList;
		 // count moves on only when a LUT is made, so a channel without a LUT shifts the LUTs of
		 // later channels down by one slot.
		 luts = new LUT[activeChannelIdList.length];
		 for(IDA_VALUE channelId:activeChannelIdList){
			 IJ.showStatus("Retrieving Image Information...");
			 JINT_PTR lutSize = new JINT_PTR();
			 String szChannelID = getString(channelId);
			 // Size query with null buffers. IDA_RESULT_NO_LUT on either call skips the channel
			 // without error; any other failure throws.
			 IDA_Result result = idalJniLayer.GetLUT(hAccessor, hArea, szChannelID, null, null, null, 0, lutSize);
			 if(!result.equals(IDA_Result.IDA_RESULT_NO_LUT))
			 {
				 if(!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
						throw new IDAException("Failed to get LUT with Error Code:"+ result.toString());
				 
				 // Each colour component gets its own direct buffer of the reported size.
				 ByteBuffer lutRed = ByteBuffer.allocateDirect(lutSize.size);
				 ByteBuffer lutGreen = ByteBuffer.allocateDirect(lutSize.size);
				 ByteBuffer lutBlue = ByteBuffer.allocateDirect(lutSize.size);
				 result = idalJniLayer.GetLUT(hAccessor, hArea, szChannelID,lutRed,lutGreen,lutBlue, lutSize.size, lutSize);
				 if(!result.equals(IDA_Result.IDA_RESULT_NO_LUT))
				 {
					 if(!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
							throw new IDAException("Failed to get LUT with Error Code:"+ result.toString());
				
					 // The raw components go through PluginUtil to ints and then to bytes before
					 // they form the ImageJ LUT.
					 int [] lutR = util.convertTo32Bit(lutRed);
					 int [] lutG = util.convertTo32Bit(lutGreen);
					 int [] lutB = util.convertTo32Bit(lutBlue);						 
					 byte [] redA = util.convertTo8Bit(lutR);
					 byte [] greenA = util.convertTo8Bit(lutG);
					 byte [] blueA = util.convertTo8Bit(lutB);						
					 LUT lut = new LUT(redA, greenA, blueA);
					 luts[count++] = lut;
					 byte[] colorTable = lut.getBytes();
					 // channelLuts is sized channels times lMaxSize, and each LUT is written
					 // lMaxSize times in a row, so the order is channel-major. Example: 2 channels
					 // with lMaxSize 3 fill slots 0 to 2 with the first LUT and slots 3 to 5 with
					 // the second.
					 if(fileInfoVariables.channelLuts == null)
						fileInfoVariables.channelLuts = new byte[activeChannelIdList.length*fileInfoVariables.lMaxSize][];
					 for(int i=0;i<fileInfoVariables.lMaxSize;i++){
						 fileInfoVariables.channelLuts[channelLutIndex] = colorTable;
						 channelLutIndex++;
					 }
				 }
			 }
		 }			
	}

	/**
	 * function to close the idal link with the image.
	 * 
	 * @throws IDAException
	 */
	public void close() throws IDAException {		
		// Does nothing once the shared count is zero. Otherwise the file is closed, then the
		// accessor is disconnected and released, then the count is lowered, and the native layer
		// is terminated when the count reaches zero. A failing step throws before the count drops.
		if (_Viewer.currentFileCount > 0) {
			IDA_Result result = idalJniLayer.Close(hAccessor, hFile);
			if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
				throw new IDAException("Failed to close file with Error Code:"+ result.toString());
			IDA_Result result1 = idalJniLayer.Disconnect(hAccessor);
			if (!result1.equals(IDA_Result.IDA_RESULT_SUCCESS))
				throw new IDAException("Failed to close file with Error Code:"+ result1.toString());
			IDA_Result result2 = idalJniLayer.ReleaseAccessor(hAccessor);
			if (!result2.equals(IDA_Result.IDA_RESULT_SUCCESS))
				throw new IDAException("Failed to close file with Error Code:"+ result2.toString());
			_Viewer.currentFileCount--;
			if (_Viewer.currentFileCount == 0) {
				IDA_Result result3 = idalJniLayer.Terminate();
				if (!result3.equals(IDA_Result.IDA_RESULT_SUCCESS))
					throw new IDAException("Failed to terminate IDA connection with Error Code:"+ result3.toString());
			}
		}
	}

	/**
	 * Retrieve the requested area depending on the parammeteres passed in the function.
	 * 
	 * @param groupId
	 * @param levelId
	 * @param areaId
	 * @return
	 * @throws IDAException
	 */
	public IDA_HAREA getArea(int groupId, int levelId, int areaId)
			throws IDAException {
		// Needs groupList from getIDAFileInfo, not yet released. The caller owns the returned
		// handle and must pass it to releaseArea.
		IDA_HGROUP  hgroup = groupList[groupId];
		IDA_HAREA  harea = new IDA_HAREA();
		IDA_Result result = idalJniLayer.GetArea(hAccessor, hgroup, levelId,
				areaId, harea);
		if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
			throw new IDAException("Failed to get area with area id:"+ areaId + " with Error Code:"	+ result.toString());
		return harea;
	}

	/**
	 * release the area.
	 * 
	 * @param hArea
	 * @throws IDAException
	 */
	public void releaseArea(IDA_HAREA hArea) throws IDAException {
		IDA_Result result = idalJniLayer.ReleaseArea(hAccessor, hArea);
		if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
			throw new IDAException("Failed to relase Area with Error Code:"
					+ result.toString());
	}

	/**
	 * release the groups refrence in the imsage.
	 * 
	 * @throws IDAException
	 */
	public void releaseGroups() throws IDAException {
		// Stops at the first group that fails to release, leaving groupList set. On success the
		// null makes a second call do nothing.
		if (groupList != null) {
			for (IDA_HGROUP  hGroup:groupList) {
				IDA_Result result = idalJniLayer.ReleaseGroup(hAccessor, hGroup);
				if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
					throw new IDAException("Failed to relase Group with Error Code:"+ result.toString());
			}
			groupList = null;
		}
	}

	/**
	 * release the image.
	 * 
	 * @param hImage
	 * @throws IDAException
	 */
	public void releaseImage(IDA_HIMAGE hImage) throws IDAException {
		IDA_Result result = idalJniLayer.ReleaseImage(hAccessor, hImage);
		if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
			throw new IDAException("Failed to relase Image with Error Code:"+ result.toString());
	}

	/**
	 *  retrieves image body.
	 * 
	 * @param hImage
	 * @param fileInfoVariables
	 * @return bytes fetched for the current image calling this function.
	 * @throws IDAException
	 */
	public ByteBuffer getImageBody(IDA_HIMAGE hImage,IDAFileInfo fileInfoVariables) throws IDAException {
		// A zero handle gets a zeroed direct buffer of nPixels x bytesPerPixel bytes instead of a
		// native read. Example: a 512 x 512 area at depth 2 gives 524288 bytes.
		if(hImage.handle != 0){
			CMN_RECT areaImageSize = fileInfoVariables.areaImageSize;
			// The body is read in two calls: first the size with no buffer, then into a direct
			// buffer of that size. The size is cast to int, so one body must fit in int range.
			JLONG_PTR imageBodySize = new JLONG_PTR();
			IDA_Result result = idalJniLayer.GetImageBody(hAccessor, hImage, areaImageSize, null,
					0, imageBodySize);
			if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
				throw new IDAException("Failed to get Image body with Error Code:"
						+ result.toString());
			byteBuffer = ByteBuffer.allocateDirect((int) imageBodySize.size);
			result = idalJniLayer.GetImageBody(hAccessor, hImage, areaImageSize,
					byteBuffer, imageBodySize.size, imageBodySize);
			if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
				throw new IDAException("Failed to get Image body with Error Code:"
						+ result.toString());
			// The image handle is released here once its body is read, so callers must not release
			// it again.
			releaseImage(hImage);
		} else {
			int bodySize = nPixels * bytesPerPixel;
			byteBuffer = ByteBuffer.allocateDirect(bodySize);
		}
		return byteBuffer;
	}

	/**
	 * stitch the page and creates the stack for actual file intenstion.
	 * 
	 * @param groupId
	 * @param levelId
	 * @param totalAreaSize
	 * @param fileInfoVariables
	 * @return
	 * @throws IOException
	 * @throws IDAException
	 */
	public ImageStack stitchAndCreateStack(int groupId, int levelId,
			int totalAreaSize, IDAFileInfo fileInfoVariables)
			throws IOException, IDAException {
		IJ.showStatus("Opening Image...");
		IDAFileInfo fileInfo = fileInfoVariables;
		ImageStack stack = new ImageStack(fileInfo.width, fileInfo.height);
		ImageStack croppedStack = null;
		// Channel order follows the key order of imageChannelInfo, which populateImageInformation
		// fixed.
		nChannels = fileInfo.imageChannelInfo.size();
		Object[] activeChannelIdList = fileInfo.imageChannelInfo.keySet().toArray();
		// All area handles are opened up front and released together after the last plane.
		IDA_HAREA[] harea = new IDA_HAREA[totalAreaSize];
		for (int i = 0; i < totalAreaSize; i++) {
			harea[i] = getArea(groupId, levelId, i);
			IJ.showProgress(i, totalAreaSize);
		}
		int counter = 0;
		// The loops run time, z, lambda, channel, so the channel changes fastest and lambda next;
		// setCalibration later treats channel and lambda together as one channel dimension.
		// Example: 2 channels and 3 lambdas give c0l0, c1l0, c0l1, c1l1, c0l2, c1l2 for each z.
		for (int t = 0; t < fileInfo.tMaxSize; t++) {
			for (int z = 0; z < fileInfo.zMaxSize; z++) {
				for (int i = 0; i < fileInfo.lMaxSize; i++) {
					for (int j = 0; j < nChannels; j++) {
						ByteBuffer[] imageBody = new ByteBuffer[totalAreaSize];
						for (int k = 0; k < totalAreaSize; k++) {
							IDA_AXIS_INFO[] axes = populateAxis(i, t, z,
									fileInfo);
							String szChannelID = activeChannelIdList[j]
									.toString();
							// The bit count follows the first channel only. setFileType runs for
							// every channel and area because it resets the shared bytesPerPixel
							// used in decoding.
							if (j == 0)
								setBitCount(fileInfo, szChannelID);
							setFileType(fileInfo, szChannelID);
							IDA_HIMAGE hImage = new  IDA_HIMAGE();
							// Each area returns its own image for the same axis indices and
							// channel, and the bodies are collected in area order for stitching.
							IDA_Result result = idalJniLayer.GetImage(
									hAccessor, harea[k], szChannelID, axes,
									nAxes, hImage);
							if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
								throw new IDAException(
										"Failed to get Image with Error Code:"
												+ result.toString());
							imageBody[k] = getImageBody(hImage, fileInfo);
							IJ.showStatus("Opening Image...");
							IJ.showProgress(counter,
									fileInfo.lMaxSize * fileInfo.tMaxSize
											* fileInfo.zMaxSize * nChannels
											* totalAreaSize);
							counter++;
						}
						boolean isImageCropped = IsImageCropped(fileInfo);
						// RGB with 16 bits per color channel
						if (fileInfo.fileType == FileInfo.RGB48) {
							// RGB48 gives three slices per plane, red, green and blue, each
							// stitched as its own colour plane.
							Object stitchedOb = stitchRGB48Images(harea,
									imageBody, fileInfo);
							// When cropping, the cropped slices of each plane are appended to
							// croppedStack, which grows across planes and becomes the returned
							// stack.
							if (isImageCropped) {
								stack = CropStitchedRGB48Image(
										(BufferedImage[]) stitchedOb,
										fileInfo);
								if (stack != null) {
									croppedStack = createCroppedImageStack(
											stack,
											croppedStack);
									stack = croppedStack;
								}
							} else {
								Object[] pixelsR48 = (Object[]) util
										.readRGB48BufferedImage(stitchedOb);
								stack.addSlice("Red", pixelsR48[0]);
								stack.addSlice("Green", pixelsR48[1]);
								stack.addSlice("Blue", pixelsR48[2]);
							}
						}else {
							BufferedImage bufferedImage = stitchImages(harea,
									imageBody, fileInfo, 0);
							if (isImageCropped){
								stack = CropStitchedImage(bufferedImage, fileInfo);
								if (stack != null) {
									croppedStack = createCroppedImageStack(stack, croppedStack);
									stack = croppedStack;
								}
							}
							else {
								// break leaves only the channel loop, so the remaining channels of
								// this plane are skipped and the next lambda index carries on.
								if(bufferedImage == null)
									break;
								Object pixels = readBufferedImage(fileInfo,bufferedImage);
								if(pixels == null)
									break;
								stack.addSlice(null, pixels);
							}
						}
					}
				}
			}
		}
		for (int i = 0; i < totalAreaSize; i++) {
			releaseArea(harea[i]);
		}
		return stack;
	}

	/**
	 * for loading the stitched images in virtual stack.
	 * 
	 * @param groupId
	 * @param levelId
	 * @param totalAreaSize
	 * @param fileInfoVariables
	 * @return
	 * @throws IOException
	 * @throws IDAException
	 */
	public CustomVirtualStack stitchAndCreateVirtualStack(int groupId, int levelId, int totalAreaSize, IDAFileInfo fileInfoVariables)throws IOException, IDAException
	{
		IJ.showStatus("Opening Image...");
		IDAFileInfo fileInfo = fileInfoVariables;
		CustomVirtualStack virtualStack = null;
		nChannels = fileInfo.imageChannelInfo.size();
		Object[] activeChannelIdList  = fileInfo.imageChannelInfo.keySet().toArray();
		// Handles are opened for all areas even though bodies are read only for the first plane;
		// all are released before returning.
		IDA_HAREA[] harea = new IDA_HAREA[totalAreaSize];
		for(int i=0;i<(totalAreaSize);i++)
		{
			harea[i] = getArea(groupId,levelId,i);
			IJ.showProgress(i,totalAreaSize);
		}
		// There is one name per plane, or three per plane for RGB48. Each name is a random
		// UUID with a .tiff suffix and serves as the plane's key in GLtiffDimMap.
		int fileCount = 0;
		String[] fileNames = null;
		ImagePlus imagePlus = null;
		Object stackCustomObject = null;
		int counter = 0;
		for(int t=0;t<fileInfo.tMaxSize;t++)
		{
			for(int z=0;z<fileInfo.zMaxSize;z++)
			{
				for(int i=0;i<fileInfo.lMaxSize;i++)
				{
					for(int j=0;j<nChannels;j++)
					{
						// For every plane after the first, the imageBody entries stay null and the
						// plane is not stitched.
						ByteBuffer[] imageBody = new ByteBuffer[totalAreaSize];
						IDA_AXIS_INFO[] axes = populateAxis(i,t,z,fileInfo);
						String szChannelID = activeChannelIdList[j].toString();
						for(int k=0;k <(totalAreaSize);k++){
							if(j==0)
								setBitCount(fileInfo,szChannelID);
							setFileType(fileInfo, szChannelID);
							IDA_HIMAGE hImage = new IDA_HIMAGE();
							// only the first image is read, the remaining slices are loaded on demand
							if(counter == 0){
								IDA_Result result = idalJniLayer.GetImage(hAccessor, harea[k], szChannelID, axes, nAxes, hImage);
								if(!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
									throw new IDAException("Failed to get Image with Error Code:"+ result.toString());
							}
							if(counter == 0)
								imageBody[k] = getImageBody(hImage,fileInfo);
						}
						boolean isImageCropped = IsImageCropped(fileInfo);
						if(fileInfo.fileType == FileInfo.RGB48)
						{
							// Only the first plane's bodies were read, so only that plane is
							// stitched; later planes get their three names only.
							Object stitchedOb = (counter == 0) ? stitchRGB48Images(harea,imageBody,fileInfo) : new BufferedImage[3];
							if(fileNames == null)
								fileNames = new String[fileInfo.tMaxSize*fileInfo.zMaxSize*fileInfo.lMaxSize*nChannels*3];
							for(int k=0;k<((BufferedImage[])stitchedOb).length;k++)
							{
								String fileName = UUID.randomUUID().toString();
								fileName = fileName+".tiff";
								fileNames[fileCount++] = fileName;
							}
							if(isImageCropped)
							{
								// fileCount is 3 only after the first plane's names are added, so
								// the crop and the preview come from the first plane.
								if(fileCount == 3){
									stackCustomObject = CropStitchedRGB48ImageVS((BufferedImage[])stitchedOb,fileInfo);
									BufferedImage image = GetStitchedBufferedImage(stackCustomObject,fileInfo,0,true);
									imagePlus = new ImagePlus("",image);
								}								
							}
							else if(counter == 0) {
								stackCustomObject = util.readRGB48BufferedImage(stitchedOb);
								BufferedImage image = GetStitchedBufferedImage(stackCustomObject,fileInfo,0,false);
								imagePlus = new ImagePlus("",image);
							}
						}							
						else {
							// fileCount is 1 only for the first plane. That plane is stitched and
							// decoded, and its pixels become the first custom slice.
							if(fileNames == null)
								fileNames = new String[fileInfo.tMaxSize*fileInfo.zMaxSize*fileInfo.lMaxSize*nChannels];
							String fileName = UUID.randomUUID().toString();
							fileNames[fileCount++] = fileName+".tiff";							
							if(fileCount == 1)
							{
								BufferedImage bufferedImage = stitchImages(harea,imageBody,fileInfo,0);
								if(isImageCropped){
									BufferedImage croppedBufferedImage = CropStitchedImageVS(bufferedImage,fileInfo);									
									imagePlus = new ImagePlus("",croppedBufferedImage);
									stackCustomObject = readBufferedImage(fileInfo, croppedBufferedImage);									
								}
								else
								{
									if(bufferedImage == null)
										break;
									stackCustomObject = readBufferedImage(fileInfo,bufferedImage);
									imagePlus = new ImagePlus("",bufferedImage);
								}								
							}
						}
						IJ.showStatus("Opening Image...");
						IJ.showProgress(counter,fileInfo.lMaxSize*fileInfo.tMaxSize*fileInfo.zMaxSize*nChannels);
						counter++;
						AxisChannelStuct tiffInfo = new AxisChannelStuct(axes,szChannelID);
						// The key is built from the one-based group and level, so group 0 level 1
						// gives "1_2", and InitTiffDimMap must have made that map. For RGB48 only
						// the last of a plane's three names is entered.
						String keyName = groupId+1+"_"+(levelId+1);
						GLtiffDimMap.get(keyName).put(fileNames[fileCount-1], tiffInfo);
					}
				}
			}
		}
		// With no areas, a 1 x 1 grid holding area 0 is passed; otherwise no grid is passed.
		// Width, height and colour model come from the first plane's preview image in both cases.
		if(totalAreaSize == 0)
		{
			int[][] areaGrid = new int[1][1];
			areaGrid[0][0] = 0;
			virtualStack = new CustomVirtualStack(imagePlus.getWidth(),imagePlus.getHeight(),imagePlus.getProcessor().getColorModel(), "",this,fileInfo,areaGrid,0,true);
		}
		else 
			virtualStack = new CustomVirtualStack(imagePlus.getWidth(),imagePlus.getHeight(),imagePlus.getProcessor().getColorModel(), "",this,fileInfo,true);
		// InitStack receives the total number of names before any slice is added.
		virtualStack.InitStack(fileCount);
		if(fileInfo.fileType == FileInfo.RGB48)
		{
			Object[] pixels = (Object[])stackCustomObject;
			virtualStack.addCustomSlice(pixels[0]);
			virtualStack.addCustomSlice(pixels[1]);
			virtualStack.addCustomSlice(pixels[2]);
			// The three decoded colour planes stand for names 0 to 2; every later name gets an
			// empty Object[10], so custom slices and names are equal in count.
			for(int i=0;i<fileCount;i++)
			{
				virtualStack.addSlice(fileNames[i]);
				if(i>2)
					virtualStack.addCustomSlice(new Object[10]);
			}	
		}
		else {
			// Other types have one decoded slice for name 0 and an empty Object[10] for each later
			// name, which keeps custom slices and names equal in count.
			virtualStack.addCustomSlice(stackCustomObject);
			for(int i=0;i<fileCount;i++)
			{
				virtualStack.addSlice(fileNames[i]);
				if(i != 0)
					virtualStack.addCustomSlice(new Object[10]);	
			}
		}
		for(int i=0;i<(totalAreaSize);i++)
			releaseArea(harea[i]);
		return virtualStack;
	}

	/**
	 * appends the slices of the cropped stack to the given stack, creating it if needed.
	 * 
	 * @param croppedStack
	 * @param stack
	 * @return
	 */
	private ImageStack createCroppedImageStack(ImageStack croppedStack,
			ImageStack stack) {
		// croppedStack here is the source whose slices are appended, and stack is the accumulator
		// that is returned; callers pass their new one-plane stack first. On first use the
		// accumulator takes the source's size, and the source's pixel arrays are added to it.
		if (stack == null) {
			stack = new ImageStack(croppedStack.getWidth(),						croppedStack.getHeight());
		}
		for (int i = 1; i <= croppedStack.getSize(); i++)
			stack.addSlice(null, croppedStack.getPixels(i));
		return stack;
	}

	/**
	 * stitches each of the three color channels of rgb48 data into its own image.
	 * 
	 * @param harea
	 * @param imageBody
	 * @param fileInfo
	 * @return
	 * @throws IOException
	 * @throws IDAException
	 */
	private Object  stitchRGB48Images(IDA_HAREA[] harea,ByteBuffer[] imageBody, IDAFileInfo fileInfo)throws IOException, IDAException {
		// Stitches three times, once per colour plane index, so every area body is decoded again
		// on each pass. Returns a BufferedImage[3] in red, green, blue order, or null after
		// running out of memory.
		BufferedImage[] images = new  BufferedImage[3];
		try {
		for (int i = 0; i < 3; i++) {
					BufferedImage stitchedImage = stitchImages(harea,imageBody,
							fileInfo, i);
					images[i]= stitchedImage;					
					stitchedImage.flush();
				}
		} catch (OutOfMemoryError e) {
			IJ.outOfMemory("Stitch Images");
			IJ.showProgress(_Viewer.MAX_PROGRESS_VALUE);
			IJ.showStatus("");
			return null;
		}
		return images;
	}

	/**
	 *  stitches multiple imaage and creates a single image. 
	 * 
	 * @param harea
	 * @param byteBuffer
	 * @param fileInfoVariables
	 * @param channelNumber
	 * @return
	 * @throws IOException
	 * @throws IDAException
	 */
	public BufferedImage stitchImages(IDA_HAREA[] harea,ByteBuffer[] byteBuffer, IDAFileInfo fileInfoVariables,int channelNumber) throws IOException, IDAException {
		BufferedImage stitchedImage = null;
		try {
			int imageHeight = fileInfoVariables.height;
			int imageWidth = fileInfoVariables.width;
			int areaHeight = (int) fileInfoVariables.areaImageSize.height;
			int areaWidth = (int) fileInfoVariables.areaImageSize.width;
			// The grid size rounds up to cover partial edge areas. Example: a 2500 x 1800 level
			// with 1024 x 1024 areas gives 2 rows and 3 columns.
			int totalRows = (int) Math.ceil((double) imageHeight/ areaHeight);
			int totalColumns = (int) Math.ceil((double) imageWidth/ areaWidth);
			BufferedImage image = null;
			Graphics graphics = null;
			ByteBuffer[] imageBuffer = new ByteBuffer[totalRows*totalColumns];
			// The extension is the text after the last dot, compared case-sensitively; a name
			// without a dot compares the whole name.
			if(fileName.substring(fileName.lastIndexOf(".") + 1).equals("vsi"))
			{
				// vsi areas are laid out in a regular grid
				imageBuffer = byteBuffer;
				int areaCounter = 0;
				// byteBuffer must hold rows x columns bodies in row-major order, so area n sits at
				// row n / columns and column n % columns. Example: with 3 columns, area 4 is drawn
				// at (1024, 1024). Edge areas reach past the canvas and are clipped by it.
				for (int i = 0; i < totalRows; i++) {
					for (int j = 0; j < totalColumns; j++) {
						stitchedImage = prepareToStitch(fileInfoVariables,imageBuffer[areaCounter],channelNumber);
						if(stitchedImage == null)
							throw new IDAException("Failed to create buffered image during stitching");
						if(image == null)
						{
							// The canvas takes the first area's image type and the level's width
							// and height.
							image = new BufferedImage(fileInfoVariables.width,fileInfoVariables.height,stitchedImage.getType());
							graphics = image.getGraphics();
						}
						int xOffset = (int) fileInfoVariables.areaImageSize.width* j;
						int yOffset = (int) fileInfoVariables.areaImageSize.height* i;
						graphics.drawImage(stitchedImage, xOffset, yOffset, null);
						areaCounter++;
					}
				}
			}
			else
			{
				
				// For other files, each area is placed at the position the native layer reports
				// and drawn scaled into that rectangle, on a canvas the size of levelImageSize.
				for(int i=0;i<harea.length;i++)
				{
					CMN_RECT positionRect = new CMN_RECT();
					IDA_Result result = idalJniLayer.GetAreaPosition(hAccessor, harea[i], positionRect);
					stitchedImage = prepareToStitch(fileInfoVariables,byteBuffer[i],channelNumber);
					if(stitchedImage == null)
						throw new IDAException("Failed to create buffered image during stitching");
					if(image == null)
					{
						image = new BufferedImage((int)fileInfoVariables.levelImageSize.width,(int)fileInfoVariables.levelImageSize.height,stitchedImage.getType());
						graphics = image.getGraphics();
					}
					graphics.drawImage(stitchedImage, (int)positionRect.x, (int)positionRect.y,(int)positionRect.width,(int)positionRect.height, null);
				}
			}			
			graphics.dispose();			
			image.flush();
			stitchedImage = image;
		} catch (OutOfMemoryError e) {
			// On out-of-memory, null is returned after the message; stitchAndCreateStack ends that
			// plane's channel loop when it gets null.
			IJ.outOfMemory("Stitch Images");
			IJ.showProgress(_Viewer.MAX_PROGRESS_VALUE);
			IJ.showStatus("");
			return null;
		}
		return stitchedImage;
	}

	/**
	 * from each areas prepare the pixel data of the areas to be stitched.
	 * 
	 * @param fileInfoVariables
	 * @param imageBody
	 * @param channelNumber
	 * @return
	 * @throws IOException
	 */
	private BufferedImage prepareToStitch(IDAFileInfo fileInfoVariables,ByteBuffer imageBody, int channelNumber) throws IOException {
		// Wraps one area's decoded pixels in a BufferedImage of area size. The decoded array must
		// not be longer than width x height, or arraycopy throws IndexOutOfBoundsException. RED,
		// GREEN and BLUE are stored as TYPE_INT_RGB, like RGB. Unknown types return null, which
		// stitchImages turns into an IDAException.
		BufferedImage stitchedImage;
		int areaHeight = (int) fileInfoVariables.areaImageSize.height;
		int areaWidth = (int) fileInfoVariables.areaImageSize.width;
		Object pixels = getPixels(fileInfoVariables,imageBody);
		switch (fileInfoVariables.fileType) {
		case FileInfo.GRAY8: // 8-bit grayscale
			byte[] eightBitPixels = (byte[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,
					BufferedImage.TYPE_BYTE_GRAY);
			System.arraycopy(eightBitPixels, 0, ((DataBufferByte) stitchedImage.getRaster()
					.getDataBuffer()).getData(), 0, eightBitPixels.length);
			break;
		// fileType 1 is the value setFileType stores for two-byte grayscale; its data is copied
		// into an unsigned short raster.
		case 1: // 16-bit grayscale
			short[] sixteenBitPixels = (short[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,
					BufferedImage.TYPE_USHORT_GRAY);
			System.arraycopy(sixteenBitPixels, 0, ((DataBufferUShort) stitchedImage
					.getRaster().getDataBuffer()).getData(), 0,
					sixteenBitPixels.length);
			break;
		case FileInfo.RGB:
			int[] intPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,
					BufferedImage.TYPE_INT_RGB);
			System.arraycopy(intPixels, 0, ((DataBufferInt) stitchedImage
					.getRaster().getDataBuffer()).getData(), 0,
					intPixels.length);
			break;
		case IDAFileInfo.RED:
			int[] redPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,
					BufferedImage.TYPE_INT_RGB);
			System.arraycopy(redPixels, 0, ((DataBufferInt) stitchedImage
					.getRaster().getDataBuffer()).getData(), 0,
					redPixels.length);
			break;
		case IDAFileInfo.GREEN:
			int[] greenPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,
					BufferedImage.TYPE_INT_RGB);
			System.arraycopy(greenPixels, 0, ((DataBufferInt) stitchedImage
					.getRaster().getDataBuffer()).getData(), 0,
					greenPixels.length);
			break;
		case IDAFileInfo.BLUE:
			int[] bluePixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,
					BufferedImage.TYPE_INT_RGB);
			System.arraycopy(bluePixels, 0, ((DataBufferInt) stitchedImage
					.getRaster().getDataBuffer()).getData(), 0,
					bluePixels.length);
			break;
		case FileInfo.BGR:
			int[] bgrPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,
					BufferedImage.TYPE_INT_RGB);
			System.arraycopy(bgrPixels, 0, ((DataBufferInt) stitchedImage
					.getRaster().getDataBuffer()).getData(), 0,
					bgrPixels.length);
			break;
		case FileInfo.RGB48:
			Object[] pixelsOfR48 = (Object[]) pixels;
			// channelNumber picks the red, green or blue plane from the decoded Object[]; the
			// other types ignore it.
			short[] plane = (short[]) pixelsOfR48[channelNumber];
			stitchedImage = new BufferedImage(areaWidth, areaHeight,
					BufferedImage.TYPE_USHORT_GRAY);
			System.arraycopy(plane, 0, ((DataBufferUShort) stitchedImage
					.getRaster().getDataBuffer()).getData(), 0, plane.length);
			break;
		default:
			stitchedImage = null;
			break;
		}
		return stitchedImage;
	}

	/**
	 * to load the actual areas of the file under coinsideration.
	 * 
	 * @param groupId
	 * @param levelId
	 * @param areaId
	 * @param fileInfoVariables
	 * @param areaMap
	 * @param isValidArea
	 * @return
	 * @throws IDAException
	 * @throws IOException
	 */
	public ImageStack createImageStack(int groupId, int levelId, int areaId,IDAFileInfo fileInfoVariables, int[][] areaMap,CustomBoolean isValidArea) throws IDAException, IOException {
		// Loads one area without stitching. areaMap is the area id grid used to place the area in
		// the level when cropping. isValidArea is marked invalid when the area lies outside the
		// cropped region.
		IJ.showStatus("Opening Image...");
		IDAFileInfo fileInfo = fileInfoVariables;
		ImageStack stack = null;
		ImageStack croppedStack = null;
		IDA_HAREA harea = getArea(groupId, levelId, areaId);
		nChannels = fileInfo.imageChannelInfo.size();
		Object[] activeChannelIdList = fileInfo.imageChannelInfo.keySet().toArray();
		int counter = 0;
		for (int t = 0; t < fileInfo.tMaxSize; t++) {
			for (int z = 0; z < fileInfo.zMaxSize; z++) {
				for (int i = 0; i < fileInfo.lMaxSize; i++) {
					for (int j = 0; j < nChannels; j++) {						
						// Every plane of this area is fetched and decoded here, unlike
						// createVirtualStack, which reads only the first plane.
						IDA_AXIS_INFO[] axes = populateAxis(i, t, z,						fileInfo);
						String szChannelID = activeChannelIdList[j].toString();
						if (j == 0)
							setBitCount(fileInfo, szChannelID);
						setFileType(fileInfo, szChannelID);
						IDA_HIMAGE hImage = new IDA_HIMAGE();
						IDA_Result result = idalJniLayer.GetImage(hAccessor, harea, szChannelID, axes,nAxes, hImage);
						if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
							throw new IDAException("Failed to get Image with Error Code:" + result.toString());
						Object pixels = null;
						ByteBuffer imageBody = getImageBody(hImage,						fileInfo);
						// The stack is made at area size on the first plane, and made again after
						// a crop step has set it to null.
						if (stack == null)
							stack = new ImageStack((int) fileInfo.areaImageSize.width, (int) fileInfo.areaImageSize.height);
						Object[] pixelsOfR48;
						pixels = getPixels(fileInfo, imageBody);
						boolean isImageCropped = IsImageCropped(fileInfo);
						if (fileInfo.fileType == FileInfo.RGB48) {
							pixelsOfR48 = (Object[]) pixels;
							if (isImageCropped) {
								BufferedImage[] croppedImages = new BufferedImage[pixelsOfR48.length];
								for (int k = 0; k < pixelsOfR48.length; k++) {
									croppedImages[k] = GetBufferedImage(pixelsOfR48, fileInfo, k);
								}
								// This returns null when the area lies outside the crop. In that
								// case isValidArea has been marked invalid and stack stays null for this
								// plane.
								stack = CropUnstitchedRGB48Image(croppedImages,fileInfo,areaId, areaMap, isValidArea);
								if (stack != null) {
									croppedStack = createCroppedImageStack(stack, croppedStack);
									stack = croppedStack;
								}
							}
							else{
								stack.addSlice("Red", pixelsOfR48[0]);
								stack.addSlice("Green", pixelsOfR48[1]);
								stack.addSlice("Blue", pixelsOfR48[2]);
							}
						} 
						else {
							// The crop depends only on the area's position, so an area outside the
							// crop yields null on every plane. In that case the method returns
							// null and isValidArea is marked invalid.
							if (isImageCropped) {
								BufferedImage croppedImage = GetBufferedImage(pixels,fileInfo, 0);
								stack = CropUnstitchedImage(croppedImage,fileInfo,areaId, areaMap, isValidArea);
								if (stack != null) {
									croppedStack = createCroppedImageStack(stack,croppedStack);
									stack = croppedStack;
								}
							} else {
								if (pixels == null)
									throw new IDAException("Failed to Extract Pixels");
								stack.addSlice(null, pixels);
							}
						}
						IJ.showStatus("Opening Image...");
						IJ.showProgress(counter, fileInfo.lMaxSize* fileInfo.tMaxSize * fileInfo.zMaxSize* nChannels);
						counter++;
					}
				}
			}
		}
		releaseArea(harea);
		return stack;
	}

	/**
	 * retrun the stack in virtual format.
	 * 
	 * @param groupId
	 * @param levelId
	 * @param areaId
	 * @param fileInfoVariables
	 * @param areaMap
	 * @param isValidArea
	 * @return
	 * @throws IDAException
	 * @throws IOException
	 */
	public CustomVirtualStack createVirtualStack(int groupId, int levelId,int areaId, IDAFileInfo fileInfoVariables,int[][] areaMap, CustomBoolean isValidArea) throws IDAException, IOException {
		IJ.showStatus("Opening Image...");
		IDAFileInfo fileInfo = fileInfoVariables;
		CustomVirtualStack virtualStack = null;
		IDA_HAREA harea = getArea(groupId, levelId, areaId);
		nChannels = fileInfo.imageChannelInfo.size();
		Object[] activeChannelIdList = fileInfo.imageChannelInfo.keySet()
				.toArray();
		int counter = 0;
		int fileCount = 0;
		String[] fileNames = null;
		ImagePlus imagePlus = null;
		Object stackCustomObject = null;
		for (int t = 0; t < fileInfo.tMaxSize; t++) {
			for (int z = 0; z < fileInfo.zMaxSize; z++) {
				for (int i = 0; i < fileInfo.lMaxSize; i++) {
					for (int j = 0; j < nChannels; j++) {
						IDA_AXIS_INFO[] axes = populateAxis(i, t, z, fileInfo);
						String szChannelID = activeChannelIdList[j].toString();
						if (j == 0)
							setBitCount(fileInfo, szChannelID);
						setFileType(fileInfo, szChannelID);
						IDA_HIMAGE hImage = null;
						// only the first image is read, the remaining slices are loaded on demand
						if (counter == 0) {
							hImage = new IDA_HIMAGE();
							IDA_Result result = idalJniLayer.GetImage(hAccessor,
									harea, szChannelID, axes, nAxes, hImage);
							if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
								throw new IDAException(
										"Failed to get Image with Error Code:"
												+ result.toString());
						}
						ByteBuffer imageBody = null;
						if (counter == 0)
							imageBody = getImageBody(hImage, fileInfo);
						// Only the first plane is decoded. stackCustomObject keeps those pixels
						// for all later planes and is what the first custom slice holds.
						if (counter == 0)
							stackCustomObject = getPixels(fileInfo, imageBody);
						boolean isImageCropped = IsImageCropped(fileInfo);
						if (fileInfo.fileType == FileInfo.RGB48) {
							if (fileNames == null)
								fileNames = new String[fileInfo.tMaxSize
										* fileInfo.zMaxSize * fileInfo.lMaxSize
										* nChannels * 3];
							Object[] pixelsR48 = (Object[]) stackCustomObject;
							// For RGB48, each plane adds three names, since the decoded object has
							// three planes.
							for (int k = 0; k < pixelsR48.length; k++) {
								String fileName = UUID.randomUUID().toString();
								fileName = fileName + ".tiff";
								fileNames[fileCount++] = fileName;
							}
							if (isImageCropped) {
								BufferedImage[] croppedImages = new BufferedImage[pixelsR48.length];
								for (int k = 0; k < pixelsR48.length; k++) {
									croppedImages[k] = GetBufferedImage(
											pixelsR48, fileInfo, k);
								}
								// Cropping happens once, after the first plane's three names are
								// added; the preview is built from the red plane at the cropped
								// size.
								if (fileCount == 3) {
									stackCustomObject = CropUnstitchedRGB48ImageVS(
											croppedImages, fileInfo, areaId,
											areaMap, isValidArea);
									BufferedImage croppedImagePlus = GetCroppedBufferedImage(
											stackCustomObject, fileInfo, 0,
											areaId, areaMap);
									imagePlus = new ImagePlus("",
											croppedImagePlus);
								}
							} else {
								// Without cropping, the preview is rebuilt from the red plane of
								// the first plane's pixels on every plane.
								imagePlus = new ImagePlus("", GetBufferedImage(stackCustomObject, fileInfo,0));
							}
						}
						else {
							if (fileNames == null)
								fileNames = new String[fileInfo.tMaxSize* fileInfo.zMaxSize * fileInfo.lMaxSize * nChannels];
							String fileName = UUID.randomUUID().toString();
							fileNames[fileCount++] = fileName + ".tiff";
							if (fileCount == 1) {
								if (isImageCropped) {
									// When the area lies outside the crop, CropUnstitchedImageVS
									// returns the uncropped area image and marks isValidArea
									// invalid.
									BufferedImage areaImage = GetBufferedImage(stackCustomObject, fileInfo,0);
									BufferedImage croppedAreaImage = CropUnstitchedImageVS(areaImage,fileInfo, areaId, areaMap, isValidArea);
									imagePlus = new ImagePlus("",croppedAreaImage);
									stackCustomObject = readBufferedImage(fileInfo,croppedAreaImage);
								} else {
									imagePlus = new ImagePlus("", GetBufferedImage(stackCustomObject, fileInfo,0));
								}
							}
						}
						IJ.showStatus("Opening Image...");
						IJ.showProgress(counter, fileInfo.lMaxSize* fileInfo.tMaxSize * fileInfo.zMaxSize* nChannels);
						counter++;
						
						AxisChannelStuct tiffInfo = new AxisChannelStuct(axes,									szChannelID);
						String keyName = groupId + 1 + "_" + (levelId + 1);
						GLtiffDimMap.get(keyName).put(fileNames[fileCount - 1],							tiffInfo);
					}
				}
			}
		}
		// The virtual stack takes the preview's width, height and colour model, together with the
		// area grid and the area id.
		virtualStack = new CustomVirtualStack(imagePlus.getWidth(),imagePlus.getHeight(),imagePlus.getProcessor()
						.getColorModel(), "", this, fileInfo, areaMap,							areaId, false);
		virtualStack.InitStack(fileCount);
		// Slices are added as in the stitched builder: decoded planes stand for the first names,
		// and Object[10] placeholders stand for the rest.
		if (fileInfo.fileType == FileInfo.RGB48) {
			Object[] pixels = (Object[]) stackCustomObject;
			virtualStack.addCustomSlice(pixels[0]);
			virtualStack.addCustomSlice(pixels[1]);
			virtualStack.addCustomSlice(pixels[2]);
			for (int i = 0; i < fileCount; i++) {
				virtualStack.addSlice(fileNames[i]);
				if (i > 2)
					virtualStack.addCustomSlice(new Object[10]);
			}
		} else {
			virtualStack.addCustomSlice(stackCustomObject);
			for (int i = 0; i < fileCount; i++) {
				virtualStack.addSlice(fileNames[i]);
				if (i != 0)
					virtualStack.addCustomSlice(new Object[10]);
			}
		}
		releaseArea(harea);
		return virtualStack;
	}

	/**
	 * to populate the axes information of the file.
	 * 
	 * @param fileInfoVariables
	 */
	public void populateAxisInfo(IDAFileInfo fileInfoVariables) {
		// Counts axes from zero. Z and time count only when maxSize exists and is non-zero, and
		// lambda counts when getMetaData set lPresent. A maxSize of 0 becomes 1 and marks the axis
		// absent. Example: ZSTACK maxSize 10, TIMELAPSE maxSize 0 and a lambda axis give nAxes 2,
		// zMaxSize 10 and tMaxSize 1.
		nAxes = 0;
		if (fileInfoVariables.axesInfo.get("ZSTACK") != null) {

			Map<String, IDA_VALUE[]> zAxesInfoMap = fileInfoVariables.axesInfo.get("ZSTACK");
			fileInfoVariables.zPresent = true;
			if (zAxesInfoMap.get("maxSize") != null) {
				fileInfoVariables.zMaxSize = getInteger(zAxesInfoMap
						.get("maxSize")[0]);
				nAxes++;
				if (fileInfoVariables.zMaxSize == 0) {
					fileInfoVariables.zMaxSize = 1;
					fileInfoVariables.zPresent = false;
					nAxes--;
				}
			}
		}
		if (fileInfoVariables.axesInfo.get("TIMELAPSE") != null) {
			Map<String, IDA_VALUE[]> tAxesInfoMap = fileInfoVariables.axesInfo
					.get("TIMELAPSE");
			fileInfoVariables.tPresent = true;
			if (tAxesInfoMap.get("maxSize") != null) {
				fileInfoVariables.tMaxSize = getInteger(tAxesInfoMap
						.get("maxSize")[0]);
				nAxes++;
				if (fileInfoVariables.tMaxSize == 0) {
					fileInfoVariables.tMaxSize = 1;
					fileInfoVariables.tPresent = false;
					nAxes--;
				}
			}
		}

		if (fileInfoVariables.lPresent)
			nAxes++;
	}

	/**
	 * builds the axis info for the given lambda, time and z indices.
	 * 
	 * @param lAxisCount
	 * @param tAxisCount
	 * @param zAxisCount
	 * @param fileInfoVariables
	 * @return
	 */
	private IDA_AXIS_INFO[] populateAxis(int lAxisCount, int tAxisCount,
			int zAxisCount, IDAFileInfo fileInfoVariables) {
		// Three slots are filled in the fixed order lambda, time, z with only the axes present, so
		// the used entries come first and the rest stay null; nAxes is passed with the array as
		// its count. Example: with only z present, axes[0] is Z with the z index.
		IDA_AXIS_INFO[] axes = new IDA_AXIS_INFO[3];
		int index = 0;
		if (fileInfoVariables.lPresent) {
			axes[index] = new IDA_AXIS_INFO();
			axes[index].nType = IDA_AxisType.IDA_AT_LAMBDA;
			axes[index].nNumber = lAxisCount;
			index++;
		}
		if (fileInfoVariables.tPresent) {
			axes[index] = new IDA_AXIS_INFO();
			axes[index].nType = IDA_AxisType.IDA_AT_TIME;
			axes[index].nNumber = tAxisCount;
			index++;
		}
		if (fileInfoVariables.zPresent) {
			axes[index] = new IDA_AXIS_INFO();
			axes[index].nType = IDA_AxisType.IDA_AT_Z;
			axes[index].nNumber = zAxisCount;
			index++;
		}
		return axes;
	}

	/**
	 * decodes the pixel data of the image body according to the file type and encoding format.
	 * 
	 * @param fileInfoVariables
	 * @param imageBuffer
	 * @return
	 * @throws IOException
	 */
	public Object getPixels(IDAFileInfo fileInfoVariables,
			ByteBuffer imageBuffer) throws IOException {
		// Raw readers for 16-bit and colour types take the shared bytesPerPixel and nPixels, so
		// populateImageInformation and setFileType for the current channel must run first.
		// Compressed grayscale readers get only the format, and unknown file types give null.
		Object pixels = null;
		// anything but FORMAT_RAW is compressed
		switch (fileInfoVariables.fileType) {
		case FileInfo.GRAY8: // 8-bit grayscale
			if (fileInfoVariables.format == IDAFileInfo.FORMAT_RAW)
				pixels = util.read8bitImage(imageBuffer);
			else
				pixels = util.read8bitCompressedImage(imageBuffer,
						fileInfoVariables.format);
			break;
		case 1: // 16-bit grayscale
			if (fileInfoVariables.format == IDAFileInfo.FORMAT_RAW)
				pixels = util.read16bitImage(imageBuffer, bytesPerPixel,
						nPixels);
			else {
				int format = fileInfoVariables.format;
				pixels = util.read16bitCompressedImage(imageBuffer, format);
			}
			break;
		case FileInfo.RGB:
			if (fileInfoVariables.format == IDAFileInfo.FORMAT_RAW)
				pixels = util.readRGBImage(imageBuffer, bytesPerPixel, nPixels);
			else {
				int format = fileInfoVariables.format;
				pixels = util.readRGBCompressedImage(imageBuffer,
						bytesPerPixel, nPixels, FileInfo.RGB, format);
			}
			break;
		case FileInfo.BGR:
			if (fileInfoVariables.format == IDAFileInfo.FORMAT_RAW)
				pixels = util.readBGRImage(imageBuffer, bytesPerPixel, nPixels);
			else {
				int format = fileInfoVariables.format;
				pixels = util.readRGBCompressedImage(imageBuffer,
						bytesPerPixel, nPixels, FileInfo.BGR, format);
			}
			break;
		case IDAFileInfo.RED:
			if (fileInfoVariables.format == IDAFileInfo.FORMAT_RAW)
				pixels = util.readRedImage(imageBuffer, bytesPerPixel, nPixels);
			else {
				int format = fileInfoVariables.format;
				pixels = util.readRGBCompressedImage(imageBuffer,
						bytesPerPixel, nPixels, IDAFileInfo.RED, format);
			}
			break;
		case IDAFileInfo.GREEN:
			if (fileInfoVariables.format == IDAFileInfo.FORMAT_RAW)
				pixels = util.readGreenImage(imageBuffer, bytesPerPixel,
						nPixels);
			else {
				int format = fileInfoVariables.format;
				pixels = util.readRGBCompressedImage(imageBuffer,
						bytesPerPixel, nPixels, IDAFileInfo.GREEN,
						format);
			}
			break;
		case IDAFileInfo.BLUE:
			if (fileInfoVariables.format == IDAFileInfo.FORMAT_RAW)
				pixels = util.readBlueImage(imageBuffer, bytesPerPixel, nPixels);
			else {
				int format = fileInfoVariables.format;
				pixels = util.readRGBCompressedImage(imageBuffer,
						bytesPerPixel, nPixels, IDAFileInfo.BLUE,
						format);
			}
			break;
		case FileInfo.RGB48:
			// RGB48 returns an Object[] of three planes; raw data also needs the colour space set
			// by setFileType.
			if (fileInfoVariables.format == IDAFileInfo.FORMAT_RAW)
				pixels = util.readRGB48Image(imageBuffer, nPixels,
						fileInfoVariables.colorSpace);
			else
				pixels = util.readRGB48CompressedImage(imageBuffer, nPixels,
						fileInfoVariables.format);
			break;
		default:
			pixels = null;
			break;
		}
		return pixels;
	}
	 /**
	  * reads the pixel data of the buffered image according to the file type.
	  * 
	  * @param fileInfoVariables
	  * @param stitchedImage
	  * @return
	  */
	public Object readBufferedImage(IDAFileInfo fileInfoVariables,
			BufferedImage stitchedImage) {
		// Turns a stitched or cropped image back into a pixel array. All single-int colour types
		// share readRGBBufferedImage, and unknown types give null, which stitchAndCreateStack
		// treats as the end of that plane's channels.
		Object pixels = null;
		switch (fileInfoVariables.fileType) {
		case FileInfo.GRAY8:
			pixels = util.read8BitBufferedImage(stitchedImage);
			break;
		case 1:
			pixels = util.read16BitBufferedImage(stitchedImage);
			break;
		case FileInfo.RGB:
			pixels = util.readRGBBufferedImage(stitchedImage);
			break;
		case IDAFileInfo.RED:
			pixels = util.readRGBBufferedImage(stitchedImage);
			break;
		case IDAFileInfo.GREEN:
			pixels = util.readRGBBufferedImage(stitchedImage);
			break;
		case IDAFileInfo.BLUE:
			pixels = util.readRGBBufferedImage(stitchedImage);
			break;
		case FileInfo.BGR:
			pixels = util.readRGBBufferedImage(stitchedImage);
			break;
		case FileInfo.RGB48:
			pixels = util.readRGB48BufferedImage(stitchedImage);
			break;
		default:
			pixels = null;
			break;
		}
		return pixels;
	}

	/**
	 * Group count from the last getIDAFileInfo call; getnLevels and getnAreas return the field
	 * arrays themselves.
	 */
	public int getnGroups() {
		return nGroups;
	}

	public int[] getnLevels() {
		return nLevels;
	}

	public int[][] getnAreas() {
		return nAreas;
	}

	/**
	 * Reads the integer member of the value, so the caller must know the property holds an
	 * integer; the next two getters read the double and string members the same way.
	 */
	public int getInteger(IDA_VALUE idaValue) {
		return idaValue.value.nInteger;
	}

	public double getDouble(IDA_VALUE idaValue) {
		return idaValue.value.dDouble;
	}

	public String getString(IDA_VALUE idaValue) {
		return idaValue.value.szString;
	}
	
	/**
	 * sets the bytes per pixel, the encoding format and the file type from the channel info.
	 * 
	 * @param fileInfoVariables
	 * @param szChannelID
	 */
	public void setFileType(IDAFileInfo fileInfoVariables, String szChannelID) {
		// Called for each channel and area before decoding, because it rewrites the shared
		// bytesPerPixel from the channel's depth and sets the record's colour space, format and
		// file type.
		Map<String, Map<String, IDA_VALUE[]>> map = fileInfoVariables.imageChannelInfo;
		Map<String, IDA_VALUE[]> channel = map.get(szChannelID);
		bytesPerPixel = getInteger((channel.get("depth")[0]));
		String colorSpace = getString((channel.get("colorSpace")[0]));
		fileInfoVariables.colorSpace = colorSpace;
		// A missing format means RAW. An unrecognised string leaves format unchanged.
		IDA_VALUE[] formatArr = channel.get("format");
		if (formatArr != null) {
			String format = getString(formatArr[0]);
			if (format.equalsIgnoreCase("RAW"))
				fileInfoVariables.format = IDAFileInfo.FORMAT_RAW;
			else if (format.equalsIgnoreCase("JPEG"))
				fileInfoVariables.format = IDAFileInfo.JPEG;
			else if (format.equalsIgnoreCase("J2K"))
				fileInfoVariables.format = IDAFileInfo.JPEG2000;
		} else
			fileInfoVariables.format = IDAFileInfo.FORMAT_RAW;
		// Both spellings of the grayscale name are accepted, case-insensitively. Depth 1 gives
		// GRAY8 and depth 2 gives type 1; other depths, or an unknown colour space, leave fileType
		// as it was. Example: colour space "BGR" at depth 6 ends as RGB48, and at depth 3 as BGR.
		if (colorSpace.equalsIgnoreCase("GlayScale") || colorSpace.equalsIgnoreCase("GrayScale")) {
			if (bytesPerPixel == 1) 
				fileInfoVariables.fileType = FileInfo.GRAY8;
			else if (bytesPerPixel == 2) 
				fileInfoVariables.fileType = 1;
		} else if (colorSpace.equalsIgnoreCase("Red"))
			fileInfoVariables.fileType = IDAFileInfo.RED;
		else if (colorSpace.equalsIgnoreCase("Green"))
			fileInfoVariables.fileType = IDAFileInfo.GREEN;
		else if (colorSpace.equalsIgnoreCase("Blue"))
			fileInfoVariables.fileType = IDAFileInfo.BLUE;
		else if (colorSpace.equalsIgnoreCase("RGB"))
			fileInfoVariables.fileType = FileInfo.RGB;
		else if (colorSpace.equalsIgnoreCase("BGR"))
			fileInfoVariables.fileType = FileInfo.BGR;
		// 6 bytes per pixel color data is RGB48
		if (bytesPerPixel == 6
				&& (fileInfoVariables.fileType == FileInfo.RGB || fileInfoVariables.fileType == FileInfo.BGR))
			fileInfoVariables.fileType = FileInfo.RGB48;
	}
	
	/**
	 * set the number of bits in the file.
	 * 
	 * @param fileInfoVariables
	 * @param szChannelID
	 */
	private void setBitCount(IDAFileInfo fileInfoVariables, String szChannelID)	 {
		// Reads the channel's bitCount. The builders call this for the first channel only, so
		// bitValue follows that channel. Example: 12 bits gives BIT_16.
		Map<String, Map<String, IDA_VALUE[]>> imageChannelInfo = fileInfoVariables.imageChannelInfo;
		Map<String, IDA_VALUE[]> channelInfo = imageChannelInfo.get(szChannelID);
		int bits = getInteger(channelInfo.get("bitCount")[0]);
		setNBits(bits, fileInfoVariables);
	}
	
	 /**
	  * function to determine the number of bits.
	  *  	
	  * @param bits
	  * @param fileInfoVariables
	  */
	private void setNBits(int bits, IDAFileInfo fileInfoVariables){
		// bitValue is BIT_8 for up to 8 bits and BIT_16 for 9 to 16. Larger counts leave it unchanged.
		if (bits <= 8) 
			fileInfoVariables.bitValue = IDAFileInfo.BIT_8;
		else if (bits > 8 && bits <= 16)
			fileInfoVariables.bitValue = IDAFileInfo.BIT_16;
	}
	
	/**
	 * function to get the area propertv.
	 * @param hArea
	 * @param propertyName
	 * @param subPropertyName
	 * @param param
	 * @return
	 */
	private IDA_VALUE[] getProperty(IDA_HAREA hArea,String propertyName, String subPropertyName, IDA_PARAM param) {
		// Returns null on any failure. The value count is asked for first with no array, then an
		// array of that size is filled, and each IDA_VALUE gets its Value and IDA_POINT
		// beforehand. Once the property handle is obtained, it is released on every path, and a
		// failing release also yields null.
		IDA_HPROPERTY  hProperty = new IDA_HPROPERTY();
		IDA_Result result = idalJniLayer.GetAreaProperty(hAccessor, hArea,
				propertyName, param, hProperty);
		if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
			return null;
		JINT_PTR valueSizePtr = new JINT_PTR();
		result = idalJniLayer.GetPropertyValue(hAccessor, hProperty,subPropertyName, null, 0, valueSizePtr);
		if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS)) {
			idalJniLayer.ReleaseProperty(hAccessor, hProperty);
			return null;
		}
		IDA_VALUE[] idaValue = new IDA_VALUE[valueSizePtr.size];
		for (int i = 0; i < valueSizePtr.size; i++) {
			idaValue[i] = new IDA_VALUE();
			idaValue[i].value = new Value();
			idaValue[i].value.point = new IDA_POINT();
		}
		result = idalJniLayer.GetPropertyValue(hAccessor, hProperty,subPropertyName, idaValue, valueSizePtr.size,valueSizePtr);
		if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS)) {
			idalJniLayer.ReleaseProperty(hAccessor, hProperty);
			return null;
		}
		result = idalJniLayer.ReleaseProperty(hAccessor, hProperty);
		if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
			return null;
		return idaValue;
	}

	 /**
	  * function to get the listed property of the area
	  * @param hArea
	  * @param keyMap
	  * @param propertyName
	  * @param subPropertyName
	  * @return
	  */
	private Map<String, Map<String, IDA_VALUE[]>> getProperty(IDA_HAREA hArea,IDA_VALUE[] keyMap, String propertyName,String subPropertyName) {
		// Does one lookup per key, each passing the key's string under subPropertyName as the
		// parameter, and keys the result by that string in key order. A failed lookup stores null
		// for its key, so this method never returns null, and an empty key array gives an empty
		// map.
		Map<String, IDA_VALUE[]> propertyMap = null;
		Map<String, Map<String, IDA_VALUE[]>> propertyListMap = new LinkedHashMap<String, Map<String, IDA_VALUE[]>>();
		for (int i = 0; i < keyMap.length; i++) {
			IDA_PARAM paramObject = configParamObject(keyMap[i],
					subPropertyName);
			propertyMap = getProperty(hArea, propertyName, paramObject);
			propertyListMap.put(keyMap[i].value.szString, propertyMap);
		}
		return propertyListMap;
	}

	/**
	 * function to get the area propertv.
	 * @param hArea
	 * @param propertyName
	 * @param param
	 * @return
	 */
	private Map<String, IDA_VALUE[]> getProperty(IDA_HAREA hArea,String propertyName, IDA_PARAM param) {
		// Returns every sub-value of the property as a map from key name to values, in the key
		// order the native layer reports. Keys named "units" in any case are skipped, and any
		// failing call returns null.
		Map<String, IDA_VALUE[]> propertyMap = new LinkedHashMap<String, IDA_VALUE[]>();
		IDA_HPROPERTY  hProperty = new IDA_HPROPERTY();
		IDA_Result result = idalJniLayer.GetAreaProperty(hAccessor, hArea,propertyName, param, hProperty);
		if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
			return null;
		JINT_PTR keyListSizePtr = new JINT_PTR();
		result = idalJniLayer.GetPropertyKeyList(hAccessor, hProperty, null,
				0, keyListSizePtr);
		if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
			return null;
		JString[] keys = new JString[keyListSizePtr.size];
		for (int i = 0; i < keyListSizePtr.size; i++) {
			keys[i] = new JString();
		}
		result = idalJniLayer.GetPropertyKeyList(hAccessor, hProperty, keys,
				keyListSizePtr.size, keyListSizePtr);
		if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
			return null;
		for (JString key : keys) {

			if (key.string.equalsIgnoreCase("units"))
				continue;
			JINT_PTR valueSizePtr = new JINT_PTR();
			result = idalJniLayer.GetPropertyValue(hAccessor, hProperty,
					key.string, null, 0, valueSizePtr);
			if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
				return null;
			IDA_VALUE[] idaValue = new IDA_VALUE[valueSizePtr.size];
			for (int i = 0; i < valueSizePtr.size; i++) {
				idaValue[i] = new IDA_VALUE();
				idaValue[i].value = new Value();
				idaValue[i].value.point = new IDA_POINT();
			}
			result = idalJniLayer.GetPropertyValue(hAccessor, hProperty,
					key.string, idaValue, valueSizePtr.size, valueSizePtr);
			if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
				return null;
			propertyMap.put(key.string, idaValue);
		}
		result = idalJniLayer.ReleaseProperty(hAccessor, hProperty);
		if (!result.equals(IDA_Result.IDA_RESULT_SUCCESS))
			return null;
		return propertyMap;
	}

	/**
	 * Builds a single-element parameter; a null sub-property name or key is sent as an empty
	 * string.
	 */
	private IDA_PARAM configParamObject(IDA_VALUE key, String subPropertyName) {
		IDA_PARAM param = new IDA_PARAM();
		param.nSize = 1;
		param.Elements = new IDA_PARAM_ELEMENT[1];
		IDA_PARAM_ELEMENT paramElement = new IDA_PARAM_ELEMENT();

		if (subPropertyName != null)
			paramElement.pszKey = subPropertyName;
		else
			paramElement.pszKey = "";
		if (key != null)
			paramElement.value = key.value.szString;
		else
			paramElement.value = "";
		param.Elements[0] = paramElement;
		return param;

	}

	/**
	 * function to set Calibration to the image.
	 * 
	 * @param image
	 * @param fileInfoVariables
	 */
	public void setCalibration(ImagePlus image, IDAFileInfo fileInfoVariables) 	{
		// Lengths are set in microns from the first pixel length values. The frame interval and z
		// spacing come from the "step" value of the time and z axes when those axes are present.
		double frameInterval = 0;
		double pixelDepth = 0;
		Calibration cal = image.getCalibration();
		cal.pixelWidth = fileInfoVariables.pixelWidth;
		cal.pixelHeight = fileInfoVariables.pixelHeight;
		cal.setUnit("micron");
		if (fileInfoVariables.tPresent) {
			Map<String, IDA_VALUE[]> tMap = fileInfoVariables.axesInfo.get("TIMELAPSE");
			if (tMap.get("step") != null) {
				frameInterval = getDouble(tMap.get("step")[0]);
				cal.frameInterval = frameInterval;
			}
		}
		if (fileInfoVariables.zPresent) {
			Map<String, IDA_VALUE[]> zMap = fileInfoVariables.axesInfo.get("ZSTACK");
			if (zMap.get("step") != null) {
				pixelDepth = getDouble(zMap.get("step")[0]);
				cal.pixelDepth = pixelDepth;
			}
		}
		// nChannels is the count left by the last stack builder, so this must run after one.
		// Example: 2 channels, 4 lambdas, 5 z and 3 time points give 8 x 5 x 3 = 120 slices. RGB48
		// always reports 3 channels.
		if(fileInfoVariables.fileType == FileInfo.RGB48)
			image.setDimensions(3,fileInfoVariables.zMaxSize,fileInfoVariables.tMaxSize);
		else		
			image.setDimensions(nChannels*fileInfoVariables.lMaxSize,fileInfoVariables.zMaxSize,fileInfoVariables.tMaxSize);
		image.setOpenAsHyperStack(true);
	}
	
	/**
	 * determines the image is cropped version of the image, returns true in case the cropped size is different than the full level size.
	 * 
	 * 
	 * @param fileInfoVariables
	 * @return
	 */
	public boolean IsImageCropped(IDAFileInfo fileInfoVariables) 
	{
		// croppedlevelImageSize holds x, y, width and height and must have been set by
		// populateImageInformation. Any difference from the level rectangle counts as cropped, so
		// the unsupported-operation case in populateImageInformation always gives false.
		boolean isCropped = false;
		int[] croppedLevelImageSize = fileInfoVariables.croppedlevelImageSize;
		if(fileInfoVariables.levelImageSize.x != croppedLevelImageSize[0] || 
		   fileInfoVariables.levelImageSize.y != croppedLevelImageSize[1] ||
		   fileInfoVariables.levelImageSize.width != croppedLevelImageSize[2] ||
		   fileInfoVariables.levelImageSize.height != croppedLevelImageSize[3])
			isCropped = true;
		return isCropped;
	}

	/**
	 * function to return cropped version of the stitched image.
	 * 
	 * 
	 * @param bufferedImage
	 * @param fileInfoVariables
	 * @return
	 */
	private ImageStack CropStitchedImage(BufferedImage bufferedImage,IDAFileInfo fileInfoVariables) 
	{		
		// cropPoints[0] and [1] are the width and height; the single slice is read back from the
		// cropped image.
		int[] cropPoints = CalculateCropPointsForStitchedImage(fileInfoVariables);
		int actualImageWidth = cropPoints[0];
		int actualImageHeight = cropPoints[1];
		BufferedImage croppedImage = GetCroppedImage(cropPoints,bufferedImage); 
		ImageStack imageStack = new ImageStack(actualImageWidth,actualImageHeight);		
		imageStack.addSlice(null,readBufferedImage(fileInfoVariables,croppedImage));
		return imageStack;
	}

	public BufferedImage CropStitchedImageVS(BufferedImage bufferedImage,IDAFileInfo fileInfoVariables)
	{
		// Same crop as CropStitchedImage, returned as an image for the preview instead of as a
		// stack.
		int[] cropPoints = CalculateCropPointsForStitchedImage(fileInfoVariables);
		return GetCroppedImage(cropPoints,bufferedImage);
	}

	private Object[] CropStitchedRGB48ImageVS(BufferedImage[] bufferedImage, IDAFileInfo fileInfoVariables) {
		// Replaces each entry of the given array with its cropped image in place, then reads the
		// three planes back as an Object[].
		int[] cropPoints = CalculateCropPointsForStitchedImage(fileInfoVariables);
		for(int i=0; i<bufferedImage.length; i++)
		{
			BufferedImage croppedImage = GetCroppedImage(cropPoints,bufferedImage[i]);
			bufferedImage[i] = croppedImage;
		}
		return (Object[])util.readRGB48BufferedImage(bufferedImage);
	}

	/**
	 * function to return cropped version of the rgb type ( 16 bit per color channel ) of the image.
	 * 
	 * @param bufferedImage
	 * @param fileInfoVariables
	 * @return
	 */
	private ImageStack CropStitchedRGB48Image(BufferedImage[] bufferedImage, IDAFileInfo fileInfoVariables)
	{
		Object[] croppedImages = null;		
		// Crops each colour plane in place in the passed array and returns a three-slice stack
		// named Red, Green and Blue.
		int[] cropPoints = CalculateCropPointsForStitchedImage(fileInfoVariables);
		int actualImageWidth = cropPoints[0];
		int actualImageHeight = cropPoints[1];
		for(int i=0; i<bufferedImage.length; i++)
		{
			BufferedImage croppedImage = GetCroppedImage(cropPoints,bufferedImage[i]);
			bufferedImage[i] = croppedImage;
		}
		ImageStack imageStack = new ImageStack(actualImageWidth,actualImageHeight);
		croppedImages = (Object[])util.readRGB48BufferedImage(bufferedImage);

		imageStack.addSlice("Red", croppedImages[0]);
		imageStack.addSlice("Green", croppedImages[1]);
		imageStack.addSlice("Blue", croppedImages[2]);
		return imageStack;
	}

	/**
	 * function to return cropped version of the unstitched image. 
	 * 
	 * @param bufferedImage
	 * @param fileInfoVariables
	 * @param areaId
	 * @param areaMap
	 * @param isValidArea
	 * @return
	 */
	private ImageStack CropUnstitchedImage(BufferedImage bufferedImage,IDAFileInfo fileInfoVariables,int areaId,int[][] areaMap,CustomBoolean isValidArea) 	{		
		ImageStack imageStack = null;		
		// A width or height below one means the area lies outside the crop; then isValidArea is
		// marked invalid and null is returned.
		int[] cropPoints = CalculateCropPointsForUnstitchedImage(fileInfoVariables,areaId,areaMap);
		int actualImageWidth = cropPoints[0];
		int actualImageHeight = cropPoints[1];
		if(actualImageWidth > 0 && actualImageHeight>0) {
			BufferedImage croppedImage = GetCroppedImage(cropPoints,bufferedImage); 
			imageStack = new ImageStack(actualImageWidth,actualImageHeight);		
			imageStack.addSlice(null,readBufferedImage(fileInfoVariables,croppedImage));
		}
		else
		isValidArea.setValidArea(false);
		return imageStack;
	}

	/**
	 * function to return cropped version of the unstitched image for the virtual stack,
	 * or the image itself when the area lies outside the cropped region.
	 * 
	 * @param bufferedImage
	 * @param fileInfoVariables
	 * @param areaId
	 * @param areaMap
	 * @param isValidArea
	 * @return
	 */
	public BufferedImage CropUnstitchedImageVS(BufferedImage bufferedImage,IDAFileInfo fileInfoVariables,int areaId,int[][] areaMap,CustomBoolean isValidArea) {
		int[] cropPoints = CalculateCropPointsForUnstitchedImage(fileInfoVariables,areaId,areaMap);
		int actualImageWidth = cropPoints[0];
		int actualImageHeight = cropPoints[1];
		if(actualImageWidth > 0 && actualImageHeight>0)
			return GetCroppedImage(cropPoints,bufferedImage);
		isValidArea.setValidArea(false);
		return bufferedImage;
	}

	private Object[] CropUnstitchedRGB48ImageVS(BufferedImage[] bufferedImageData,IDAFileInfo fileInfoVariables,int areaId,int[][] areaMap, CustomBoolean isValidArea)
	{
		Object[] croppedImages = null;		
		// Returns the three cropped planes, or null with isValidArea marked invalid when the area
		// is outside the crop.
		int[] cropPoints = CalculateCropPointsForUnstitchedImage(fileInfoVariables,areaId,areaMap);
		int actualImageWidth = cropPoints[0];
		int actualImageHeight = cropPoints[1];
		if(actualImageWidth > 0 && actualImageHeight>0) {
			for(int i=0; i<bufferedImageData.length; i++)
			{
				BufferedImage croppedImage = GetCroppedImage(cropPoints,bufferedImageData[i]);
				bufferedImageData[i] = croppedImage;
			}
			croppedImages = (Object[])util.readRGB48BufferedImage(bufferedImageData);
		}
		else
		isValidArea.setValidArea(false);
		return croppedImages;
	}

	private ImageStack CropUnstitchedRGB48Image(BufferedImage[] bufferedImageData,IDAFileInfo fileInfoVariables,int areaId,int[][] areaMap, CustomBoolean isValidArea)
	{
		ImageStack croppedImageStack = null;
		Object[] croppedImages = null;		
		// Works as CropUnstitchedRGB48ImageVS does but returns a three-slice stack, and null when
		// the area is outside the crop.
		int[] cropPoints = CalculateCropPointsForUnstitchedImage(fileInfoVariables,areaId,areaMap);
		int actualImageWidth = cropPoints[0];
		int actualImageHeight = cropPoints[1];
		if(actualImageWidth > 0 && actualImageHeight>0) {
			for(int i=0; i<bufferedImageData.length; i++)
			{
				BufferedImage croppedImage = GetCroppedImage(cropPoints,bufferedImageData[i]);
				bufferedImageData[i] = croppedImage;
			}
			croppedImageStack  = new ImageStack(actualImageWidth,actualImageHeight);
			croppedImages = (Object[])util.readRGB48BufferedImage(bufferedImageData);
			croppedImageStack.addSlice("Red", croppedImages[0]);
			croppedImageStack.addSlice("Green", croppedImages[1]);
			croppedImageStack.addSlice("Blue", croppedImages[2]);
		}
		else
		isValidArea.setValidArea(false);
		return croppedImageStack;
	}

	 /**
	  * function to return buffered image of the area passed.
	  * @param coordinates width, height and source corners of the area
	  * @param bufferedData
	  * @return
	  */
	private BufferedImage GetCroppedImage(int[] coordinates,BufferedImage bufferedData) 	{
		// The coordinates are [width, height, sx1, sy1, sx2, sy2] with inclusive end corners;
		// drawImage takes its far corners as exclusive, so one is added to them and the source
		// rectangle is copied one to one into a new image of width x height with the source's
		// image type.
		BufferedImage croppedImage = null;
		croppedImage = new BufferedImage(coordinates[0],coordinates[1],bufferedData.getType());
		Graphics g = croppedImage.getGraphics();
		// Example: [76, 600, 0, 250, 75, 849] copies source x 0 to 75 and y 250 to 849 into a 76 x
		// 600 image.
		g.drawImage(bufferedData,0,0,coordinates[0],coordinates[1],coordinates[2],coordinates[3],coordinates[4]+1,coordinates[5]+1,null);
		g.dispose();
		return croppedImage;
	}

	 /**
	  * 
	  * function to calculate the crop points for stitched image.
	  * 
	  * @param fileInfoVariables
	  * @return
	  */
	private int[] CalculateCropPointsForStitchedImage(IDAFileInfo fileInfoVariables) 	{		
		// Returns [width, height, startX, startY, endX, endY] relative to the level's top-left,
		// with inclusive ends. The start is clamped to the level, the end is the start plus the
		// size minus one, and the end is then clamped too. Example: a level at (0, 0) sized 2000 x
		// 1500 with crop x 300, y 250, width 800, height 600 gives [800, 600, 300, 250, 1099,
		// 849]. With crop x 1500, the end 2299 is clamped to 1999 and the width becomes 500.
		int[] croppedImageCoordinates = new int[6];
		// A copy, so clamping does not change croppedlevelImageSize.
		int[] originalImageOffset = new int[4];
		originalImageOffset[0] = fileInfoVariables.croppedlevelImageSize[0];
		originalImageOffset[1] = fileInfoVariables.croppedlevelImageSize[1];
		originalImageOffset[2] = fileInfoVariables.croppedlevelImageSize[2];
		originalImageOffset[3] = fileInfoVariables.croppedlevelImageSize[3];
		int levelsStartX = (int)fileInfoVariables.levelImageSize.x;
		int levelsStartY = (int)fileInfoVariables.levelImageSize.y;

		CheckCornerShiftforCropping(fileInfoVariables,originalImageOffset,true);

		int levelOffsetX = originalImageOffset[0] - levelsStartX;
		int levelOffsetY = originalImageOffset[1] - levelsStartY;
		// Indexes 0 and 1 now hold the end corner, so the second clamp works on the end.
		originalImageOffset[0] = levelOffsetX+originalImageOffset[2]-1;
		originalImageOffset[1] = levelOffsetY+originalImageOffset[3]-1;

		CheckCornerShiftforCropping(fileInfoVariables,originalImageOffset,false);

		int levelEndX = (originalImageOffset[0]);
		int levelEndY = (originalImageOffset[1]);		
		croppedImageCoordinates[0] = (levelEndX-levelOffsetX)+1;
		croppedImageCoordinates[1] = (levelEndY-levelOffsetY)+1;
		croppedImageCoordinates[2] = levelOffsetX;
		croppedImageCoordinates[3] = levelOffsetY;
		croppedImageCoordinates[4] = levelEndX;
		croppedImageCoordinates[5] = levelEndY;		 
		return croppedImageCoordinates;
	}

	/**
	 * 
	 * function to calculate the crop points for unstitched image.
	 * 
	 * @param fileInfoVariables
	 * @param currentArea
	 * @param areaMap
	 * @return
	 */
	private int[] CalculateCropPointsForUnstitchedImage(IDAFileInfo fileInfoVariables,int currentArea,int[][] areaMap)
	{
		// Finds this area's row and column in the grid, clips the level-relative crop to the
		// area's bounds, then moves it into area coordinates. Example: the level is at (0, 0) and
		// sized 2000 x 1500, areas are 1024 x 1024, and the crop is x 300, y 250, width 800,
		// height 600. The area at row 0, column 1 gives [76, 600, 0, 250, 75, 849]. The area at
		// row 1, column 0 gives a height of -174; callers treat a width or height below one as an
		// area outside the crop.
		int[] areaPosition = new int[2];
		// When areaId is not found in areaMap, the position stays at row 0, column 0.
		GetAreaPositionInLevel(fileInfoVariables,currentArea,areaMap,areaPosition);
		int rows = areaPosition[0];
		int columns = areaPosition[1];
		int levelsStartX = (int)fileInfoVariables.areaImageSize.x;
		int levelsStartY = (int)fileInfoVariables.areaImageSize.y;
		int startXForOriginalImage = (columns*((int)fileInfoVariables.areaImageSize.width));
		int startYForOriginalImage = (rows*((int)fileInfoVariables.areaImageSize.height));
		int EndXForOriginalImage = startXForOriginalImage+(int)fileInfoVariables.areaImageSize.width -1;
		int EndYForOriginalImage = startYForOriginalImage+(int)fileInfoVariables.areaImageSize.height -1;
		int[] originalImageOffset = new int[4];
		originalImageOffset[0] = fileInfoVariables.croppedlevelImageSize[0];
		originalImageOffset[1] = fileInfoVariables.croppedlevelImageSize[1];
		originalImageOffset[2] = fileInfoVariables.croppedlevelImageSize[2];
		originalImageOffset[3] = fileInfoVariables.croppedlevelImageSize[3];

		CheckCornerShiftforCropping(fileInfoVariables,originalImageOffset,true);

		int levelOffsetX = originalImageOffset[0] - (int)fileInfoVariables.levelImageSize.x;
		int levelOffsetY = originalImageOffset[1] - (int)fileInfoVariables.levelImageSize.y;
		originalImageOffset[0] = levelOffsetX+originalImageOffset[2]-1;
		originalImageOffset[1] = levelOffsetY+originalImageOffset[3]-1;

		CheckCornerShiftforCropping(fileInfoVariables,originalImageOffset,false);

		// clip the cropped region to the bounds of this area
		if(startXForOriginalImage>levelOffsetX)
			levelOffsetX = startXForOriginalImage;
		if(startYForOriginalImage>levelOffsetY)
			levelOffsetY = startYForOriginalImage;
		int cropEndX = levelOffsetX+originalImageOffset[2]-1;
		if(cropEndX>EndXForOriginalImage)
			cropEndX = EndXForOriginalImage;
		int cropEndY = levelOffsetY+originalImageOffset[3]-1;
		if(cropEndY>EndYForOriginalImage)
			cropEndY = EndYForOriginalImage;
		// The end is also bounded by the crop's clamped end corner. For an area wholly right of or
		// below the crop, this puts the end before the start, which gives the non-positive size.
		if(originalImageOffset[0]<cropEndX)
			cropEndX = originalImageOffset[0];
		if(originalImageOffset[1]<cropEndY)
			cropEndY = originalImageOffset[1];

		// translate into the coordinates of this area
		int imageStartXAfterTransform = levelOffsetX-(columns*((int)fileInfoVariables.areaImageSize.width));
		int imageStartYAfterTransform = levelOffsetY-(rows*((int)fileInfoVariables.areaImageSize.height));
		int imageEndXAfterTransform = cropEndX-(columns*((int)fileInfoVariables.areaImageSize.width));
		int imageEndYAfterTransform = cropEndY-(rows*((int)fileInfoVariables.areaImageSize.height));
		int[] croppedImageCoordinates = new int[6];
		croppedImageCoordinates[0] = (imageEndXAfterTransform-imageStartXAfterTransform) + 1;
		croppedImageCoordinates[1] = (imageEndYAfterTransform-imageStartYAfterTransform) + 1;
		croppedImageCoordinates[2] = imageStartXAfterTransform;
		croppedImageCoordinates[3] = imageStartYAfterTransform;
		croppedImageCoordinates[4] = imageEndXAfterTransform;
		croppedImageCoordinates[5] = imageEndYAfterTransform;
		return croppedImageCoordinates;
	}

	 /**
	  *  this function to determine the area coxrdinates at the image pyramid level.
	  * 
	  * @param fileInfoVariables
	  * @param currentArea
	  * @param areaMap
	  * @param areaPosition
	  */
	private void GetAreaPositionInLevel(IDAFileInfo fileInfoVariables,int currentArea,int[][] areaMap, int[] areaPosition){
		// The grid size is the level size over the area size, rounded up, and areaMap is read as
		// [row][column]. The first cell equal to currentArea gives the position; areaPosition is
		// left untouched when none matches. Example: a 2500 x 1800 level with 1024 x 1024 areas
		// scans 2 rows of 3 cells.
		int rows,columns;
		rows = (int)Math.ceil((double)fileInfoVariables.height/(double)fileInfoVariables.areaImageSize.height);
		columns = (int)Math.ceil((double)fileInfoVariables.width/(double)fileInfoVariables.areaImageSize.width);
		for(int i=0; i<rows;i++){
			for(int j=0; j<columns;j++)	{
				if(currentArea == areaMap[i][j])
				{
					areaPosition[0] = i;
					areaPosition[1] = j;
					return;
				}
			}
		}
	}
	 
	/**
	  * to make necessary adjustment in the corner of the image during the seek to the crop points.
	  * @param fileInfoVariables
	  * @param originalImageOffset
	  * @param isStart
	  */
	private void CheckCornerShiftforCropping(IDAFileInfo fileInfoVariables,int[] originalImageOffset,boolean isStart){
		// Clamps indexes 0 and 1 of the array in place: on the start pass up to the level's
		// top-left, otherwise down to its bottom-right, both inclusive. Example: for a level at
		// (0, 0) sized 2000 x 1500, a start of (-20, 10) becomes (0, 10) and an end of (2100, 900)
		// becomes (1999, 900).
		int levelsStartX = (int)fileInfoVariables.levelImageSize.x;
		int levelsStartY = (int)fileInfoVariables.levelImageSize.y;
		int levelEndX = levelsStartX + (int)fileInfoVariables.levelImageSize.width -1;
		int levelEndY = levelsStartY + (int)fileInfoVariables.levelImageSize.height -1;
		if (isStart){
			if(originalImageOffset[0] < levelsStartX)
				originalImageOffset[0] = levelsStartX;
			if(originalImageOffset[1]<levelsStartY)
				originalImageOffset[1] = levelsStartY;
		}
		else
		{
			if(originalImageOffset[0]>levelEndX)
				originalImageOffset[0] = levelEndX;
			if(originalImageOffset[1]>levelEndY)
				originalImageOffset[1] = levelEndY;
		}
	}


	/**
	 * Wraps one area's decoded pixels at area size, with the same type choices as prepareToStitch.
	 * channelIndex matters only for RGB48, unknown types give null, and the pixel array must not
	 * be longer than the area.
	 */
	public BufferedImage GetBufferedImage(Object pixels,IDAFileInfo fileInfoVariables,int channelIndex) {
		Object[] pixelsR48;
		BufferedImage stitchedImage;
		int areaHeight = (int) fileInfoVariables.areaImageSize.height;
		int areaWidth = (int) fileInfoVariables.areaImageSize.width;
		switch (fileInfoVariables.fileType) {
		case FileInfo.GRAY8:
			byte[] eightBitPixels = (byte[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_BYTE_GRAY);
			System.arraycopy(eightBitPixels, 0, ((DataBufferByte) stitchedImage.getRaster().getDataBuffer()).getData(), 0, eightBitPixels.length);
			break;
		case 1:
			short[] sixteenBitPixels = (short[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_USHORT_GRAY);
			System.arraycopy(sixteenBitPixels, 0, ((DataBufferUShort) stitchedImage.getRaster().getDataBuffer()).getData(), 0, sixteenBitPixels.length);
			break;
		case FileInfo.RGB:
			int[] intPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(intPixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, intPixels.length);
			break;
		case IDAFileInfo.RED:
			int[] redPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(redPixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, redPixels.length);
			break;
		case IDAFileInfo.GREEN:
			int[] greenPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(greenPixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, greenPixels.length);
			break;
		case IDAFileInfo.BLUE:
			int[] bluePixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(bluePixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, bluePixels.length);
			break;
		case FileInfo.BGR:
			int[] bgrPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(bgrPixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, bgrPixels.length);
			break;
		case FileInfo.RGB48:
			pixelsR48 = (Object[]) pixels;
			short[] plane = (short[]) pixelsR48[channelIndex];
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_USHORT_GRAY);
			System.arraycopy(plane, 0, ((DataBufferUShort) stitchedImage.getRaster().getDataBuffer()).getData(), 0, plane.length);
			break;
		default:
			stitchedImage = null;
			break;
		}
		return stitchedImage;
	}

	/**
	 * Works as GetBufferedImage does, but when the record is cropped the image size comes from
	 * this area's crop points, so the pixels must already be cropped to that size.
	 */
	public BufferedImage GetCroppedBufferedImage(Object pixels,IDAFileInfo fileInfoVariables,int channelIndex,int areaid,int[][] areaMap)
	{
		Object[] pixelsR48;
		BufferedImage stitchedImage;
		int areaHeight = (int) fileInfoVariables.areaImageSize.height;
		int areaWidth = (int) fileInfoVariables.areaImageSize.width;
		if(IsImageCropped(fileInfoVariables)){
			int[] cropPoints = CalculateCropPointsForUnstitchedImage(fileInfoVariables,areaid,areaMap);
			areaHeight = cropPoints[1];
			areaWidth = cropPoints[0];
		}
		switch (fileInfoVariables.fileType) {
		case FileInfo.GRAY8:
			byte[] eightBitPixels = (byte[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_BYTE_GRAY);
			System.arraycopy(eightBitPixels, 0, ((DataBufferByte) stitchedImage.getRaster().getDataBuffer()).getData(), 0, eightBitPixels.length);
			break;
		case 1:
			short[] sixteenBitPixels = (short[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_USHORT_GRAY);
			System.arraycopy(sixteenBitPixels, 0, ((DataBufferUShort) stitchedImage.getRaster().getDataBuffer()).getData(), 0, sixteenBitPixels.length);
			break;
		case FileInfo.RGB:
			int[] intPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(intPixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, intPixels.length);
			break;
		case IDAFileInfo.RED:
			int[] redPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(redPixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, redPixels.length);
			break;
		case IDAFileInfo.GREEN:
			int[] greenPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(greenPixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, greenPixels.length);
			break;
		case IDAFileInfo.BLUE:
			int[] bluePixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(bluePixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, bluePixels.length);
			break;
		case FileInfo.BGR:
			int[] bgrPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(bgrPixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, bgrPixels.length);
			break;
		case FileInfo.RGB48:
			pixelsR48 = (Object[]) pixels;
			short[] plane = (short[]) pixelsR48[channelIndex];
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_USHORT_GRAY);
			System.arraycopy(plane, 0, ((DataBufferUShort) stitchedImage.getRaster().getDataBuffer()).getData(), 0, plane.length);
			break;
		default:
			stitchedImage = null;
			break;
		}
		return stitchedImage;
	}
	
	/**
	 * Sized to the whole level, or with fromVS to the width and height of croppedlevelImageSize,
	 * for the virtual-stack preview of a stitched level.
	 */
	public BufferedImage GetStitchedBufferedImage(Object pixels,IDAFileInfo fileInfoVariables,int channelIndex,boolean fromVS)
	{
		Object[] pixelsR48;
		BufferedImage stitchedImage;
		int areaHeight = (int) fileInfoVariables.levelImageSize.height;
		int areaWidth = (int) fileInfoVariables.levelImageSize.width;
		if(fromVS){
			areaHeight = fileInfoVariables.croppedlevelImageSize[3];
			areaWidth = fileInfoVariables.croppedlevelImageSize[2];
		}
		switch (fileInfoVariables.fileType) {
		case FileInfo.GRAY8:
			byte[] eightBitPixels = (byte[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_BYTE_GRAY);
			System.arraycopy(eightBitPixels, 0, ((DataBufferByte) stitchedImage.getRaster().getDataBuffer()).getData(), 0, eightBitPixels.length);
			break;
		case 1:
			short[] sixteenBitPixels = (short[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_USHORT_GRAY);
			System.arraycopy(sixteenBitPixels, 0, ((DataBufferUShort) stitchedImage.getRaster().getDataBuffer()).getData(), 0, sixteenBitPixels.length);
			break;
		case FileInfo.RGB:
			int[] intPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(intPixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, intPixels.length);
			break;
		case IDAFileInfo.RED:
			int[] redPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(redPixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, redPixels.length);
			break;
		case IDAFileInfo.GREEN:
			int[] greenPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(greenPixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, greenPixels.length);
			break;
		case IDAFileInfo.BLUE:
			int[] bluePixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(bluePixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, bluePixels.length);
			break;
		case FileInfo.BGR:
			int[] bgrPixels = (int[]) pixels;
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_INT_RGB);
			System.arraycopy(bgrPixels, 0, ((DataBufferInt) stitchedImage.getRaster().getDataBuffer()).getData(), 0, bgrPixels.length);
			break;
		case FileInfo.RGB48:
			pixelsR48 = (Object[]) pixels;
			short[] plane = (short[]) pixelsR48[channelIndex];
			stitchedImage = new BufferedImage(areaWidth, areaHeight,BufferedImage.TYPE_USHORT_GRAY);
			System.arraycopy(plane, 0, ((DataBufferUShort) stitchedImage.getRaster().getDataBuffer()).getData(), 0, plane.length);
			break;
		default:
			stitchedImage = null;
			break;
		}
		return stitchedImage;
	}

	/**
	 * Only stores the two counts; GetNumOfSelectedImage and GetNumOfOpenedImage return them.
	 */
	public void userSelectionAndImageInfo(int numOfImagesSelected, int numOfImagesOpened)
	{
		this.numOfImagesSelected = numOfImagesSelected;
		this.numOfImagesOpened = numOfImagesOpened;
	}
	
	public int GetNumOfSelectedImage()
	{
		return numOfImagesSelected;
	}
	
	public int GetNumOfOpenedImage()
	{
		return numOfImagesOpened;
	}

}
