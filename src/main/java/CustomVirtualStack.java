/*
 * Backs an ImageJ virtual stack with an in-memory slot array that InitStack sizes and
 * addCustomSlice fills in order. Each slot holds either a ready pixel array or an Object[]. When a
 * reader asks for a slot that holds an Object[], the stack sets nextIdx on the owning
 * CustomImagePlus or CustomComposite and calls its read method, stitched or plain as isStitching
 * chooses, before returning the slot. getProcessor turns the slot into a BufferedImage, sized from
 * the file info or from the stack's own dimensions, and wraps it in an ImagePlus to get an
 * ImageProcessor. getPixels and getProcessor both synchronize on the stack, so the loads they
 * trigger never overlap.
 */
import ij.ImagePlus;
import ij.VirtualStack;
import ij.io.FileInfo;
import ij.process.ImageProcessor;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;

public class CustomVirtualStack extends VirtualStack {

    /**
     * One slot per slice. Slice numbers n start at 1 and slots at 0, so every access uses n-1. The
     * array is null until InitStack runs.
     */
    Object[] st = null;
    /**
     * Next slot that addCustomSlice writes. getProcessor also overwrites it with the parent's
     * current slice when it triggers a load.
     */
    int currentSlice = 0;
    IDAFileInfo idfi = null;
    IDADecoder idaDecoder = null;
    Object[] dummyObj = new Object[10];
    int areaMappedtoRowCol[][] = null, area = -1;

    /**
     * Dimensions given to the constructor. They replace areaImageSize in VSGetBufferedImage when
     * the image is cropped or stitched.
     */
    int widthS=0, heightS=0;

    boolean isStitching = false;

    /**
     * getPixels uses parentIP when it is set and otherwise parentComposite. getProcessor skips the
     * load when neither is set.
     */
    CustomImagePlus parentIP = null;

    CustomComposite parentComposite = null;



    public CustomVirtualStack(int w, int h, ColorModel cm, String path, IDADecoder idaDecoder, IDAFileInfo fi, int[][] areaMappedtoRowCol, int area, boolean isStitching) {
        super(w, h, cm, path);
        idfi = fi;
        this.idaDecoder = idaDecoder;
        this.areaMappedtoRowCol = areaMappedtoRowCol;
        this.area = area;
        this.widthS = w;
        this.heightS = h;
        this.isStitching = isStitching;
    }

    public CustomVirtualStack(int w, int h, ColorModel cm, String path, IDADecoder idaDecoder, IDAFileInfo fi, boolean isStitching) {
        super(w, h, cm, path);
        idfi = fi;
        this.idaDecoder = idaDecoder;
        areaMappedtoRowCol = null;
        area = -1;
        this.widthS = w;
        this.heightS = h;
        this.isStitching = isStitching;
    }

    /**
     * Must run before any slice is added or read. imageSize fixes the number of slots.
     */
    public void InitStack(int imageSize) {
        st = new Object[imageSize];
    }

    public void addCustomSlice(Object obj) {
        // Fills slots in order. A call made after all imageSize slots are filled throws
        // ArrayIndexOutOfBoundsException.
        st[currentSlice++] = obj;
    }

    public Object getPixels(int n) {
        synchronized (this) {
            // st[n-1] is read again after the load call, so whatever the parent has stored in that
            // slot by then is what gets returned.
            if (parentIP != null) {//CustomImagePlus
                if (st[n-1] instanceof Object[]) {
                    parentIP.nextIdx = n;
                    if (isStitching) {
                        parentIP.readAndUpdateStitchedImage();
                    } else {
                        parentIP.readAndUpdateImage();
                    }
                }
                return st[n-1];
            } else {//CustomComposite
                if (st[n-1] instanceof Object[]) {
                    parentComposite.nextIdx = n;
                    if (isStitching) {
                        parentComposite.readAndUpdateStitchedImage();
                    } else {
                        parentComposite.readAndUpdateImage();
                    }
                }
                return st[n-1];
            }
        }
    }
    
    /**
     * Returns the slot as stored without triggering a load, so the result may still be an
     * Object[].
     */
    public Object getActualPixels(int n) {
        return st[n-1];
    }

    public void setPixels(Object pixels, int n) {
        st[n-1] = pixels;
        // Grows the inherited slice count by one when n lies beyond it. The st array itself is not
        // enlarged.
        if (getSize() < n) {
            addSlice("");
        }
    }

    public BufferedImage VSGetBufferedImage(Object pixels, IDAFileInfo fi, int imageIndex) {

        // Each copy below moves pixels.length elements into a w*h buffer, so a pixel array longer
        // than w*h throws.
        int h = (int)fi.areaImageSize.height;
        int w = (int)fi.areaImageSize.width;
        BufferedImage image = null;

        if(idaDecoder.IsImageCropped(fi) || isStitching) {
            h = heightS;
            w = widthS;
        }

        switch(fi.fileType){
            case FileInfo.GRAY8:
            {

                byte[] imageData = (byte[])pixels;
                image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
                DataBufferByte imageDataBuffer = (DataBufferByte)image.getRaster().getDataBuffer();
                System.arraycopy(imageData, 0, imageDataBuffer.getData(), 0, imageData.length);
            }
            break;
            // Type code 1 is copied as unsigned 16-bit gray, the same way as the short[] path of
            // RGB48.
            case 1:
            {
                short[] imageData = (short[]) pixels;
                image = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
                DataBufferUShort imageDataBuffer = (DataBufferUShort)image.getRaster().getDataBuffer();
                System.arraycopy(imageData, 0, imageDataBuffer.getData(), 0, imageData.length);

            }
            break;
            case FileInfo.RGB:
            // BGR and the single-colour channel types hold packed RGB int pixels, like RGB.
            case FileInfo.BGR:
            case (IDAFileInfo.RED):
            case (IDAFileInfo.GREEN):
            case (IDAFileInfo.BLUE):
                {
                    int imageData[] = (int[]) pixels;
                    image = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
                    DataBufferInt imageDataBuffer = (DataBufferInt)image.getRaster().getDataBuffer();
                    System.arraycopy(imageData, 0, imageDataBuffer.getData(), 0, imageData.length);
                }
                break;
            // Accepts short[] as gray, int[] as packed RGB, or an Object[] of short[] planes where
            // imageIndex picks one plane.
            case FileInfo.RGB48:{
                if (pixels instanceof short[]) {
                    short[] tempPixel = (short[]) pixels;
                    image = new BufferedImage(w,h,BufferedImage.TYPE_USHORT_GRAY);
                    DataBufferUShort imageDataBuffer = (DataBufferUShort)image.getRaster().getDataBuffer();
                    System.arraycopy(tempPixel, 0, imageDataBuffer.getData(), 0, tempPixel.length);
                } else if (pixels instanceof int[]) {
                    int imageData[] = (int[]) pixels;
                    image = new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
                    DataBufferInt imageDataBuffer = (DataBufferInt)image.getRaster().getDataBuffer();
                    System.arraycopy(imageData, 0, imageDataBuffer.getData(), 0, imageData.length);
                } else {
                    Object[] obj = (Object[])pixels;
                    // imageIndex selects the plane. getProcessor always passes 0, so the first
                    // plane is the one shown.
                    short[] imageData = (short[])obj[imageIndex];
                    image = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
                    DataBufferUShort imageDataBuffer = (DataBufferUShort)image.getRaster().getDataBuffer();
                    System.arraycopy(imageData, 0, imageDataBuffer.getData(), 0, imageData.length);
                }
                break;
            }

        }
        // Stays null when no case matches fileType.
        return image;
    }

    public void SetCustomImagePlus(CustomImagePlus parentIP) {
        this.parentIP = parentIP;
    }

    public void SetCustomComposite(CustomComposite parentComposite) {
        this.parentComposite = parentComposite;
    }

    @Override
    public ImageProcessor getProcessor(int n) {
        synchronized (this) {
            // Loads only when the slot still holds an Object[]. Unlike getPixels, nothing is
            // loaded when neither parent is set.
            if (st[n-1] instanceof Object[]) {
                if (parentIP != null) {
                    currentSlice = parentIP.getCurrentSlice();
                    parentIP.nextIdx = n;
                    if (isStitching) {
                        parentIP.readAndUpdateStitchedImage();
                    } else {
                        parentIP.readAndUpdateImage();
                    }
                } else if (parentComposite != null) {
                    currentSlice = parentComposite.getCurrentSlice();
                    parentComposite.nextIdx = n;
                    if (isStitching) {
                        parentComposite.readAndUpdateStitchedImage();
                    } else {
                        parentComposite.readAndUpdateImage();
                    }
                }
            }
            int imageIndex = 0;
            ImageProcessor processor = null;
            BufferedImage tempBufferImage = null;
            ImagePlus imp = null;
            // The slot is copied into a new BufferedImage on every call, so edits to the returned
            // processor do not reach st.
            tempBufferImage = VSGetBufferedImage(st[n-1], idfi, imageIndex);
            imp = new ImagePlus("",tempBufferImage);
            if (imp != null) {
                processor = imp.getProcessor();
                // The overlay is taken from the temporary ImagePlus so that it travels with the
                // processor.
                processor.setOverlay(imp.getOverlay());
            }
            return processor;
        }
    }
}
