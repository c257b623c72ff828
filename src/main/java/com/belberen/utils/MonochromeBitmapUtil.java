package com.belberen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.belberen.deviceutils.DeviceUtils;

/**
 * Builds a complete 1-bit BMP file in memory: a 62 byte header followed by pixel rows stored
 * bottom to top, each row padded to a multiple of four bytes.
 */
public class MonochromeBitmapUtil {
    
    /**
     * Only static helpers, so instances are never created.
     */
    private MonochromeBitmapUtil()
    {
    }
    
    // Take an input array of RGB bytes and return an array of Monochrome Bitmap 1-bit pixel data
    // The input array must be a valid bitmap format (e.g. png, jpg, etc)
    public static byte[] getMonochromeBitmapBytes(byte[] pBitmapBytes)
    {
        // Defaults to the inverted mapping, where pure black pixels become 1 bits and every other
        // color becomes 0 bits.
        return getMonochromeBitmapBytes(pBitmapBytes, true);
    }

    // Take an input array of RGB bytes and return an array of Monochrome Bitmap 1-bit pixel data
    // The input array must be a valid bitmap format (e.g. png, jpg, etc)
    public static byte[] getMonochromeBitmapBytes(byte[] pBitmapBytes, boolean inverse)
    {
        // decodeByteArray returns null for data it cannot decode, so callers get null rather than
        // an exception.
        Bitmap bm = BitmapFactory.decodeByteArray(pBitmapBytes, 0, pBitmapBytes.length);
        if (bm == null) return null;
        // Get the printer width-based padding value.  Printer devices will notify us what they will require.
        // We will pass this value to all further logic to add at print time
        int padding = DeviceUtils.getPrinter().getMonochromePadding(bm.getWidth());
        // The padding comes from the printer, so the same image can produce different widths on
        // different printers.
        return getMonochromeBitmapBytes(bm, bm.getWidth(), bm.getHeight(), padding, inverse);
    }

    // Take an input array of RGB bytes and return an array of Monochrome Bitmap 1-bit pixel data
    // The input array must be a valid bitmap format (e.g. png, jpg, etc)
    // The padding bytes will be calculated and added to the returned monochrome bitmap data
    public static byte[] getMonochromeBitmapBytes(byte[] pBitmapBytes, int pPaddingWidth)
    {
        return getMonochromeBitmapBytes(pBitmapBytes, pPaddingWidth, true);
    }

    // Take an input array of RGB bytes and return an array of Monochrome Bitmap 1-bit pixel data
    // The input array must be a valid bitmap format (e.g. png, jpg, etc)
    // The padding bytes will be calculated and added to the returned monochrome bitmap data
    public static byte[] getMonochromeBitmapBytes(byte[] pBitmapBytes, int pPaddingWidth, boolean inverse)
    {
        Bitmap bm = BitmapFactory.decodeByteArray(pBitmapBytes, 0, pBitmapBytes.length);
        if (bm == null) return null;
        return getMonochromeBitmapBytes(bm, bm.getWidth(), bm.getHeight(), pPaddingWidth, inverse);
    }

    // Take an input bitmap and return an array of Monochrome Bitmap 1-bit pixel data
    public static byte[] getMonochromeBitmapBytes(Bitmap pBitmap)
    {
        // Get the printer width-based padding value.  Printer devices will notify us what they will require.
        // We will pass this value to all further logic to add at print time
        int padding = DeviceUtils.getPrinter().getMonochromePadding(pBitmap.getWidth());
        return getMonochromeBitmapBytes(pBitmap, pBitmap.getWidth(), pBitmap.getHeight(), padding, true);
    }

    // Take an input bitmap and return an array of Monochrome Bitmap 1-bit pixel data
    // The padding bytes will be calculated and added to the returned monochrome bitmap data
    public static byte[] getMonochromeBitmapBytes(Bitmap pBitmap, int pPaddingWidth)
    {
        return getMonochromeBitmapBytes(pBitmap, pBitmap.getWidth(), pBitmap.getHeight(), pPaddingWidth, true);
    }

    // Take an input bitmap and return an array of Monochrome Bitmap 1-bit pixel data
    public static byte[] getMonochromeBitmapBytes(Bitmap pBitmap, boolean inverse)
    {
        // Unlike the Bitmap-only overload, this one adds no printer padding.
        return getMonochromeBitmapBytes(pBitmap, pBitmap.getWidth(), pBitmap.getHeight(), 0, inverse);
    }

    // Take an input bitmap and return an array of Monochrome Bitmap 1-bit pixel data
    // The padding bytes will be calculated and added to the returned monochrome bitmap data
    public static byte[] getMonochromeBitmapBytes(Bitmap pBitmap, int pPaddingWidth, boolean inverse)
    {
        return getMonochromeBitmapBytes(pBitmap, pBitmap.getWidth(), pBitmap.getHeight(), pPaddingWidth, inverse);
    }

    // Take an input bitmap and return an array of Monochrome Bitmap 1-bit pixel data
    // The output monochrome bitmap data will match the widthToReturn and heightToReturn
    public static byte[] getMonochromeBitmapBytes(Bitmap pBitmap, int widthToReturn, int heightToReturn)
    {
        return getMonochromeBitmapBytes(pBitmap, widthToReturn, heightToReturn, 0, true);
    }

    // Take an input bitmap and return an array of Monochrome Bitmap 1-bit pixel data
    // The output monochrome bitmap data will match the widthToReturn and heightToReturn
    // The padding bytes will be calculated and added to the returned monochrome bitmap data
    public static byte[] getMonochromeBitmapBytes(Bitmap pBitmap, int widthToReturn, int heightToReturn, int pPaddingWidth)
    {
        return getMonochromeBitmapBytes(pBitmap, widthToReturn, heightToReturn, pPaddingWidth, true);
    }

    // Take an input bitmap and return an array of Monochrome Bitmap 1-bit pixel data
    // The output monochrome bitmap data will match the widthToReturn and heightToReturn
    public static byte[] getMonochromeBitmapBytes(Bitmap pBitmap, int widthToReturn, int heightToReturn, int pPaddingWidth, boolean inverse)
    {
        // The padded width is what goes into the header, so padding pixels become part of the
        // image. Example: 380 + 4 = 384.
        final int width = widthToReturn + pPaddingWidth;
        // Example: 384 pixels is 48 bytes per row, already a multiple of 4, so image data is 48 *
        // height bytes.
        final int bitmapBytesWidth = calculateMonochromeBitsWidthFromPixelWidth(width);
        final int imageDataSize = bitmapBytesWidth * heightToReturn;
        // Add 62 extra for the Monochrome Header bytes
        byte[] monochromeBitmapByteArray = new byte[62 + imageDataSize];
        // Create the header bytes based on the final width, height, and image size limits
        byte[] mcrBmpHeader = createMonochromeBitmapHeader(monochromeBitmapByteArray.length, width, heightToReturn, imageDataSize);
        // Add the monochrome bitmap header
        System.arraycopy(mcrBmpHeader, 0, monochromeBitmapByteArray, 0, mcrBmpHeader.length);
        // Begin writing the image data for each pixel
        // Monochrome bitmaps start from the bottom and work their way to the top, so it makes sense to start there as well!
        
        // also, each line has to be divisible by four bytes

        int mapWidthCtr = 62;
        // BMP files with a positive height store the bottom row first, so rows are read from the
        // last one up.
        for (int mapHeightctr = heightToReturn - 1; mapHeightctr > -1; mapHeightctr--)
        {
            // Keep a byte array for an entire row worth of pixels
            byte[] ba = new byte[widthToReturn];
            // For each row, write the pixel data for each column
            for (int mapWidthctr = 0; mapWidthctr < widthToReturn; mapWidthctr++)
            {
                // getPixel throws if a coordinate is outside the bitmap, so widthToReturn and
                // heightToReturn must not exceed the bitmap's size.
                int c = pBitmap.getPixel(mapWidthctr, mapHeightctr);
                ba[mapWidthctr] = convertPixelToBlackOrWhiteByte(c, inverse);
            }
            
            // Add the image bytes for this row
            byte[] baData = convertBytesToBlackAndWhiteBits(ba, width, bitmapBytesWidth);
            // Every row is exactly bitmapBytesWidth bytes, so rows are written back to back after
            // the header with no gaps.
            System.arraycopy(baData, 0, monochromeBitmapByteArray, mapWidthCtr, baData.length);
            mapWidthCtr += baData.length;
        }
        // This array of bitmap data can now be sent over to any stream type
        return monochromeBitmapByteArray;
    }

    /**
     * Example: 100 pixels is 12 full bytes plus 1 for the last 4 bits, giving 13, then padded to
     * 16. A width of 0 gives 0.
     */
    public static int calculateMonochromeBitsWidthFromPixelWidth(int pPixelWidth)
    {
        // Invisible padding bytes
        int paddedWidth = pPixelWidth;
        // Each pixel can be stored as 1 bit.  Add an extra 1 byte if the paddedWidth divided by 8 has a remainder.
        int currentWidth = paddedWidth / 8 + (paddedWidth % 8 > 0 ? 1 : 0);
        // We must add padding (if necessary), such that each row is divisible by four bytes
        if (currentWidth % 4 > 0)
        {
            // Add the invisible padding
            currentWidth += (4 - (currentWidth % 4));
        }
        return currentWidth;
    }    
    /**
     * pImageDataLength receives the whole file length (header plus pixels) and is written as the
     * file size. pImageDataSize is the pixel bytes only.
     */
    public static byte[] createMonochromeBitmapHeader(int pImageDataLength, int pWidth, int pHeight, int pImageDataSize)
    {
        byte[] baDWORD;
        byte[] baFileSize = intToDWORD(pImageDataLength);
        byte[] baWidth = intToDWORD(pWidth);
        byte[] baHeight = intToDWORD(pHeight);
        byte[] baBitmapImageSize = intToDWORD(pImageDataSize);

        // 62 byte header: file header, BITMAPINFOHEADER and a two entry color table, then the image data
        byte[] bitmapFileHeader = new byte[62];
        // Field offsets: 0 type, 2 file size, 6 and 8 reserved, 10 data offset, 14 info header
        // size, 18 width, 22 height, 26 planes, 28 bits per pixel, 30 compression, 34 image size,
        // 38 and 42 resolution, 46 and 50 color counts, 54 and 58 color table. logHeader reads
        // these same offsets.
        int nindex = 0;
        // BM
        bitmapFileHeader[nindex++] = 0x42;
        
        bitmapFileHeader[nindex++] = 0x4D;
    
        // Total file size = image size+headerSize
        
        baDWORD = baFileSize;
        // All multi-byte fields are little-endian, least significant byte first.
        bitmapFileHeader[nindex++] = baDWORD[0];
        
        bitmapFileHeader[nindex++] = baDWORD[1];
        
        bitmapFileHeader[nindex++] = baDWORD[2];
        
        bitmapFileHeader[nindex++] = baDWORD[3];
    
        // Skip two bytes
        nindex += 2;
        // Skip two more reserved bytes
        nindex += 2;
    
        // Header Offset (always 62)
        bitmapFileHeader[nindex++] = 0x3E;
        
        // 62 = 14 byte file header + 40 byte info header + two 4 byte color entries, so pixel data
        // starts right after the color table.
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
    
        // (Always 0x28)
        bitmapFileHeader[nindex++] = 0x28;
        
        // 0x28 = 40, the size of the info header that follows.
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
    
        // Width
        bitmapFileHeader[nindex++] = baWidth[0];
        
        bitmapFileHeader[nindex++] = baWidth[1];
        
        bitmapFileHeader[nindex++] = baWidth[2];
        
        bitmapFileHeader[nindex++] = baWidth[3];
    
        // Height
        bitmapFileHeader[nindex++] = baHeight[0];
        
        bitmapFileHeader[nindex++] = baHeight[1];
        
        bitmapFileHeader[nindex++] = baHeight[2];
        
        bitmapFileHeader[nindex++] = baHeight[3];
    
        // Planes (Always 0x01)
        bitmapFileHeader[nindex++] = 0x01;
        
        bitmapFileHeader[nindex++] = 0x00;
    
        // Bits Per Pixel (Always 0x01)
        bitmapFileHeader[nindex++] = 0x01;
        
        bitmapFileHeader[nindex++] = 0x00;
    
        // Compression type: (0x00000000=None)
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
    
        // Pixel data size
        bitmapFileHeader[nindex++] = baBitmapImageSize[0];
    
        bitmapFileHeader[nindex++] = baBitmapImageSize[1];
    
        bitmapFileHeader[nindex++] = baBitmapImageSize[2];
        
        bitmapFileHeader[nindex++] = baBitmapImageSize[3];
    
        // Horizontal resolution in pixels per meter (left at 0)
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
    
        // Vertical resolution in pixels per meter (left at 0)
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
    
        // Number of colors in the color table
        bitmapFileHeader[nindex++] = 0x00;
        
        // A count of 0 means the default of 2 to the power of bits per pixel, which is 2 entries
        // here.
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
    
        // Number of important colors used in image
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
    
        // RGBQ 1 (Ignored)
        bitmapFileHeader[nindex++] = 0x00;
        
        // Color entries are stored blue, green, red, then a zero byte. Entry 0 stays all zero and
        // is selected by 0 bits.
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
        
        bitmapFileHeader[nindex++] = 0x00;
    
        // RGBQ 2
        bitmapFileHeader[nindex++] = (byte)0xFF;
        
        // Entry 1 is selected by 1 bits, which includes the padding and fill bits written as 0xFF.
        bitmapFileHeader[nindex++] = (byte)0xFF;
        
        // This is our dark color choice.  Color can be 0xFFFFFF for white, the last byte is left at 0x00
        bitmapFileHeader[nindex++] = (byte)0xFF;
        
        return bitmapFileHeader;
    }
    // This method converts int values to DWORD
    // Accepts: int value, the integer value to convert
    // Returns: byte[4], the DWORD as an array of 4 little-endian bytes

    public static byte[] intToDWORD(int value)
    {
        // Example: 1086 (0x43E) gives 3E 04 00 00. Masking after the byte cast still keeps just
        // the low 8 bits of each shift.
        byte[] retValue = new byte[] {
          (byte) (value & 0xFF),
          (byte) ((byte) (value >> 8) & 0xFF),
          (byte) ((byte) (value >> 16) & 0xFF),
          (byte) ((byte) (value >> 24) & 0xFF),
        };
   
         return retValue;
    }
        /**
         * Returns only 0 or 255 (0xFF, which is -1 as a byte), the only two values eightIntoOne
         * expects.
         */
        public static byte convertPixelToBlackOrWhiteByte(int c, boolean inverse)
    {
        // Invert the color?? Many printers support an FF black value setting.
        
        int BLACK = 0;
        // With inverse true, pure black pixels map to 255 (a 1 bit) and everything else maps to 0.
        int WHITE = 255;
        
        // Non-FF printer
        if (!inverse)
        {
            BLACK = 255;
            WHITE = 0;
        }
        
        // Break-up the pixel into RGB values
        int r = Color.red(c);
        int g = Color.green(c);
        // Alpha is ignored, so a fully transparent pixel with zero RGB is treated like pure black.
        int b = Color.blue(c);
        
        // Any non-zero color counts as BLACK
        return ((r + g + b) > 0 ? (byte)BLACK : (byte)WHITE);
    }
    // Packs a row of pixel bytes into 1 bit/pixel bytes, writing the padding before the data
    public static byte[] convertBytesToBlackAndWhiteBits(byte[] pColumnData, int pColumnPaddedWidth, int pBytesToReturn)
    {
        byte[] baData = new byte[pBytesToReturn];
        int nDataWidth = pColumnData.length;
        // Padding bits come first, at the left of the row, then the pixel bits, then 1 bits until
        // pBytesToReturn bytes are filled.
        int nPadding = pColumnPaddedWidth - nDataWidth;
        int nDataCtr = 0;
        int nPaddingCtr = 0;
        // Example: 100 pixels, no padding, 16 bytes gives 100 data bits followed by 28 fill bits.
        for (int i = 0; i < pBytesToReturn; i++)
        {
            byte[] ba8 = new byte[8];
            for (int n8Ctr = 0; n8Ctr < 8; n8Ctr++)
            {
                // Checked for cases where additional padding is requested
                if (nPaddingCtr < nPadding || nDataCtr >= nDataWidth)
                {
                    // This counter also advances for trailing fill bits, which is harmless because
                    // the data check alone keeps filling.
                    nPaddingCtr++;
                    // TODO - make this white/padding flag a setting
                    ba8[n8Ctr] = (byte)-1;
                }
                // Copy data bytes as is
                else
                {
                    ba8[n8Ctr] = pColumnData[nDataCtr++];
                }
            }
            // Copy our 8 bytes into 1 byte
            byte addedBytes = eightIntoOne(ba8);
            // Copy this row of data to the raw byte array
            baData[i] = addedBytes;
        }
        return baData;
    }

    /**
     * Accepts 8 bytes and returns 1 byte.  Each byte should only have values of 0 or 0xFF.
     */
    public static byte eightIntoOne(byte[] p8Bytes)
    {
        
        // Byte 0 becomes the most significant bit, which BMP shows as the leftmost pixel. Each
        // input byte contributes only its bit at that position.
        byte bReturn = (byte)(((p8Bytes[0] & 0x80) | (p8Bytes[1] & 0x40) | (p8Bytes[2] & 0x20)) |
                       (p8Bytes[3] & 0x10) | (p8Bytes[4] & 0x08) | (p8Bytes[5] & 0x04) |
            (p8Bytes[6] & 0x02) | (p8Bytes[7] & 0x01));
        return bReturn;
    }

    public static void logHeader(byte[] pData)
    {
        logHeader(pData, 0);
    }
    
    /**
     * Reads fixed header offsets, so pData must be at least 62 bytes long. pPadding is only
     * logged.
     */
    public static void logHeader(byte[] pData, int pPadding)
    {
        byte[] baType = new byte[2];
        System.arraycopy(pData, 0, baType, 0, 2);
        byte[] baBitmapFileSize = new byte[4];
        System.arraycopy(pData, 2, baBitmapFileSize, 0, 4);
        byte[] baRes1 = new byte[2];
        System.arraycopy(pData, 6, baRes1, 0, 2);
        byte[] baRes2 = new byte[2];
        System.arraycopy(pData, 8, baRes2, 0, 2);
        byte[] baOff = new byte[4];
        System.arraycopy(pData, 10, baOff, 0, 4);
        byte[] baNumDIB = new byte[4];
        System.arraycopy(pData, 14, baNumDIB, 0, 4);
        byte[] baWidth = new byte[4];
        System.arraycopy(pData, 18, baWidth, 0, 4);
        byte[] baHeight = new byte[4];
        System.arraycopy(pData, 22, baHeight, 0, 4);
        byte[] baPlanes = new byte[2];
        System.arraycopy(pData, 26, baPlanes, 0, 2);
        byte[] baCount = new byte[2];
        System.arraycopy(pData, 28, baCount, 0, 2);
        byte[] baCompress = new byte[4];
        System.arraycopy(pData, 30, baCompress, 0, 4);
        byte[] baBitmapImageSize = new byte[4];
        System.arraycopy(pData, 34, baBitmapImageSize, 0, 4);
        byte[] baXPPM = new byte[4];
        System.arraycopy(pData, 38, baXPPM, 0, 4);
        byte[] baYPPM = new byte[4];
        System.arraycopy(pData, 42, baYPPM, 0, 4);
        byte[] baClrUsed = new byte[4];
        System.arraycopy(pData, 46, baClrUsed, 0, 4);
        byte[] baClrImport = new byte[4];
        System.arraycopy(pData, 50, baClrImport, 0, 4);
        byte[] baRGBQ1 = new byte[4];
        System.arraycopy(pData, 54, baRGBQ1, 0, 4);
        byte[] baRGBQ2 = new byte[4];
        System.arraycopy(pData, 58, baRGBQ2, 0, 4);
        
        Log.i("MonochromeBitmapUtil", pData.length + " bytes Padding " + pPadding);
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baType", baType));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baBitmapFileSize", baBitmapFileSize));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baRes1", baRes1));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baRes2", baRes2));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baOff", baOff));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baNumDIB", baNumDIB));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baWidth", baWidth));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baHeight", baHeight));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baPlanes", baPlanes));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baCount", baCount));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baCompress", baCompress));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baBitmapImageSize", baBitmapImageSize));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baXPPM", baXPPM));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baYPPM", baYPPM));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baClrUsed", baClrUsed));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baClrImport", baClrImport));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baRGBQ1", baRGBQ1));
        Log.i("MonochromeBitmapUtil", ByteConvert.buf2String("baRGBQ2", baRGBQ2));
    }
}
