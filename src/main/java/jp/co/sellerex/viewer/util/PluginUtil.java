/*
 * Turns raw pixel bytes held in a ByteBuffer into pixel arrays: 8-bit bytes, 16-bit shorts, opaque
 * ARGB ints, or three short planes for 48-bit RGB. Uncompressed readers unpack the interleaved
 * bytes themselves, with 16-bit samples taken low byte first. Compressed readers copy the whole
 * buffer, decode it with ImageIO for mode 4 or with the JAI JPEG 2000 reader for mode 7, and then
 * take the decoded raster's backing array or grab its pixels. When decoding yields no image, they
 * return zero-filled data instead of failing. The class keeps no state between calls.
 */
package jp.co.sellerex.viewer.util;

import com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReader;
import com.sun.media.imageioimpl.plugins.jpeg2000.J2KImageReaderSpi;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.imageio.stream.ImageInputStream;

public class PluginUtil {
    /**
     * Copies capacity bytes from the current position, so the buffer must sit at position 0 with
     * its limit at capacity, otherwise get throws BufferUnderflowException; the returned array is
     * a copy.
     */
    public byte[] read8bitImage(ByteBuffer buffer) {
        byte[] imageData = new byte[buffer.capacity()];
        buffer.get(imageData);
        return imageData;
    }

    /**
     * Resets the position itself, then pairs bytes low byte first: 0x34 then 0x12 give 0x1234. The
     * buffer must hold at least 2 * imageDataSize bytes; extra bytes are ignored.
     */
    public short[] read16bitImage(ByteBuffer buffer, int bytesPerPixel,
                                  int imageDataSize) {
        int capacity = buffer.capacity();
        buffer.position(0);
        byte[] byteData = new byte[capacity];
        short[] shortData = new short[imageDataSize];
        buffer.get(byteData);
        // バイトデータを16bitのデータに変換する
        for (int i = 0, index = 0, loopcount = imageDataSize; i < loopcount;
             i++, index = index + 2) {
            int lower = byteData[index] & 0xff;
            int upper = byteData[index + 1] & 0xff;
            int newValue = (upper << 8) | lower;
            // The cast keeps the 16-bit pattern, so 0xFFFF is stored as -1.
            shortData[i] = (short)newValue;
        }

        return shortData;
    }

    /**
     * Reads three bytes per pixel in red, green, blue order from the current position, which must
     * be 0 as in read8bitImage; bytes 255, 128, 0 give 0xFFFF8000.
     */
    public int[] readRGBImage(ByteBuffer buffer, int bytesPerPixel, int imageDataSize) {
        byte[] byteData = new byte[buffer.capacity()];
        int[] intData = new int[imageDataSize];
        buffer.get(byteData);
        int red, green, blue = 0;

        int bytecount = 0;
        // バイトデータをARGBのデータに変換する
        for (int i = 0, loopcount = imageDataSize; i < loopcount; i++) {
            red = byteData[bytecount++] & 0xff;
            green = byteData[bytecount++] & 0xff;
            blue = byteData[bytecount++] & 0xff;
            // 0xff << 24 fills the alpha byte, so every pixel is opaque.
            intData[i] = 0x00ff << 24 | (red << 16) | (green << 8) | blue;
        }

        return intData;
    }

    /**
     * Packs interleaved blue, green, red bytes into opaque ARGB ints, as readRGBImage does for red,
     * green, blue; bytes 30, 20, 10 give 0xFF0A141E.
     */
    public int[] readBGRImage(ByteBuffer buffer, int bytesPerPixel, int imageDataSize) {
        byte[] byteData = new byte[buffer.capacity()];
        int[] intData = new int[imageDataSize];
        buffer.get(byteData);
        int red, green, blue = 0;

        int bytecount = 0;
        // バイトデータをARGBのデータに変換する
        for (int i = 0, loopcount = imageDataSize; i < loopcount; i++) {
            blue = byteData[bytecount++] & 0xff;
            green = byteData[bytecount++] & 0xff;
            red = byteData[bytecount++] & 0xff;
            intData[i] = 0x00ff << 24 | (red << 16) | (green << 8) | blue;
        }

        return intData;
    }

    /**
     * One byte per pixel becomes the red channel of an opaque pixel: 0x80 gives 0xFF800000, with
     * green and blue left at 0.
     */
    public int[] readRedImage(ByteBuffer buffer, int bytesPerPixel, int imageDataSize) {
        byte[] byteData = new byte[buffer.capacity()];
        int[] intData = new int[imageDataSize];
        buffer.get(byteData);
        int red = 0;

        int bytecount = 0;
        // バイトデータを赤成分のみのARGBデータに変換する
        for (int i = 0, loopcount = imageDataSize; i < loopcount; i++) {
            red = byteData[bytecount++] & 0xff;
            intData[i] = 0x00ff << 24 | (red << 16);
        }

        return intData;
    }

    /**
     * Same as readRedImage but into the green byte: 0x80 gives 0xFF008000.
     */
    public int[] readGreenImage(ByteBuffer buffer, int bytesPerPixel,
                                int imageDataSize) {
        byte[] byteData = new byte[buffer.capacity()];
        int[] intData = new int[imageDataSize];
        buffer.get(byteData);
        int green = 0;

        int bytecount = 0;
        // バイトデータを緑成分のみのARGBデータに変換する
        for (int i = 0, loopcount = imageDataSize; i < loopcount; i++) {
            green = byteData[bytecount++] & 0xff;
            intData[i] = 0x00ff << 24 | (green << 8);
        }

        return intData;
    }

    /**
     * Same again for blue: 0x80 gives 0xFF000080.
     */
    public int[] readBlueImage(ByteBuffer buffer, int bytesPerPixel,
                               int imageDataSize) {
        byte[] byteData = new byte[buffer.capacity()];
        int[] intData = new int[imageDataSize];
        buffer.get(byteData);
        int blue = 0;

        int bytecount = 0;
        // バイトデータを青成分のみのARGBデータに変換する
        for (int i = 0, loopcount = imageDataSize; i < loopcount; i++) {
            blue = byteData[bytecount++] & 0xff;
            intData[i] = 0x00ff << 24 | blue;
        }

        return intData;
    }

    /**
     * Decodes the whole buffer; the result is the decoded raster's own byte array, or a zero array
     * as long as the compressed buffer when nothing was decoded.
     */
    public byte[] read8bitCompressedImage(ByteBuffer buffer,
                                          int compressionMode) throws
        IOException {
        int capacity = buffer.capacity();
        byte[] byteData = new byte[capacity];
        buffer.position(0);
        buffer.get(byteData);
        byte[] datab;
        BufferedImage bufferedImage = null;

        // Modes other than 4 and 7 leave bufferedImage null, as does ImageIO.read when no
        // installed reader recognises the bytes; an IOException from ImageIO still propagates.
        switch (compressionMode) {
        case 4: // ImageIOで読み込める形式
            bufferedImage = ImageIO.read(new
                ByteArrayInputStream(byteData));
            break;
        case 7: // JPEG2000
            bufferedImage = readJ2KImage(byteData);
            break;
        }
        // Drops the reference to the compressed copy so it can be garbage collected while the
        // decoded pixels are unpacked.
        byteData = null;
        if (bufferedImage != null) {
            datab = read8BitBufferedImage(bufferedImage);
        } else {
            datab = new byte[capacity];
        }
        return datab;

    }

    public byte[] read8BitBufferedImage(BufferedImage bufferedImage) {
        // Returns the raster's live backing array, not a copy, so changes to it change the image;
        // a raster not backed by bytes throws ClassCastException.
        DataBufferByte byteDatabuffer = (DataBufferByte)bufferedImage.getRaster().
            getDataBuffer();
        byte[] datab = byteDatabuffer.getData();
        return datab;
    }

    /**
     * Same flow as read8bitCompressedImage for 16-bit images; without a decoded image the result
     * is capacity / 2 zero shorts.
     */
    public short[] read16bitCompressedImage(ByteBuffer buffer,
                                            int compressionMode) throws
        IOException {
        int capacity = buffer.capacity();
        byte[] byteData = new byte[capacity];
        buffer.position(0);
        buffer.get(byteData);
        short[] shortData;
        BufferedImage bufferedImage = null;
        switch (compressionMode) {
        case 4: // ImageIOで読み込める形式
            bufferedImage = ImageIO.read(new
                ByteArrayInputStream(byteData));
            break;
        case 7: // JPEG2000
            bufferedImage = readJ2KImage(byteData);
            break;
        }
        byteData = null;

        if (bufferedImage != null) {
            shortData = read16BitBufferedImage(bufferedImage);
        } else {
            shortData = new short[capacity / 2];
        }
        return shortData;

    }

    public short[] read16BitBufferedImage(BufferedImage bufferedImage) {
        DataBuffer databuffer = bufferedImage.getRaster().getDataBuffer();
        // The raster must be backed by unsigned shorts, otherwise the cast throws
        // ClassCastException; the array returned is the image's own.
        short[] datas = ( (DataBufferUShort)databuffer).getData();
        return datas;
    }

    /**
     * Decoded images are grabbed as ARGB ints sized from the decoded width and height. Without a
     * decoded image, a zero buffer is unpacked according to fileType; an unlisted fileType
     * returns null.
     */
    public int[] readRGBCompressedImage(ByteBuffer buffer,
                                        int bytesPerPixel,
                                        int imageDataSize,
                                        int fileType,
                                        int compressionMode) throws IOException {
        int capacity = buffer.capacity();
        byte[] byteData = new byte[capacity];
        buffer.position(0);
        buffer.get(byteData);
        BufferedImage bufferedImage = null;
        switch (compressionMode) {
        case 4: // ImageIOで読み込める形式
            bufferedImage = ImageIO.read(new
                ByteArrayInputStream(byteData));
            break;
        case 7: // JPEG2000
            bufferedImage = readJ2KImage(byteData);
            break;
        }
        byteData = null;
        int[] intData = null;
        if (bufferedImage != null) {
            int width = bufferedImage.getWidth(null);
            int height = bufferedImage.getHeight(null);
            intData = new int[width * height];
            // PixelGrabber converts whatever the decoded raster holds into default ARGB ints, row
            // by row with a scan width of width, so pixel (x, y) lands at y * width + x.
            PixelGrabber pg = new PixelGrabber(bufferedImage,
                                               0,
                                               0,
                                               width,
                                               height,
                                               intData,
                                               0,
                                               width);
            try {
                pg.grabPixels();
            } catch (InterruptedException e) {
                // The pixels are incomplete: keep the interrupt and report the failure.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while grabbing pixels");
            }
            return intData;

        } else {
            // A zero-filled buffer of the same capacity is unpacked, so every pixel comes out
            // opaque black, 0xFF000000; for the three-byte modes capacity must be at least 3 *
            // imageDataSize.
            ByteBuffer buf = ByteBuffer.wrap(new byte[capacity]);
            capacity = 0;
            switch (fileType) {
            case 10: // byte colour mode, 1 byte per blue, green & red
                intData = readBGRImage(buf, bytesPerPixel, imageDataSize);
                break;

            case 6: // byte colour mode, 1 byte per red, green & blue
                intData = readRGBImage(buf, bytesPerPixel, imageDataSize);
                break;

            case 20:
                intData = readRedImage(buf, bytesPerPixel, imageDataSize); // byte colour mode, red only
                break;

            case 21: // byte colour mode, green only
                intData = readGreenImage(buf, bytesPerPixel, imageDataSize);
                break;

            case 22: // byte colour mode, blue only
                intData = readBlueImage(buf, bytesPerPixel, imageDataSize);
                break;
            }
            return intData;
        }

    }

    /**
     * Decodes the buffer, reads the raster as unsigned shorts, and deals them out in turn to red,
     * green and blue planes of imageDataSize entries each; the result is a short[3][].
     */
    public Object readRGB48CompressedImage(ByteBuffer buffer, int imageDataSize,
                                           int compressionMode) throws
        IOException {
        int capacity = buffer.capacity();
        byte[] byteData = new byte[capacity];
        buffer.position(0);
        buffer.get(byteData);
        BufferedImage bufferedImage = null;
        switch (compressionMode) {
        case 4: // ImageIOで読み込める形式
            bufferedImage = ImageIO.read(new
                ByteArrayInputStream(byteData));
            break;
        case 7: // JPEG2000
            bufferedImage = readJ2KImage(byteData);
            break;
        }
        byteData = null;
        short[] shortData;
        if (bufferedImage != null) {
            DataBuffer databuffer = bufferedImage.getRaster().getDataBuffer();
            shortData = ( (DataBufferUShort)databuffer).getData();
        } else {
            // Without a decoded image, capacity / 2 zero samples are split, leaving all planes 0.
            shortData = new short[capacity / 2];
        }

        short[][] rgb48Data = new short[3][imageDataSize];

        // 16bitのデータをRGBの各成分に振り分ける
        int j = 0;
        int k = 0;
        // Sample i goes to plane i % 3 at pixel i / 3: sample 4 lands in plane 1 (green) of pixel
        // 1. More than 3 * imageDataSize samples throw ArrayIndexOutOfBoundsException.
        for (int i = 0, loopcount = shortData.length; i < loopcount; i++) {
            rgb48Data[j][k] = shortData[i];
            j++;
            if (j == 3) {
                j = 0;
                k++;
            }
        }
        return rgb48Data;
    }

    /**
     * Expects a BufferedImage[] with at least three ushort-backed images and takes plane i from
     * image i as its backing array, without copying.
     */
    public Object readRGB48BufferedImage(Object planeImages) {

        short[][] rgb48Data = new short[3][];
        BufferedImage[] bufferedImage = (BufferedImage[])planeImages;
        for (int i = 0; i < 3; i++) {
            DataBuffer databuffer = bufferedImage[i].getRaster().getDataBuffer();
            rgb48Data[i] = ( (DataBufferUShort)databuffer).getData();
        }
        return rgb48Data;
    }

    public Object readRGB48Image(ByteBuffer buffer, int imageDataSize,
                                 String colourFormat) throws IOException {
        // Rewinds the buffer itself, then reads little-endian 16-bit samples three per pixel into
        // planes 0, 1 and 2 for red, green and blue.
        buffer.rewind();
        int capacity = buffer.capacity();
        byte[] byteData = new byte[capacity];
        buffer.get(byteData);

        short[][] rgb48Data = new short[3][imageDataSize];

        int j = 0;
        int k = 0;
        int value;
        // バイトデータを16bitのデータに変換する
        if (colourFormat.equalsIgnoreCase("BGR")) {
            // BGR, in any letter case, fills planes 2, 1, 0 per pixel: bytes 01 00 02 00 03 00
            // give blue 1, green 2, red 3. Any other format string is read as RGB.
            j = 2;
            for (int i = 0, loopcount = capacity; i < loopcount; i = i + 2) {
                int lower = byteData[i] & 0xff;
                int upper = byteData[i + 1] & 0xff;
                value = (upper << 8) | lower;
                rgb48Data[j][k] = (short)value;
                j--;
                if (j < 0) {
                    j = 2;
                    k++;
                }
            }
        } else {
            for (int i = 0, loopcount = capacity; i < loopcount; i = i + 2) {
                int lower = byteData[i] & 0xff;
                int upper = byteData[i + 1] & 0xff;
                value = (upper << 8) | lower;
                rgb48Data[j][k] = (short)value;
                j++;
                if (j == 3) {
                    j = 0;
                    k++;
                }
            }
        }
        return rgb48Data;
    }

    // A Method for opening JPEG 2000 files using the Java Add-on JAI Image IO (JAIIO) methodology
    private BufferedImage readJ2KImage(byte[] byteDatas) throws IOException {
        BufferedImage bufferedImage;
        try {

            IIORegistry theRegistry = IIORegistry.getDefaultInstance();
            // Registers the JPEG 2000 provider with the default registry on each call, so the
            // lookup below can find it. It is made directly: since Java 9,
            // ServiceRegistry.lookupProviders refuses classes that are not ImageIO's own SPIs.
            theRegistry.registerServiceProvider(new J2KImageReaderSpi());
            J2KImageReaderSpi J2Ks = theRegistry.getServiceProviderByClass(
                J2KImageReaderSpi.class);
            // The reader is built straight from the registered provider rather than through
            // ImageIO's lookup by format.
            J2KImageReader reader = new J2KImageReader(J2Ks);
            ImageInputStream input = ImageIO.createImageInputStream(new
                ByteArrayInputStream(byteDatas));
            reader.setInput(input);
            try {
                // Reads image index 0 only; a rendered image that is not a BufferedImage fails the
                // cast below and ends up as null through the catch.
                RenderedImage img = reader.readAll(0,
                                                   reader.getDefaultReadParam()).
                    getRenderedImage();
                bufferedImage = (BufferedImage)img;
            } finally {
                // The stream may keep a cache file, so it is closed and the reader disposed.
                input.close();
                reader.dispose();
            }
        } catch (Exception e) {
            // Any exception, including decode errors and failures closing the stream, is swallowed
            // and turned into null, which the compressed readers treat as nothing decoded.
            bufferedImage = null;
        }
        return bufferedImage;
    }

    /**
     * Returns the live int array of an int-backed raster such as TYPE_INT_RGB; other raster types
     * throw ClassCastException.
     */
    public int[] readRGBBufferedImage(BufferedImage bufferedImage) {
        DataBufferInt intDatabuffer = (DataBufferInt)bufferedImage.getRaster().
            getDataBuffer();
        int[] datai = intDatabuffer.getData();
        return datai;
    }

    /**
     * Byte-backed counterpart; for three-byte images the array holds the bands interleaved per
     * pixel in the raster's own band order.
     */
    public byte[] readRGBByteBufferedImage(BufferedImage bufferedImage) {
        DataBufferByte byteDatabuffer = (DataBufferByte)bufferedImage.getRaster().
            getDataBuffer();
        byte[] datab = byteDatabuffer.getData();
        return datab;
    }

    /**
     * Reads little-endian 32-bit values from position 0 as in read8bitImage: bytes 01 00 00 00
     * give 1. Trailing bytes beyond a multiple of four are ignored.
     */
    public int[] convertTo32Bit(ByteBuffer buffer) {
        int capacity = buffer.capacity();
        byte[] byteData = new byte[capacity];
        int[] intData = new int[capacity / 4];
        buffer.get(byteData);
        // リトルエンディアンの4バイトを32bitのデータに変換する
        for (int i = 0, index = 0, loopcount = capacity / 4; i < loopcount;
             i++, index = index + 4) {
            intData[i] = (byteData[index + 3] & 0xff) << 24
                | (byteData[index + 2] & 0xff) << 16
                | (byteData[index + 1] & 0xff) << 8
                | byteData[index] & 0xff;
        }
        return intData;
    }

    public byte[] convertTo8Bit(int[] intData) {
        if (intData == null) {
            return null;
        }
        // Reduces the array to 256 bytes, each the mean of one run of step values: 1024 ints give
        // step 4 and byte i is the mean of ints 4i to 4i + 3.
        byte[] byteData = new byte[256];
        int count = Math.min(byteData.length, intData.length);
        // Integer division drops the tail: 1030 values still give step 4 and the last 6 are
        // ignored. With fewer than 256 values step is 0, the mean is 0.0 / 0 = NaN, which casts to
        // 0, so every byte is 0.
        int step = intData.length / byteData.length;
        // 256個の区間ごとの平均値を求める
        for (int i = 0; i < count; i++) {
            double sum = 0.0;
            for (int j = 0; j < step; j++) {
                sum += (double) intData[i * step + j];
            }
            // The byte cast wraps means above 127: 200 is stored as -56.
            byteData[i] = (byte) (int) (sum / step);
        }
        return byteData;
    }
}
