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


public class CustomComposite extends CompositeImage{
	
	private static Vector listeners = new Vector();
	
	/* Declare IDADecoder Instance */
	public IDADecoder idaDecoder;
	
	/* The group that this image belongs to */
	public int grpIdx=0;
	
	/* The level that this image belongs to. ie Z or T.*/
	public int lvlIdx=0;
	
	/* The area that this image belongs to. */
	public int areaIdx=0;
	
	/* The JNI Layer for implementation */
	private IDA_JNILayer idalJniLayer;
	
	/* Declare FileInfo */
	public IDAFileInfo idaFi;
	
	/* An array of identified PixelObj's that this run has stored. */
	Object[] arrPixelObj = new Object[5];
	
	/* Dummy obj slice. each index needs an object. */
	Object []dummyObj = new Object[10];
	
	/* current plane to read */
	int prevIdx=1;
	
	/* Next plane for setSlice(). */
	int nextIdx=1;
	
	/* CustomVirtualStack */
	CustomVirtualStack vs = null;
	
	/* CustomImagePlus */
	ImagePlus imgp = null;
	
	/* Filetype as ImagePlus sets it to the colormodel of the CVS each time. */
	int oldFileType = 1;
	
	/* Util */
	PluginUtil util = null;
	
	/* LUTS */
	LUT[] luts = null;

	
	/************
	*  Methods  *
	*************/
	
	
	public CustomComposite(String title, ImageStack vs, IDADecoder idaDecoder, IDAFileInfo idaFi, int grpIdx, int lvlIdx, int areaIdx) {
		// The stack must be a CustomVirtualStack, or the cast below throws ClassCastException.
		super(new ImagePlus(title, vs));
		this.vs=(CustomVirtualStack) vs;
		this.idaDecoder=idaDecoder;
		this.grpIdx=grpIdx;
		this.lvlIdx=lvlIdx;
		this.areaIdx=areaIdx;
		this.idaFi=idaFi;
		oldFileType=idaFi.fileType;
		util=new PluginUtil();
		this.idalJniLayer=this.idaDecoder.idalJniLayer;
		
		((CustomVirtualStack)vs).SetCustomComposite(this);
		
		/* Add the listener to the Composite */
		addImageListener(new ImageCloseHandler());
	}
	
	/**
	 * Same as the constructor above, with areaIdx fixed at 0.
	 */
	public CustomComposite(String title, ImageStack vs, IDADecoder idaDecoder, IDAFileInfo idaFi, int grpIdx, int lvlIdx) {
		super(new ImagePlus(title, vs));
		this.vs=(CustomVirtualStack) vs;
		this.idaDecoder=idaDecoder;
		this.grpIdx=grpIdx;
		this.lvlIdx=lvlIdx;
		this.areaIdx=0;
		this.idaFi=idaFi;
		oldFileType=idaFi.fileType;
		util=new PluginUtil();
		this.idalJniLayer=this.idaDecoder.idalJniLayer;
		
		((CustomVirtualStack)vs).SetCustomComposite(this);
		
		/* Add the listener to the Composite */
		addImageListener(new ImageCloseHandler());
	}
	
	public void setLUTs(LUT[] luts){
		//set the min and max for the lut
		int numChannels = getNChannels();
		// Channel i takes its range from slice i+1; a null processor leaves that LUT's range as
		// passed. The array needs at least getNChannels() entries.
		for(int i=0;i< numChannels;i++){
			ImageProcessor ip = vs.getProcessor(i+1);
			if(ip != null){
				luts[i].min = ip.getMin();
				luts[i].max = ip.getMax();
			}
		}
		
		// The LUTs are also kept here because getProcessor recolours each slice from them.
		this.luts = luts;
		super.setLuts(luts);
	}
	
	public CustomComposite(CustomComposite customComposite) {
		super(customComposite); 
		this.idaDecoder=customComposite.idaDecoder;
		this.grpIdx=customComposite.grpIdx;
		this.lvlIdx=customComposite.lvlIdx;
		this.areaIdx=customComposite.areaIdx;
		this.idalJniLayer=customComposite.idalJniLayer;
		this.idaFi=customComposite.idaFi;
		// These arrays and the stack are shared with the source, not copied.
		this.arrPixelObj=customComposite.arrPixelObj;
		this.dummyObj=customComposite.dummyObj;
		this.prevIdx=customComposite.prevIdx;
		this.nextIdx=customComposite.nextIdx;
		this.vs=customComposite.vs;
		this.oldFileType=customComposite.oldFileType;
		this.util=customComposite.util;
	}
	
	public CustomComposite(CustomImagePlus customImagePlus) {
		super(customImagePlus); 
		this.idaDecoder=customImagePlus.idaDecoder;
		this.grpIdx=customImagePlus.grpIdx;
		this.lvlIdx=customImagePlus.lvlIdx;
		this.areaIdx=customImagePlus.areaIdx;
		this.idalJniLayer=customImagePlus.idalJniLayer;
		this.idaFi=customImagePlus.idaFi;
		this.arrPixelObj=customImagePlus.arrPixelObj;
		this.dummyObj=customImagePlus.dummyObj;
		this.prevIdx=customImagePlus.prevIdx;
		this.nextIdx=customImagePlus.nextIdx;
		this.vs=customImagePlus.vs;
		this.oldFileType=customImagePlus.oldFileType;
		this.util=customImagePlus.util;
		
		/* Add the listener to the Composite, so closing it releases the file */
		addImageListener(new ImageCloseHandler());
	}
	
	@Override
	public CustomComposite createImagePlus() {
		CustomComposite imp2 = new CustomComposite(this);
		imp2.setType(getType());
		imp2.setCalibration(getCalibration());
		String info = (String)getProperty("Info");
		if (info!=null)
			imp2.setProperty("Info", info);
		FileInfo fi = getOriginalFileInfo();
		if (fi!=null) {
			fi = (FileInfo)fi.clone();
			fi.directory = null;
			fi.url = null;
			imp2.setFileInfo(fi);
		}
		
		// The copy shares the same LUT array.
		imp2.luts = luts;
		
		return imp2;
	}
	
	@Override
	public CustomImagePlus createHyperStack(String title, int channels, int slices, int frames, int bitDepth) {
		// One slice per channel, slice and frame, e.g. 3*10*2 = 60.
		int stackSize = channels*slices*frames;
		CustomVirtualStack stack2 = new CustomVirtualStack(width, height, vs.getColorModel(), "",idaDecoder, idaFi, false);
		stack2.InitStack(stackSize);
		ImageProcessor ip2 = null;
		switch (bitDepth) {
			case 8: ip2 = new ByteProcessor(width, height); break;
			case 16: ip2 = new ShortProcessor(width, height); break;
			case 24: ip2 = new ColorProcessor(width, height); break;
			case 32: ip2 = new FloatProcessor(width, height); break;
			default: throw new IllegalArgumentException("Invalid bit depth");
		}
		// Slice 1 holds real pixels only while the CustomImagePlus is built, and is emptied again
		// right after.
		stack2.setPixels(ip2.getPixels(), 1);
		CustomImagePlus imp2 = new CustomImagePlus(title, stack2,idaDecoder, idaFi, grpIdx, lvlIdx);
		stack2.setPixels(null, 1);
		imp2.setDimensions( channels, slices, frames);
		imp2.setCalibration(getCalibration());
		imp2.setOpenAsHyperStack(false);
		return imp2;
	}

	void setupProcessor() {
		
		// Check to see if its RGB (RGB, BGR, R, G, B file types)
		if(getFileType() != FileInfo.RGB &&
		   getFileType() != FileInfo.BGR &&
		   getFileType() != IDAFileInfo.RED &&
		   getFileType() != IDAFileInfo.GREEN &&
		   getFileType() != IDAFileInfo.BLUE){
			
			if (ip==null||ip instanceof ColorProcessor)
				ip=new ByteProcessor(getImage()); //this ensures ip and img (if not null) has same type
		}else{
			if (ip==null||ip instanceof ByteProcessor)
				ip=new ColorProcessor(getImage()); //this ensures ip and img (if not null) has same type
		}
		if (roi!=null&&roi.isArea())
			ip.setRoi(roi.getBounds());
		else
			ip.resetRoi();
	}
	
	@Override
	public ImageProcessor getProcessor() {
		if (ip==null&&img==null)
			return null;
		setupProcessor();
		if (!(this.compositeImage))
			ip.setLineWidth(Line.getWidth());
		/* Update the LUTs per channel */
		if(getNChannels() != 0 && luts != null){
			// prevIdx is 1-based, so with 3 channels slice 3 gives 3%3-1 = -1, which wraps to
			// channel 2, and slice 4 gives channel 0.
			int curCh = ((prevIdx%getNChannels()) - 1);
			if(curCh < 0)
				curCh=getNChannels()-1;
			ip.setColorModel(luts[curCh]);
			ip.setMinAndMax(luts[curCh].min, luts[curCh].max);
			
			// The image is rebuilt so the display picks up the new LUT and range.
			img = ip.createImage();
		}
		Calibration cal = getCalibration();
		if (cal.calibrated())
			ip.setCalibrationTable(cal.getCTable());
		else
			ip.setCalibrationTable(null);
		if (Recorder.record) {
			Recorder recorder = Recorder.getInstance();
			if (recorder!=null) recorder.imageUpdated(this);
		}
		return ip;
	}
	
	public CustomVirtualStack getCVStack() {
		return vs;
	}
	
	public void MergeRGB() {
		/* Get the existing VS */
		CustomVirtualStack vsT = vs;
		
		/* Merge to compositeImage */
		ImageStack stackT = new ImageStack(vs.widthS, vs.heightS);
		stackT.addSlice("Red", vsT.getPixels(1));
		stackT.addSlice("Green", vsT.getPixels(2));
		stackT.addSlice("Blue", vsT.getPixels(3));
		ImagePlus imp = new ImagePlus(getTitle(), stackT);
		ImagePlus imp1 = new CompositeImage(imp, CompositeImage.COMPOSITE);
		ImageConverter ic = new ImageConverter(imp1);
		ic.convertToRGB();
		
		/* Create the new VS */
		CustomVirtualStack vsTnew = new CustomVirtualStack(width, height, getProcessor().getColorModel(), "", 
				   idaDecoder, idaFi, vsT.areaMappedtoRowCol, vsT.area, vsT.isStitching);
		vsTnew.InitStack(getNSlices()*getNFrames());
		
		/* Build the group/level key */
		String key = Integer.toString(grpIdx+1)+"_"+Integer.toString(lvlIdx+1);
		
		/* Some cases may contain annotation groups which do not have tiff image data found */
		if(idaDecoder.GLtiffDimMap.get(key).size() == 0)
    		return;
		
		// Keys are taken in map order; slice i gets key i, so there must be at least
		// nSlices*nFrames keys.
		Object[] imageKeys = idaDecoder.GLtiffDimMap.get(key).keySet().toArray();
		
		/* Load the CVS */
		for(int i=0; i<getNSlices()*getNFrames(); i++){
			vsTnew.addCustomSlice(dummyObj);
			vsTnew.addSlice(imageKeys[i].toString());
		}
		
		/* Set the pixels */
		vsTnew.setPixels(imp1.getImageStack().getPixels(1), 1);
		
		setStack(vsTnew);
		
		/* Change the filetype to RGB */
		setFileType(FileInfo.RGB);
		
		/* Set the instance */
		this.vs = vsTnew;
	}

	/**
	 * The list is static, so it is shared by every instance. Only the first listener is kept, so
	 * the list does not grow with every image.
	 */
	public static void addImageListener(ImageListener listener) {
		if (listeners.isEmpty())
			listeners.addElement(listener);
	}

	public void readAndUpdateStitchedImage() {
		
		// Reads into the same stack are serialized on it.
		synchronized (vs) {
			if(prevIdx == 0)
				return;
			
			/* Get correct vs */
			CustomVirtualStack vsT = vs;
	
			/* Check the readSlice to see if its out of bounds of the VS or the bounds we set for ourselves */
			int readSlice = nextIdx;
			// This is a window of at most five slices around nextIdx, clamped to the stack:
			// nextIdx 1 to 3 reads 1..5, and nextIdx 10 reads 8..12.
			int readSliceLowerEnd = readSlice-2 <= 0 ? 1 : readSlice - 2;
			int readSliceHigherEnd = readSlice-2 <= 0 ? 5 : readSlice + 2;
			readSliceHigherEnd = readSliceHigherEnd > vsT.getSize() ? vsT.getSize() : readSliceHigherEnd;
			
			String key = Integer.toString(grpIdx+1)+"_"+Integer.toString(lvlIdx+1);
			
			/* Some cases may contain annotation groups which do not have tiff image data found */
			if(idaDecoder.GLtiffDimMap.get(key).size() == 0)
	    		return;
			
			Object[] imageKeys = idaDecoder.GLtiffDimMap.get(key).keySet().toArray();
			
			
			/* Get all areas for given XYZ planes */
			int[][] nAreas = idaDecoder.nAreas;
	    	// One handle per area. If an area, a body or the stitch fails, the read stops and prevIdx
	    	// keeps the slice shown; the areas fetched are released in any case.
	    	IDA_HAREA harea[] = new IDA_HAREA[nAreas[grpIdx][lvlIdx]];
	    	try {
	    	for (int k=0; k<nAreas[grpIdx][lvlIdx]; k++) {
	    		IDA_HAREA area=null;
				try {
					area = idaDecoder.getArea(grpIdx, lvlIdx, k);
				} catch (IDAException e) {
					e.printStackTrace();
				} 
	    		if(area == null)
	    			return;
	    		harea[k] = area;
	    		IJ.showProgress(k,nAreas[grpIdx][lvlIdx]);
	    	}
	    	
	    	
			for (int k=readSliceLowerEnd; k<=readSliceHigherEnd; k++) {
				
				// The placeholder is an Object[], so only slices not yet loaded are read again.
				if(vsT.getActualPixels(k) instanceof Object[]){
				
					ByteBuffer totalAreaImage[] = new ByteBuffer[nAreas[grpIdx][lvlIdx]];
					
					for (int l=0; l<nAreas[grpIdx][lvlIdx]; l++) {
						// Slices are 1-based and keys are 0-based, hence k-1.
						AxisChannelStuct acs = idaDecoder.GLtiffDimMap.get(key).get(imageKeys[k-1].toString());
						IDA_AXIS_INFO[] axes = acs.axes;
						String channelId = acs.channelId;
			
			            IDA_HIMAGE image = new IDA_HIMAGE();
			            
			            /* Set Area/Image JNI Layer */
			            idalJniLayer.GetImage(idaDecoder.hAccessor, harea[l], channelId, axes, idaDecoder.nAxes, image);
			    
			            /* Get ImageBody */
			            ByteBuffer buf=null;
			            try {
			            	
			            	buf = idaDecoder.getImageBody(image, idaFi);
							
						} catch (IDAException e) {
							e.printStackTrace();
						}
						if(buf == null)
							return;
						
						totalAreaImage[l] = buf;
						
						/* Update the oldFileType only if it isn't Multi-Channel. This acts as a flip flopper for the ColorModel 
						 * stored in the CVS. If no setting is done, it stays in the same colormodel. */
						if (oldFileType != FileInfo.RGB48){
							idaDecoder.setFileType(idaFi, channelId);
						}					
					}
					
					BufferedImage stitchedImage=null;
					try {
						// All areas of the plane are stitched into one image before any crop.
						stitchedImage = idaDecoder.stitchImages(harea, totalAreaImage, idaFi, 0);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IDAException e) {
						e.printStackTrace();
					}
					if(stitchedImage == null)
						return;
					
					if(idaDecoder.IsImageCropped(idaFi))
						stitchedImage = idaDecoder.CropStitchedImageVS(stitchedImage,idaFi);
					
					Object obj = idaDecoder.readBufferedImage(idaFi, stitchedImage);
					// k-readSliceLowerEnd stays within 0..4, which matches the five entries of
					// arrPixelObj.
					arrPixelObj[k-readSliceLowerEnd]=obj;
				
					vs.setPixels(arrPixelObj[k-readSliceLowerEnd], k);
					
				}
	    	
			}
			
			// Every slice outside the window gets the placeholder, dropping its pixels.
			for(int i=1;i<=vs.getSize(); i++ ){
				/* Clear the frames we're not reading */
				if(i < readSliceLowerEnd || i > readSliceHigherEnd){
					vs.setPixels(dummyObj, i);
				}
			}
			
	    	} finally {
	    	/* Close */
	    	for (int k=0; k<nAreas[grpIdx][lvlIdx]; k++) {
	    		// Every area fetched above is released once its images are read.
	    		if(harea[k] != null)
	    			idalJniLayer.ReleaseArea(idaDecoder.hAccessor, harea[k]);
	    	}
	    	}
			
			// prevIdx moves only after the window is loaded; on an early return it keeps the old
			// slice, which setSlice then shows.
			prevIdx=nextIdx;
			System.gc();
		}
	}
	
	public void readAndUpdateImage(){
		synchronized (vs) {
			if(prevIdx == 0)
				return;
			
			CustomVirtualStack vsT = vs;
			
			// RGB48 keeps each plane as three slices, so slice nextIdx belongs to plane (nextIdx+2)/3.
			int readSlice = idaFi.fileType == FileInfo.RGB48 ? (nextIdx+2)/3 : nextIdx;
			int readSliceLowerEnd = readSlice-2 <= 0 ? 1 : readSlice - 2;
			int readSliceHigherEnd = readSlice-2 <= 0 ? 5 : readSlice + 2;
			
			int lastSlice = vsT.getSize();
			
			/* This is to account that the RGB data is seen as 3 slices */
			if(idaFi.fileType == FileInfo.RGB48)
				lastSlice = lastSlice/3 > 0 ? lastSlice/3 : 1;
			
			readSliceHigherEnd = readSliceHigherEnd > lastSlice ? lastSlice : readSliceHigherEnd;
			// A lower end at or past the last plane is pulled back four planes, but not below 1.
			// With 10 planes and nextIdx 14 the window is 6..10.
			readSliceLowerEnd = readSliceLowerEnd >= lastSlice ? lastSlice - 4 <= 0 ? 1 : lastSlice - 4 : readSliceLowerEnd;
			
			String key = Integer.toString(grpIdx+1)+"_"+Integer.toString(lvlIdx+1);
			
			 /* Some cases may contain annotation groups which do not have tiff image data found */
		    if(idaDecoder.GLtiffDimMap.get(key).size() == 0)
		    	return;
		    
			Object[] imageKeys = idaDecoder.GLtiffDimMap.get(key).keySet().toArray();
			
			
			 /* Get the area of this image's XYZ plane. If it or a body cannot be read, the read stops
			  * and prevIdx keeps the slice shown; the area is released in any case. */
			IDA_HAREA harea=null;
			try {
		    	harea = idaDecoder.getArea(grpIdx, lvlIdx, areaIdx);
			} catch (IDAException e) {
				e.printStackTrace();
			}
			if(harea == null)
				return;
			
			try {
			for (int k=readSliceLowerEnd; k<=readSliceHigherEnd; k++) {
				
	    	
		    	/* Check if pixels are not loaded yet, if so load them */
	    		if(idaFi.fileType == FileInfo.RGB48 ? vsT.getActualPixels(3*k-1) instanceof Object[] 
	    		   : vsT.getActualPixels(k) instanceof Object[]){
						
						AxisChannelStuct acs= idaDecoder.GLtiffDimMap.get(key).get(imageKeys[k-1].toString());
						IDA_AXIS_INFO[] axes = acs.axes;
						String channelId = acs.channelId;
			
			            IDA_HIMAGE image = new IDA_HIMAGE();
			            		            
			            /* Set Area/Image JNI Layer */
			            idalJniLayer.GetImage(idaDecoder.hAccessor, harea, channelId, axes, idaDecoder.nAxes, image);
	
			            /* Get ImageBody */
			            ByteBuffer buf=null;
			            try {
			            	
			            	buf = idaDecoder.getImageBody(image, idaFi);
							
						} catch (IDAException e) {
							e.printStackTrace();
						}
						if(buf == null)
							return;
						
						/* Update the oldFileType only if it isn't Multi-Channel. This acts as a flip flopper for the ColorModel 
						 * stored in the CVS. If no setting is done, it stays in the same colormodel. */
						if (oldFileType != FileInfo.RGB48){
							idaDecoder.setFileType(idaFi, channelId);
						}

						
						
						Object obj=null;
						BufferedImage finalImage=null;
						try {
							
						// The buffer is rewound so decoding starts at the first byte.
						buf.position(0);
						obj = idaDecoder.getPixels(idaFi, buf);
						if(idaDecoder.IsImageCropped(idaFi)){
							BufferedImage rawImage = idaDecoder.GetBufferedImage(obj,idaFi,0);
							CustomBoolean cBool = new CustomBoolean();
							finalImage = idaDecoder.CropUnstitchedImageVS(rawImage, idaFi, areaIdx, vsT.areaMappedtoRowCol,cBool);
							obj = idaDecoder.readBufferedImage(idaFi, finalImage);
						}

						} catch (IOException e) {
							e.printStackTrace();
						}
						
					// If either the current type or the type at construction is 48-bit RGB, the
					// body is decoded again below by oldFileType.
					if(idaFi.fileType == FileInfo.RGB48 || oldFileType == FileInfo.RGB48){
						
						try {
							obj = getPixels(idaFi, buf);
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						arrPixelObj[k-readSliceLowerEnd]=obj;
						
						Object[] arrT = (Object[]) obj;
						
						
						// The decoded object holds three short arrays in red, green, blue order.
						short[] r = (short[]) arrT[0];
						short[] g = (short[]) arrT[1];
						short[] b = (short[]) arrT[2];
						
						/* Stay in same colormodel */
						if (oldFileType == idaFi.fileType){
							vsT.setPixels(r, 3*k-2);
							vsT.setPixels(g, 3*k-1);
							vsT.setPixels(b, 3*k);
						}else{
							
							// Otherwise the three channels are merged into one packed RGB slice at
							// k.
							ImageStack stackT = new ImageStack(vsT.widthS, vsT.heightS);
							stackT.addSlice("Red", r);
							stackT.addSlice("Green", g);
							stackT.addSlice("Blue", b);
							ImagePlus imp = new ImagePlus(getTitle(), stackT);
							ImagePlus imp1 = new CompositeImage(imp, CompositeImage.COMPOSITE);
							ImageConverter ic = new ImageConverter(imp1);
							ic.convertToRGB();
							
							vsT.setPixels(imp1.getImageStack().getPixels(1), k);
						}
											
	    			}else{
	    				arrPixelObj[k-readSliceLowerEnd]=obj;
						vsT.setPixels(arrPixelObj[k-readSliceLowerEnd], k);
	    			}
	    		}
			}
			
			
			for(int i=1;i<=vsT.getSize(); i++ ){
				if(idaFi.fileType != FileInfo.RGB48){
					if(i < readSliceLowerEnd || i > readSliceHigherEnd){
						vsT.setPixels(dummyObj, i);
					}
				}else{
					// For RGB48 the kept range is in slices: planes 1..5 keep slices 1..15.
					if(i < (readSliceLowerEnd*3-2) || i > (readSliceHigherEnd*3)){
						vsT.setPixels(dummyObj, i);
					}
				}
			}
			
			} finally {
			idalJniLayer.ReleaseArea(idaDecoder.hAccessor, harea);
			}
			
			prevIdx = nextIdx;			
			System.gc();
	    }
	}
	
	public Object getPixels(IDAFileInfo fi, ByteBuffer buf3) throws IOException {
		Object pixels = null;
		
		// The reader is chosen by the file type captured at construction, since MergeRGB turns the
		// current type into RGB, unless the current type is 48-bit RGB. An unlisted type returns
		// null.
		switch (fi.fileType == FileInfo.RGB48 ? FileInfo.RGB48 : oldFileType) {
        case FileInfo.GRAY8: // 8-bit
        	// FORMAT_RAW uses the plain reader; any other format goes to the compressed reader.
        	if (fi.format==IDAFileInfo.FORMAT_RAW) {
        		pixels = util.read8bitImage(buf3);
        	} else {
        		pixels = util.read8bitCompressedImage(buf3,fi.format);
        	}
        	break;
        case 1: // 16-bit
        	if (fi.format==IDAFileInfo.FORMAT_RAW) {
        		pixels = util.read16bitImage(buf3, this.idaDecoder.bytesPerPixel, this.idaDecoder.nPixels);

        	} else {
        		pixels = util.read16bitCompressedImage(buf3, fi.format);
        	}
        	break;
        case FileInfo.RGB:
        	if (fi.format==IDAFileInfo.FORMAT_RAW) {
        		pixels = util.readRGBImage(buf3, this.idaDecoder.bytesPerPixel, this.idaDecoder.nPixels);
        	} else {
        		pixels = util.readRGBCompressedImage(buf3, this.idaDecoder.bytesPerPixel, this.idaDecoder.nPixels, FileInfo.RGB, fi.format);
        	}
           break;
        case FileInfo.BGR:
        	//Note: We are receiving the image as BGR. All other aspects
        	//of the file in BGR format but the raw image data.
        	if (fi.format==IDAFileInfo.FORMAT_RAW) {
        		pixels = util.readBGRImage(buf3, this.idaDecoder.bytesPerPixel, this.idaDecoder.nPixels);
        	} else {
        		pixels = util.readRGBCompressedImage(buf3, this.idaDecoder.bytesPerPixel, this.idaDecoder.nPixels, FileInfo.BGR, fi.format);
        	}
           break;
        case IDAFileInfo.RED:
           	if (fi.format==IDAFileInfo.FORMAT_RAW) {
	       		pixels = util.readRedImage(buf3, this.idaDecoder.bytesPerPixel, this.idaDecoder.nPixels);
	       	} else {
	       		pixels = util.readRGBCompressedImage(buf3, this.idaDecoder.bytesPerPixel, this.idaDecoder.nPixels, IDAFileInfo.RED, fi.format);
	       	}
            break;
        case IDAFileInfo.GREEN:
           	if (fi.format==IDAFileInfo.FORMAT_RAW) {
	       		pixels = util.readGreenImage(buf3, this.idaDecoder.bytesPerPixel, this.idaDecoder.nPixels);
	       	} else {
	        	pixels = util.readRGBCompressedImage(buf3, this.idaDecoder.bytesPerPixel, this.idaDecoder.nPixels, IDAFileInfo.GREEN, fi.format);
	        }
            break;
        case IDAFileInfo.BLUE:
           	if (fi.format==IDAFileInfo.FORMAT_RAW) {
	       		pixels = util.readBlueImage(buf3, this.idaDecoder.bytesPerPixel, this.idaDecoder.nPixels);
	       	} else {
	       		pixels = util.readRGBCompressedImage(buf3, this.idaDecoder.bytesPerPixel, this.idaDecoder.nPixels, IDAFileInfo.BLUE, fi.format);
	       	}
            break;
        case FileInfo.RGB48:
        	if (fi.format==IDAFileInfo.FORMAT_RAW) {
        		pixels = util.readRGB48Image(buf3, this.idaDecoder.nPixels, fi.colorSpace);
        	} else {
        		pixels = util.readRGB48CompressedImage(buf3, this.idaDecoder.nPixels, fi.format);
        	}
            break;
        }
		
		return pixels;
	}
	
	public void setStack(CustomVirtualStack vs, int nChannels, int nSlices, int nFrames) {
		int c = this.nChannels;
		if (IJ.debugMode) IJ.log("setStack: "+vs.getSize()+" "+nChannels+" ("+c+") "+nSlices+" "+nFrames+" "+isComposite());
		this.nChannels = nChannels;
		this.nSlices = nSlices;
		this.nFrames = nFrames;
		// Slices are read into the stack field, so it always follows the stack shown.
		this.vs=vs;
		
		setStack(null, vs);		
	}
	
	public int getFileType() {
		return idaFi.fileType;
	}


	public void setFileType(int fileType) {
		idaFi.fileType = fileType;
	}
	
	@Override
	public synchronized void setSlice(int nd){	
		
		/* Get correct vs */
		CustomVirtualStack vsT = vs;
		// nextIdx is the slice asked for, and prevIdx is the one actually loaded and shown.
		nextIdx = nd;
		
		if(vsT.isStitching){	
			readAndUpdateStitchedImage();
		}else{
			readAndUpdateImage();
		}
		super.setSlice(prevIdx);
		
		/* Reset the slider if no longer Lockedby Group */
		if(win instanceof StackWindow){
	        // This is the 1-based stack index of the current position. With 2 channels and 4
	        // slices, frame 2, slice 3, channel 1 gives 8+4+1 = 13.
	        int newPrevIndex = (getFrame()-1)*getNChannels()*getNSlices() +
				  (getSlice()-1)*getNChannels() + getChannel();
	        if(prevIdx != newPrevIndex)
	        	((StackWindow)win).setPosition(getChannel(), getSlice(), getFrame());
	    }				
	}	
	
	protected void notifyListeners(int id) {
		super.notifyListeners(id);
		synchronized (listeners) {
			int listenerCount = listeners.size();
			
			// Nothing is done while no listener is registered.
			if(listenerCount == 0) {
				return;
			}
			
			switch (id) {
			case OPENED:
				this.idaDecoder.numOfImagesShown++;
				break;
			// CLOSED releases the groups and closes the decoder, which every image of the file and
			// their copies share, with the last of them shown.
			case CLOSED:
				System.gc();
				try {
					if(--this.idaDecoder.numOfImagesShown<=0) {
					this.idaDecoder.releaseGroups();
					this.idaDecoder.close();
					}
				} catch (IDAException e) {
					e.printStackTrace();
				}
				break;
			case UPDATED:
				break;
			}
		}
	}


}
