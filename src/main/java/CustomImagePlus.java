/*
 * Presents an ImageJ image whose virtual stack is filled on demand from a shared decoder instead
 * of holding every slice in memory. setSlice stores the requested slice in nextIdx and then calls
 * readAndUpdateImage for a single area, or readAndUpdateStitchedImage when the stack stitches all
 * areas of a level. Each reader decodes a window of up to five images around the request through
 * the JNI layer, writes their pixels into the CustomVirtualStack, and puts dummyObj in every slice
 * outside the window. On success it sets prevIdx, the slice that super.setSlice then shows. The
 * current file type lives in idaFi, while oldFileType keeps the type from construction so that
 * 48-bit RGB data is still decoded correctly after MergeRGB changes the type to RGB. OPENED and
 * CLOSED events keep a count of shown images on the decoder, and the decoder is closed when the
 * last shown image closes.
 */
import ij.CompositeImage;
import ij.IJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Line;
import ij.gui.StackWindow;
import ij.io.FileInfo;
import ij.measure.Calibration;
import ij.plugin.frame.Recorder;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;
import ij.process.LUT;
import ij.process.ShortProcessor;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

import jp.co.sellerex.viewer.exception.IDAException;
import jp.co.sellerex.viewer.ui.ImageCloseHandler;
import jp.co.sellerex.viewer.util.PluginUtil;

public class CustomImagePlus extends ImagePlus 
{

	/**
	 * This field is shared by every instance. The static addImageListener stores at most one
	 * element, and notifyListeners reads element 0.
	 */
	private static Vector listeners = new Vector();
	public IDADecoder idaDecoder;
	/**
	 * These indices are zero-based. The readers build the map key from them plus one, so group 0
	 * and level 2 give the key "1_3".
	 */
	public int grpIdx=0;
	public int lvlIdx=0;
	public int areaIdx=0;
	public IDA_JNILayer idalJniLayer;
	public IDAFileInfo idaFi;

	/**
	 * Holds the pixels of the read window, indexed by idx-firstIdx. Five entries are enough
	 * because the window never spans more than five images.
	 */
	Object[] arrPixelObj = new Object[5];
	/**
	 * dummyObj is an Object[], so any slice holding it passes the instanceof Object[] check in the
	 * readers and is read again when it comes back into the window.
	 */
	Object[] dummyObj = new Object[10];

	/**
	 * nextIdx is the slice asked for by setSlice, and prevIdx is the last slice read successfully.
	 * A failed read leaves prevIdx unchanged, and while prevIdx is 0 both readers return at once.
	 */
	int prevIdx = 1;
	int nextIdx = 1;

	CustomVirtualStack vs = null;
	ImagePlus imgp=null;
	/**
	 * idaFi.fileType can be changed later by setFileType, MergeRGB or the decoder, so the type
	 * from construction is kept here for the RGB48 checks.
	 */
	int oldFileType = 1;
	PluginUtil util = null;
	/**
	 * Per-channel LUTs used by getProcessor. When this is null, no LUT is applied.
	 */
	LUT[] luts = null;


	/**
	 * The stack must be a CustomVirtualStack, or the cast throws ClassCastException. The
	 * constructor links the stack back to this image so the two can work together.
	 */
	public CustomImagePlus(String title, ImageStack stack,IDADecoder idaDecoder,IDAFileInfo fi,int gIdx,int lIdx,int aIdx)
	{
		super(title,stack);
		vs = (CustomVirtualStack)stack;
		this.idaDecoder = idaDecoder;
		grpIdx = gIdx;
		lvlIdx = lIdx;
		areaIdx = aIdx;
		idaFi = fi;
		oldFileType = idaFi.fileType;
		util = new PluginUtil();
		idalJniLayer = idaDecoder.idalJniLayer;

		vs.SetCustomImagePlus(this);	
		addImageListener(new ImageCloseHandler()); //To listen to ImagePlus close handler
	}

	/**
	 * Same as the other constructor, but with areaIdx set to 0.
	 */
	public CustomImagePlus(String title, ImageStack stack,IDADecoder idaDecoder,IDAFileInfo fi,int gIdx,int lIdx)
	{
		super(title,stack);
		vs = (CustomVirtualStack)stack;
		this.idaDecoder = idaDecoder;
		grpIdx = gIdx;
		lvlIdx = lIdx;
		areaIdx = 0;
		idaFi = fi;
		oldFileType = idaFi.fileType;
		util = new PluginUtil();
		idalJniLayer = idaDecoder.idalJniLayer;

		vs.SetCustomImagePlus(this);	
		addImageListener(new ImageCloseHandler()); //To listen to ImagePlus close handler
	}

	/**
	 * Copies the display range of slice i+1 into luts[i], so LUT 0 takes the min and max of slice
	 * 1. The array passed in is changed in place and kept by reference. An entry whose slice gives
	 * no processor keeps its own range.
	 */
	public void setLUTs(LUT[] luts)
	{
		int count = luts.length;
		ImageProcessor ip = null;
		for(int i=0;i<count;i++)
		{
			ip = vs.getProcessor(i+1);
			if(ip != null)
			{
				luts[i].min = ip.getMin();
				luts[i].max = ip.getMax();
			}
		}
		this.luts = luts;
	}

	/**
	 * Copies references only, so the copy shares the decoder, stack, pixel arrays and idaFi with
	 * cip. The ImagePlus stack and title are not set here, and luts is not copied; createImagePlus
	 * assigns luts afterwards.
	 */
	public CustomImagePlus(CustomImagePlus cip)
	{
		this.idaDecoder = cip.idaDecoder;
		this.grpIdx = cip.grpIdx; 	
		this.lvlIdx = cip.lvlIdx; 
		this.areaIdx = cip.areaIdx; 
		this.idalJniLayer = cip.idalJniLayer; 
		this.idaFi = cip.idaFi;
		this.arrPixelObj = cip.arrPixelObj; 
		this.dummyObj = cip.dummyObj; 
		this.prevIdx = cip.prevIdx; 
		this.nextIdx = cip.nextIdx; 
		this.vs = cip.vs;
		this.oldFileType = cip.oldFileType;
		this.util = cip.util;
	}


	/**
	 * Builds a copy that carries over the type, calibration, Info property and LUTs. The copy
	 * receives a clone of the original FileInfo with directory and url cleared.
	 */
	public CustomImagePlus createImagePlus() 
	{
		CustomImagePlus impT = new CustomImagePlus(this);
		impT.setType(getType());
		impT.setCalibration(getCalibration());
		String info = (String)getProperty("Info");
		if (info!=null)
			impT.setProperty("Info", info);
		FileInfo fi = getOriginalFileInfo();
		FileInfo fi2 = null;
		if (fi!=null) {
			fi2 = (FileInfo)fi.clone();
			fi2.directory = null;
			fi2.url = null;
			impT.setFileInfo(fi2);
		}
		impT.luts = this.luts;
		return impT;
	}

	/**
	 * Builds a stack of channels*slices*frames slices, so 2*3*4 gives 24. A processor of the
	 * requested depth supplies a blank array for slice 1 while the new image is constructed, and
	 * slice 1 is then set back to null. A depth other than 8, 16, 24 or 32 throws
	 * IllegalArgumentException.
	 */
	public CustomImagePlus createHyperStack(String title, int channels, int slices, int frames, int bitDepth)
	{
		int size = channels*slices*frames;
		CustomVirtualStack stack2 = new CustomVirtualStack(width, height, vs.getColorModel(), "", idaDecoder , idaFi , false);
		stack2.InitStack(size);

		ImageProcessor ip2 = null;
		Object pixels2 = null;
		switch (bitDepth) {
		case 8:
			ip2 = new ByteProcessor(width, height);
			break;
		case 16:
			ip2 = new ShortProcessor(width, height);
			break;
		case 24:
			ip2 = new ColorProcessor(width, height);
			break;
		case 32:
			ip2 = new FloatProcessor(width, height);
			break;
		default:
			throw new IllegalArgumentException("Invalid bit depth");
		}
		pixels2 = ip2.getPixels();
		stack2.setPixels(pixels2,1);

		CustomImagePlus imp2 = new CustomImagePlus(title, stack2, this.idaDecoder,this.idaFi,this.grpIdx,this.lvlIdx);
		stack2.setPixels(null, 1);		
		imp2.setDimensions(channels, slices, frames);
		imp2.setCalibration(this.getCalibration());
		imp2.setOpenAsHyperStack(false);

		return imp2;
	}

	/**
	 * Any processor that is already a ShortProcessor or FloatProcessor is kept in both branches.
	 * Only a missing processor or one of the wrong byte or colour kind is rebuilt from the current
	 * image.
	 */
	void setupProcessor()
	{
		int ft = getFileType();
		// colour file types (RGB, BGR, red, green, blue) need a ColorProcessor
		if ((ft==FileInfo.RGB)||(ft==FileInfo.BGR)
				|| (ft==IDAFileInfo.RED)|| (ft==IDAFileInfo.GREEN)|| (ft==IDAFileInfo.BLUE)) {
			if (ip==null || (ip instanceof ByteProcessor))
				ip = new ColorProcessor(getImage());
		} else {
			if (ip==null || (ip instanceof ColorProcessor))
				ip = new ByteProcessor(getImage());
		}
		// An area ROI limits the processor to its bounding box. Any other ROI, or none, clears the
		// processor's ROI.
		if (roi!=null&&roi.isArea())
			ip.setRoi(roi.getBounds());
		else
			ip.resetRoi();
	}


	/**
	 * Returns null while there is neither a processor nor an image. Otherwise it prepares the
	 * processor, applies the LUT of the channel shown, sets the calibration table and notifies the
	 * macro recorder.
	 */
	@Override
	public ImageProcessor getProcessor()
	{
		ImageProcessor ip2 = null;
		if (ip==null && img==null)
			return null;
			else {
				setupProcessor();
				if (!compositeImage) 
				{
					ip.setLineWidth(Line.getWidth());
				} 

				if(getNChannels()!=0)
				{
					if(luts !=null)
					{
						// The channel is derived from prevIdx. With 3 channels, slice 1 gives
						// (1%3)-1 = 0, slice 3 gives -1 and wraps to channel 2, and slice 4 gives
						// 0 again.
						int temp = (prevIdx%getNChannels()) - 1;
						int channelNo = (temp < 0 )? getNChannels()-1 : temp;
						ip.setColorModel(luts[channelNo]);
						ip.setMinAndMax(luts[channelNo].min,luts[channelNo].max);				
						// The AWT image is rebuilt so the new LUT and display range show up.
						img = ip.createImage();
					}
				}
				Calibration cal = getCalibration();
				if (cal.calibrated())
					ip.setCalibrationTable(cal.getCTable());
				else
					ip.setCalibrationTable(null);
				if (Recorder.record) {
					Recorder recorder = Recorder.getInstance();
					if (recorder != null)
						recorder.imageUpdated(this);
				}
				ip2 = ip;
			}
			return ip2;
	}

	public CustomVirtualStack getCVStack()
	{
		return vs;
	}

	/**
	 * Takes slices 1, 2 and 3 as red, green and blue, merges them into one RGB slice, and puts
	 * that slice into a new stack as slice 1. The old stack and the file type are replaced only at
	 * the end.
	 */
	public void MergeRGB()
	{
		ImageStack stack = new ImageStack(vs.widthS,vs.heightS);
		stack.addSlice("Red", vs.getPixels(1));
		stack.addSlice("Green", vs.getPixels(2));
		stack.addSlice("Blue", vs.getPixels(3));

		ImagePlus imp = new ImagePlus(getTitle(),stack);
		ImagePlus imp2 = new CompositeImage(imp,ij.CompositeImage.COMPOSITE);
		ImageConverter conv = new ImageConverter(imp2);
		conv.convertToRGB();

		// Slice count and colour model are taken from the current image before setStack replaces
		// it. The new stack keeps the area mapping, the areas and the stitching flag of the old
		// one.
		CustomVirtualStack stack2 = new CustomVirtualStack(width, height, getProcessor().getColorModel(), "", idaDecoder , idaFi , vs.areaMappedtoRowCol,vs.area,vs.isStitching);

		stack2.InitStack(getNSlices()*getNFrames());
		String key = (grpIdx + 1) + "_"+ (lvlIdx + 1);
		// With no image keys for this group and level, the method stops here and the current stack
		// stays as it is.
		if(idaDecoder.GLtiffDimMap.get(key).size() == 0)
			return;
		Object[] imageKeys = idaDecoder.GLtiffDimMap.get(key).keySet().toArray();

		// Every slice starts as dummyObj and is named by its image key, so the key map must hold
		// at least nSlices*nFrames keys.
		for(int i=0;i<(getNSlices()*getNFrames());i++)
		{
			stack2.addCustomSlice(dummyObj);
			stack2.addSlice(imageKeys[i].toString());
		}

		stack2.setPixels(imp2.getImageStack().getPixels(1),1);
		setStack(stack2);
		setFileType(FileInfo.RGB);
		vs = stack2;
	}

	/**
	 * This static method hides the ImagePlus one, so the list is shared by every instance. Only
	 * the first close handler is kept, so the list does not grow with every image.
	 */
	public static void addImageListener(ImageListener listener) 
	{
		if (listeners.isEmpty())
			listeners.addElement(listener);
	}


	//------------------ readAndUpdateStitchedImage ------------------------- //
	
	public void readAndUpdateStitchedImage()
	{
		// The window is the same as in readAndUpdateImage: nextIdx 7 gives 5..9, and nextIdx 2
		// gives 1..5. The last index is clamped to the stack size, so a three-slice stack gives
		// 1..3.
		synchronized(vs)
		{
			if(prevIdx == 0) return;

			// Works through this local reference, so the loops keep writing to the stack found at
			// entry.
			CustomVirtualStack vs = this.vs;

			int current_slice_idx = nextIdx;

			int firstIdx = (current_slice_idx-2<=0)?1:current_slice_idx-2;
			int lastIdx = (current_slice_idx-2<=0)?5:current_slice_idx+2;
			lastIdx = (lastIdx>vs.getSize())?vs.getSize():lastIdx;

			String key = (grpIdx + 1) + "_"+ (lvlIdx + 1);
			if(idaDecoder.GLtiffDimMap.get(key).size() == 0)
				return;

			Object[] imageKeys = idaDecoder.GLtiffDimMap.get(key).keySet().toArray();
			AxisChannelStuct acs = null;
			IDA_AXIS_INFO[] axesAttached = null;
			String channelID = "";

			// Every area of the level is opened first, because each slice is stitched from all of
			// them. If an area, a body or the stitch fails, the read stops and prevIdx keeps the
			// slice shown; the areas opened are released in any case.
			int numOfAreas = idaDecoder.nAreas[this.grpIdx][this.lvlIdx];
			IDA_HAREA[] hareas = new IDA_HAREA[numOfAreas];
			IDA_HAREA harea = null;
			try {
			for(int areaIdx = 0; areaIdx < numOfAreas; areaIdx++)
			{
				harea = null;
				try {
					harea = idaDecoder.getArea(this.grpIdx, this.lvlIdx, areaIdx);

				} catch (IDAException e1) {
					e1.printStackTrace();
				}
				if(harea == null)
					return;
				hareas[areaIdx] = harea;			 

				IJ.showProgress(areaIdx,numOfAreas);
			}

			for(int idx = firstIdx; idx <= lastIdx; idx++)
			{
				IDA_HIMAGE himage = null;
				ByteBuffer[] arrImageBuff = new ByteBuffer[numOfAreas];
				ByteBuffer rawPixel = null;
				Object pixels = null;
				BufferedImage bi = null;
				int sliceToCheck = idx;

				// Slices that already hold a real pixel array are kept, and only placeholder
				// slices are decoded.
				if (vs.getActualPixels(sliceToCheck) instanceof Object[])
				{
					for(int i=0;i<numOfAreas;i++)
					{
						// The key and its axes and channel depend only on the slice, so every area
						// supplies one body for the same image.
						acs = idaDecoder.GLtiffDimMap.get(key).get(imageKeys[idx-1].toString());
						axesAttached = acs.axes;
						channelID = acs.channelId;
						himage = new IDA_HIMAGE();

						idalJniLayer.GetImage(idaDecoder.hAccessor, hareas[i], channelID, axesAttached, idaDecoder.nAxes, himage);
						rawPixel = null;
						try {
							rawPixel = idaDecoder.getImageBody(himage,idaFi);
						} catch (IDAException e) {
							e.printStackTrace();
						}
						if(rawPixel == null)
							return;
						arrImageBuff[i] = rawPixel;
						// Unless the image started as RGB48, the decoder updates idaFi's type from
						// the channel before stitching.
						if(oldFileType != FileInfo.RGB48)
							idaDecoder.setFileType(idaFi, channelID);
					}


					bi = null;
					// MergeRGB turned 48-bit RGB into RGB, so its colour planes are stitched apart.
					if(oldFileType == FileInfo.RGB48)
						pixels = stitchRGB48(hareas, arrImageBuff);
					else {
					try {
						// All area bodies are combined into one image, which is then cropped if
						// the file calls for it and turned back into a pixel array.
						bi = idaDecoder.stitchImages(hareas,arrImageBuff,idaFi , 0);					 
					} catch (IOException e) {
						e.printStackTrace();
					}
					catch (IDAException e) {
						e.printStackTrace();
					}
					if(bi == null)
						return;
 
					if(idaDecoder.IsImageCropped(idaFi))
					{
						bi = idaDecoder.CropStitchedImageVS(bi,idaFi);						 
					} 
					
					
					pixels = idaDecoder.readBufferedImage(idaFi, bi);
					}
					arrPixelObj[idx-firstIdx] = pixels;
					vs.setPixels(arrPixelObj[idx-firstIdx],idx);

				}
			}	

			// Clearing every slice outside the window keeps at most five slices holding pixels.
			for( int idx=1;idx<=vs.getSize();idx++)
			{	
				if(idx<firstIdx || idx>lastIdx)
				{
					vs.setPixels(dummyObj,idx);  //Set everything outside range to dummyObj
				}
			}

			} finally {
			// This runs on the early returns as well, and releases each area that was opened.
			for(int i = 0; i < hareas.length; i++)
				if(hareas[i] != null)
					this.idalJniLayer.ReleaseArea(idaDecoder.hAccessor, hareas[i]);
			}

			// Reached only after a full pass. Any early return inside the try skips it, so the
			// previous slice stays shown.
			prevIdx = nextIdx;
			System.gc();
		}
	}

	/**
	 * Stitches and crops the three colour planes of a 48-bit RGB slice as 16-bit images, then
	 * merges them into one RGB slice as MergeRGB does.
	 */
	private Object stitchRGB48(IDA_HAREA[] hareas, ByteBuffer[] bodies)
	{
		// The clone isolates the RGB48 type from the shared idaFi. Plane i of the clone is
		// stitched and cropped into a 16-bit slice, and the three slices are merged into one RGB
		// pixel array.
		IDAFileInfo rgb48 = (IDAFileInfo) idaFi.clone();
		rgb48.fileType = FileInfo.RGB48;
		ImageStack stack = new ImageStack(vs.widthS, vs.heightS);
		try {
			for (int i = 0; i < 3; i++) {
				BufferedImage bi = idaDecoder.stitchImages(hareas, bodies, rgb48, i);
				if (idaDecoder.IsImageCropped(rgb48))
					bi = idaDecoder.CropStitchedImageVS(bi, rgb48);
				stack.addSlice(null, util.read16BitBufferedImage(bi));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IDAException e) {
			e.printStackTrace();
		}
		ImagePlus imp = new CompositeImage(new ImagePlus(getTitle(), stack), ij.CompositeImage.COMPOSITE);
		new ImageConverter(imp).convertToRGB();
		return imp.getImageStack().getPixels(1);
	}

	//------------------------------------------------//

	//------------------ readAndUpdateImage ------------------------- //

	public void readAndUpdateImage()
	{
		synchronized(vs)
		{
			if(prevIdx==0)return;
			CustomVirtualStack vs = this.vs;

			// RGB48 keeps each image as three slices, so slice nextIdx belongs to image
			// (nextIdx+2)/3: slice 7 is the red plane of image 3.
			int current_slice_idx=(idaFi.fileType == FileInfo.RGB48)?(nextIdx+2)/3:nextIdx;
			// The read window covers up to five images around the requested one. Image 7 gives
			// 5..9, and image 2 gives 1..5. The window can never exceed five because arrPixelObj
			// has five entries indexed by idx-firstIdx.
			int firstIdx = current_slice_idx-2<=0?1:current_slice_idx-2;
			int lastIdx = current_slice_idx-2<=0?5:current_slice_idx+2;
			int size = vs.getSize();

			// RGB48 stores three slices per image
			int tempSize = (idaFi.fileType == FileInfo.RGB48)?((size/3)>0?(size/3):1):size;
			lastIdx = (lastIdx>tempSize)?tempSize:lastIdx;
			// Shifts a window that starts past the end back so it ends on the last image. With 6
			// images and image 9 requested, 7..11 becomes 2..6.
			firstIdx = firstIdx>=tempSize?((tempSize-4<=0)?1:(tempSize-4)):firstIdx;

			String key = (grpIdx + 1) + "_"+ (lvlIdx + 1);
			if(idaDecoder.GLtiffDimMap.get(key).size() == 0)
				return;

			Object[] imageKeys = idaDecoder.GLtiffDimMap.get(key).keySet().toArray();
			AxisChannelStuct acs = null;
			IDA_AXIS_INFO[] axesAttached = null;
			String channelID = "";

			// If the area or a body cannot be read, the read stops and prevIdx keeps the slice
			// shown; the area is released in any case.
			IDA_HAREA harea = null;
			try {
				// Only the single area areaIdx is read, and it is released in the finally block.
				harea = idaDecoder.getArea(grpIdx, lvlIdx, areaIdx);
			} catch (IDAException e1) {
				e1.printStackTrace();
			}	
			if(harea == null)
				return;

			try {
			for(int idx = firstIdx; idx <= lastIdx; idx++)
			{
				IDA_HIMAGE himage = null;
				ByteBuffer rawPixel = null;
				Object pixels = null;
				BufferedImage bi = null;
				// For RGB48, an image is checked through its green plane, so image 3 is checked at
				// slice 8.
				int sliceToCheck = (idaFi.fileType == FileInfo.RGB48)?idx*3-1:idx;
				if (vs.getActualPixels(sliceToCheck) instanceof Object[])
				{
					acs = idaDecoder.GLtiffDimMap.get(key).get(imageKeys[idx-1].toString());
					axesAttached = acs.axes;
					channelID = acs.channelId;
					himage = new IDA_HIMAGE();

					idalJniLayer.GetImage(idaDecoder.hAccessor, harea, channelID, axesAttached, idaDecoder.nAxes, himage);
					rawPixel = null;
					try {
						rawPixel = idaDecoder.getImageBody(himage,idaFi);
					} catch (IDAException e) {
						e.printStackTrace();
					}
					if(rawPixel == null)
						return;
					if(oldFileType != FileInfo.RGB48)
						idaDecoder.setFileType(idaFi, channelID);

					pixels = null;
					try {
						// Rewinds the body so decoding starts from its first byte.
						rawPixel.position(0);
						pixels = idaDecoder.getPixels(idaFi,rawPixel);

						if(idaDecoder.IsImageCropped(idaFi))
						{
							// When cropping is needed, the decoded pixels go to a BufferedImage,
							// are cropped to this area, and are read back into a pixel array.
							bi = idaDecoder.GetBufferedImage(pixels, idaFi, 0);
							CustomBoolean lbCropped = new CustomBoolean();
							bi = idaDecoder.CropUnstitchedImageVS(bi,idaFi,areaIdx,vs.areaMappedtoRowCol,lbCropped);  // call only for VS case.
							pixels = idaDecoder.readBufferedImage(idaFi,bi);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}

					if(idaFi.fileType != FileInfo.RGB48 && oldFileType != FileInfo.RGB48)
					{
						arrPixelObj[idx-firstIdx] = pixels;

						vs.setPixels(arrPixelObj[idx-firstIdx],idx);
					}
					else
					{
						try {
							// For RGB48, this class's own getPixels decodes the body into three
							// short planes, red, green and blue.
							pixels = getPixels(idaFi, rawPixel);
						} catch (IOException e) {
							e.printStackTrace();
						}
						arrPixelObj[idx-firstIdx] = pixels;
						Object[] pixelArray = (Object[])pixels;
						short[] rImg = (short[])pixelArray[0];
						short[] gImg = (short[])pixelArray[1];
						short[] bImg = (short[])pixelArray[2];						 
						// While the type is still RGB48, image 3 fills slices 7, 8 and 9. After
						// MergeRGB, the three planes are merged into a single RGB slice at idx.
						if(oldFileType == idaFi.fileType)
						{
							vs.setPixels(rImg,idx*3-2);
							vs.setPixels(gImg,idx*3-1);
							vs.setPixels(bImg,idx*3);
						}						 
						else
						{
							ImageStack stack = new ImageStack(vs.widthS,vs.heightS);
							stack.addSlice("Red", rImg);
							stack.addSlice("Green", gImg);
							stack.addSlice("Blue", bImg);

							ImagePlus imp = new ImagePlus(getTitle(),stack);
							ImagePlus imp2 = new CompositeImage(imp,ij.CompositeImage.COMPOSITE);
							ImageConverter conv = new ImageConverter(imp2);
							conv.convertToRGB();
							vs.setPixels(imp2.getImageStack().getPixels(1),idx);
						}

					}
				}
			}	

			for( int idx=1;idx<=vs.getSize();idx++)
			{
				boolean lbCondition = false;		 
				// For RGB48, the window is measured in slices, so images 2..4 keep slices 4..12.
				if(idaFi.fileType == FileInfo.RGB48)
					lbCondition = (idx<firstIdx*3-2 || idx>lastIdx*3);
				else
					lbCondition = (idx<firstIdx || idx>lastIdx);
				if(lbCondition)
				{				 
					vs.setPixels(dummyObj,idx);  //Set everything outside range to dummyObj
				}
			}

			} finally {
			this.idalJniLayer.ReleaseArea(idaDecoder.hAccessor, harea);
			}

			prevIdx = nextIdx;
			System.gc();
		}

	}

	//------------------------------------------------//

	public Object getPixels(IDAFileInfo fi, ByteBuffer rawPixel) throws IOException 
	{
		Object pixels = null;

		// FORMAT_RAW means uncompressed. The body is decoded as RGB48 while either the current type or
		// the type at construction is RGB48, since MergeRGB turns the current type into RGB.
		switch ((fi.fileType == FileInfo.RGB48)?FileInfo.RGB48:oldFileType) 
		{
		case FileInfo.GRAY8:
			if (fi.format==IDAFileInfo.FORMAT_RAW)
				pixels = util.read8bitImage(rawPixel);
			else
				pixels = util.read8bitCompressedImage(rawPixel, fi.format);
			break;

		// Case 1 uses the 16-bit readers.
		case 1:
			if (fi.format==IDAFileInfo.FORMAT_RAW)
				pixels = util.read16bitImage(rawPixel,idaDecoder.bytesPerPixel,idaDecoder.nPixels);
			else
				pixels = util.read16bitCompressedImage(rawPixel, fi.format);

			break;
		case FileInfo.RGB: 
			if (fi.format==IDAFileInfo.FORMAT_RAW)
				pixels = util.readRGBImage(rawPixel,idaDecoder.bytesPerPixel,idaDecoder.nPixels);
			else
				pixels = util.readRGBCompressedImage(rawPixel,idaDecoder.bytesPerPixel,idaDecoder.nPixels,oldFileType, fi.format);
			break;
		case FileInfo.BGR:
			if (fi.format==IDAFileInfo.FORMAT_RAW)
				pixels = util.readBGRImage(rawPixel,idaDecoder.bytesPerPixel,idaDecoder.nPixels);
			else
				pixels = util.readRGBCompressedImage(rawPixel,idaDecoder.bytesPerPixel,idaDecoder.nPixels,oldFileType, fi.format);
			break;
		case FileInfo.RGB48:
			if(fi.format==IDAFileInfo.FORMAT_RAW)
				pixels = util.readRGB48Image(rawPixel, idaDecoder.nPixels, fi.colorSpace);	
			else
				pixels = util.readRGB48CompressedImage(rawPixel, idaDecoder.nPixels, fi.format);
			break;
		case IDAFileInfo.RED:
			if (fi.format==IDAFileInfo.FORMAT_RAW)
				pixels = util.readRedImage(rawPixel,idaDecoder.bytesPerPixel,idaDecoder.nPixels);
			else
				pixels = util.readRGBCompressedImage(rawPixel,idaDecoder.bytesPerPixel,idaDecoder.nPixels,oldFileType, fi.format);
			break;
		case IDAFileInfo.GREEN:
			if (fi.format==IDAFileInfo.FORMAT_RAW)
				pixels = util.readGreenImage(rawPixel,idaDecoder.bytesPerPixel,idaDecoder.nPixels);
			else
				pixels = util.readRGBCompressedImage(rawPixel,idaDecoder.bytesPerPixel,idaDecoder.nPixels,oldFileType, fi.format);
			break;
		case IDAFileInfo.BLUE:
			if (fi.format==IDAFileInfo.FORMAT_RAW)
				pixels = util.readBlueImage(rawPixel,idaDecoder.bytesPerPixel,idaDecoder.nPixels);
			else
				pixels = util.readRGBCompressedImage(rawPixel,idaDecoder.bytesPerPixel,idaDecoder.nPixels,oldFileType, fi.format);
			break;

		}
		return pixels;
	}

	/**
	 * Sets the channel, slice and frame counts directly, then hands the new stack to ImagePlus.
	 */
	public void setStack(CustomVirtualStack vsNew, int nChannels, int nSlices, int nFrames) {
		int c = this.nChannels;
		if (IJ.debugMode) IJ.log("setStack: "+vsNew.getSize()+" "+nChannels+" ("+c+") "+nSlices+" "+nFrames+" "+isComposite());
		this.nChannels = nChannels;
		this.nSlices = nSlices;
		this.nFrames = nFrames;
		// Slices are read into the stack field, so it always follows the stack shown.
		this.vs = vsNew;
		setStack(null, vsNew);
	}

	/**
	 * The type is read from and written to idaFi, which is shared with every copy made by the copy
	 * constructor.
	 */
	public int getFileType(){return idaFi.fileType;}
	public void setFileType(int ft){idaFi.fileType = ft;}

	/**
	 * Records the request, reads the window around it, and shows prevIdx. That is the requested
	 * slice on success, or the last good slice on failure.
	 */
	@Override
	public synchronized void setSlice(int current_slice_idx) 
	{
		CustomVirtualStack vs = this.vs;
		nextIdx = current_slice_idx;
		if(vs.isStitching)
			readAndUpdateStitchedImage();	
		else
			readAndUpdateImage();
		super.setSlice(prevIdx);
		if (win instanceof StackWindow) {
			// Compares prevIdx with the stack index of the current position, (t-1)*nC*nZ +
			// (z-1)*nC + c. With 2 channels and 3 slices, c=2, z=3, t=1 gives 6. The window is
			// moved only when the two differ.
			if (prevIdx!=(getFrame()-1)*getNChannels()*getNSlices()+(getSlice()-1)*getNChannels()+getChannel())
				((StackWindow)win).setPosition(getChannel(), getSlice(), getFrame());
		}
	}

	/**
	 * ImagePlus listeners are notified first, then the decoder's shared count is updated. An
	 * OPENED event adds one to the count, and a CLOSED event subtracts one.
	 */
	protected void notifyListeners(int id) {
		super.notifyListeners(id);
		synchronized (listeners) {
			ImageListener listener = (ImageListener)listeners.elementAt(0);
			switch(id) 
			{
			case OPENED:
				this.idaDecoder.numOfImagesShown++;
				break;
			case CLOSED:
				System.gc();
				try {
					// The decoder is shared by every image of the file and by their copies, so it
					// is closed only with the last of them shown, and only once the selected image
					// count equals the opened image count.
					if(--this.idaDecoder.numOfImagesShown<=0 && this.idaDecoder.GetNumOfSelectedImage()==this.idaDecoder.GetNumOfOpenedImage())
					{
						this.idaDecoder.releaseGroups();
						this.idaDecoder.close();
					}						
				} catch (IDAException e) {
					e.printStackTrace();
				}
				break;

			default: break;
			}

		}
	}


}
