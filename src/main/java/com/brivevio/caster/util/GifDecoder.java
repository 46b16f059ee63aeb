package com.brivevio.caster.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.InputStream;
import java.util.Vector;

public class GifDecoder {

    private static class GifFrame {
        public GifFrame(Bitmap im, int del) {
            image = im;
            delay = del;
        }

        public final Bitmap image;

        public final int delay;
    }

    private final static int transparentColor = Color.argb(0, 0, 0, 0);

    private boolean hasError()
    {
        return (status != STATUS_OK);
    }

    // delay in milliseconds.
    private int delay;

    private void reset() {
        status = STATUS_OK;
        frameCount = 0;
        frames = new Vector<GifFrame>();
        globalColorTable = null;
        localColorTable = null;
    }

    private byte status;


    private static final int STATUS_OK = 0;


    private static final int STATUS_FORMAT_ERROR = 1;


    private static final int STATUS_OPEN_ERROR = 2;


    /**
     * Gets the height of the frame.
     * @return the height of the frame.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Gets the width of the frame.
     * @return the width of the frame.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Gets the number of frames in the file.
     * @return the number of frames in the file.
     */
    public int getFrameCount() {
        return frameCount;
    }

    private Vector<GifFrame>    frames;


    /**
     * Reads a GIF file from a stream and decodes it.
     * @param is InputStream containing the GIF file bytes.
     */
    public void read(InputStream is) {
        reset();
        if (is != null) {
            input = is;
            readHeader();
            if (!hasError()) {
                readContents();
                if (frameCount < 0) {
                    status = STATUS_FORMAT_ERROR;
                }
            }
        } else {
            status = STATUS_OPEN_ERROR;
        }

    }


    /**
     * Reads an entire image frame.
     */
    private void readImageFrame() {

        frameX = readShort();
        frameY = readShort();
        frameWidth = readShort();
        frameHeight = readShort();

        if (frameX < 0 || frameY < 0 || frameWidth < 0 || frameHeight < 0
                || (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
            status = STATUS_FORMAT_ERROR;
            return;
        }

        int packed = readByte();
        boolean hasLct = (packed & 0x80) != 0;      // 1 - local color table flag
        int lctSize = (int) Math.pow(2, (packed & 0x07) + 1);

        interlace = (packed & 0x40) != 0;

        if (hasLct) {
            localColorTable = readColorTable(lctSize);
            activeColorTable = localColorTable;
        } else {
            activeColorTable = globalColorTable;

            if (bgIndex == transparentIndex) {
                bgColor = 0;
            }
        }

        if (activeColorTable == null) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        if (hasError()) {
            return;
        }

        int save = 0;

        if (hasTransparency) {
            save = activeColorTable[transparentIndex];
            activeColorTable[transparentIndex] = 0;
        }
        decodeLzw();
        skipBlocks();

        if (hasError()) {
            return;
        }
        frameCount++;

        currentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        renderFrame();

        frames.addElement(new GifFrame(currentBitmap, delay));

        if (hasTransparency) {
            activeColorTable[transparentIndex] = save;
        }

        saveFrameState();

    }


    /**
     * Keeps the state of the frame just decoded for disposal of the next one.
     */
    private void saveFrameState() {

        lastDisposal = disposal;
        lastX = frameX;
        lastY = frameY;
        lastWidth = frameWidth;
        lastHeight = frameHeight;
        lastBitmap = currentBitmap;
        previousBgColor = bgColor;
        disposal = 0;
        hasTransparency = false;
        delay = 0;
        localColorTable = null;

    }


    /**
     * Composes the current frame on top of the previous one into currentBitmap.
     */
    private void renderFrame() {

        int[] prev = new int[width * height];

        if(lastDisposal > 0) {
            if(lastDisposal == 3) {
                int n = frameCount - 2;
                lastBitmap = n > 0 ? getFrame(n - 1) : null;
            }
            if(lastBitmap != null) {
                lastBitmap.getPixels(prev, 0, width, 0, 0, width, height);
                if(lastDisposal == 2) {
                    final int c;

                    if(!hasTransparency) {
                        c = previousBgColor;
                    } else {
                        c = 0x00000000;
                    }

                    final int clearEnd = Math.min(lastX + lastWidth, width);
                    for(int i = 0; i < lastHeight && (lastY + i) < height; ++i) {
                        final int rowStart = (lastY + i) * width;
                        int m = rowStart + lastX;
                        int n = rowStart + clearEnd;

                        while(m < n) {
                            prev[m++] = c;
                        }
                    }
                }
            }
        }

        int dest = 0;
        int pass = 1;
        int inc = 8;
        int iline = 0;

        for(int i = 0; i < frameHeight; ++i) {
            int line = i;

            if(interlace) {
                if(iline >= frameHeight) {
                    ++pass;
                    switch(pass) {
                        case 2:
                            iline = 4;
                            break;
                        case 3:
                            iline = 2;
                            inc = 4;
                            break;
                        case 4:
                            iline = 1;
                            inc = 2;
                            break;
                        default:
                            break;
                    }
                }

                line = iline;
                iline += inc;
            }

            line += frameY;

            if(line < height) {
                int k = line * width;
                int dx = k + frameX;
                int dlim = dx + frameWidth;
                if ((k + width) < dlim) {
                    dlim = k + width;
                }

                int sx = i * frameWidth;
                while(dx < dlim) {
                    final int index = ((int) indexPixels[sx++]) & 0xFF;
                    final int col = activeColorTable[index];
                    if(col == transparentColorKey) {
                        prev[dx] = transparentColor;
                    } else if(col != 0) {
                        prev[dx] = col;
                    }
                    ++dx;
                }
            }
        }

        currentBitmap = Bitmap.createBitmap(prev, width, height, Bitmap.Config.ARGB_4444);
    }

    private int transparentColorKey;

    /**
     * Sets a color that is rendered as fully transparent.
     *
     * @param color color.
     */
    public void setTransparentColor(int color) {
        transparentColorKey = color;
    }


    /**
     * Gets a decoded frame.
     *
     * @param frameIndex index of the frame, wrapped around the frame count
     * @return the frame, null if nothing was decoded
     */
    public Bitmap getFrame(int frameIndex) {
        if (frameCount <= 0) {
            return null;
        }
        int n = frameIndex % frameCount;
        return ((GifFrame) frames.elementAt(n)).image;
    }


    /**
     * Gets the delay of a frame.
     *
     * @param n index of the frame
     * @return delay in milliseconds, -1 if the frame does not exist
     */
    public int getDelay(int n) {
        delay = -1;
        if (frames != null && (n >= 0) && (n < frameCount) && (n < frames.size()) && frames.elementAt(n) != null) {
            delay = ((GifFrame) frames.elementAt(n)).delay;
        }
        return delay;
    }


    // image size
    private int width, height;


    // flag indicating the existence of a Global Color Table
    private boolean hasGlobalColorTable;

    // number of entries in the Global Color Table
    private int globalColorTableSize;

    // background color index
    private int bgIndex;

    // background color
    private int bgColor;
    private int previousBgColor;

    // total number of frames in the GIF animation
    private int frameCount;

    private InputStream input;

    private int[] globalColorTable;


    /**
     * Reads GIF file header information.
     */
    private void readHeader() {
        String id = "";
        for (int i = 0; i < 6; i++) {
            id += (char) readByte();
        }
        if (!id.startsWith("GIF")) {
            status = STATUS_FORMAT_ERROR;
        }

        readLogicalScreen();
        if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE) {
            status = STATUS_FORMAT_ERROR;
        }
        if (hasGlobalColorTable && !hasError()) {
            globalColorTable = readColorTable(globalColorTableSize);
            if (globalColorTable != null && bgIndex >= 0 && bgIndex < globalColorTable.length) {
                bgColor = globalColorTable[bgIndex];
            }
        }
    }


    /**
     * Reads the content blocks of the file.
     */
    private void readContents() {
        // read GIF file content blocks
        boolean done = false;
        while (!(done || hasError())) {
            int code = readByte();
            switch (code) {
                case 0x3B: // gif trailer
                    done = true;
                    break;

                case 0x21: // extension
                    code = readByte();
                    switch (code) {
                        case 0xf9: // graphics control extension
                            readGraphicControl();
                            break;

                        case 0xff: // application extension
                            readBlock();
                            String app = "";
                            for (int i = 0; i < 11; i++) {
                                app += (char) block[i];
                            }
                            if (app.equals("NETSCAPE2.0")) {
                                readNetscapeExtension();
                            }
                            else {
                                skipBlocks();
                            }
                            break;

                        case 0xfe: // comment extension
                            skipBlocks();
                            break;

                        case 0x01: // plain text extension
                            skipBlocks();
                            break;

                        default: // uninteresting extension
                            skipBlocks();
                    }
                    break;

                case 0x2C: // image separator.
                    readImageFrame();
                    break;

                default:
                    status = STATUS_FORMAT_ERROR;
                    break;
            }
        }
    }

    private int frameX, frameY, frameWidth, frameHeight;

    private int lastX, lastY, lastWidth, lastHeight;

    private Bitmap lastBitmap, currentBitmap;


    private int[] localColorTable;

    // active color table for the current frame.
    private int[] activeColorTable;


    // whether the current frame is interlaced
    private boolean interlace;


    // transparency flag.
    private boolean hasTransparency = false;


    // transparent color index
    private int transparentIndex = -1;


    // frame update disposal method i.e. background, preserve, etc.
    private int disposal = 0, lastDisposal = 0;


    /**
     * Handle graphic control extension.
     */
    private void readGraphicControl() {
        readByte(); // block size

        int packed = readByte(); // packed fields
        disposal = (packed & 0x1c) >> 2; // disposal method

        if (disposal == 0) {
            disposal = 1; // elect to keep old image if discretionary
        }

        hasTransparency = (packed & 1) != 0; // transparency flag
        delay = readShort() * 10; // delay in milliseconds
        transparentIndex = readByte(); // transparent color index
        if (transparentIndex < 0) {
            status = STATUS_FORMAT_ERROR;
        }
        readByte(); // block terminator
    }


    /**
     * Reads application extension block.
     */
    private void readNetscapeExtension() {
        do {
            readBlock();
        } while ((blockSize > 0) && !hasError());
    }

    // current data block
    private final byte[] block = new byte[256];

    // block size
    private int blockSize = 0;


    /**
     * Block Reader
     *
     * @return number of bytes read into the block
     */
    private int readBlock() {
        blockSize = readByte();
        int n = 0;
        if (blockSize > 0) {
            try {
                int count = 0;
                while (n < blockSize) {
                    count = input.read(block, n, blockSize - n);
                    if (count == -1) {
                        break;
                    }
                    n += count;
                }
            } catch (Exception e) {
            }

            if (n < blockSize) {
                status = STATUS_FORMAT_ERROR;
            }
        }
        return n;
    }


    /**
     * Color Table Reader
     *
     * @param ncolors number of colors to read
     * @return the color table, null if it could not be read
     */
    private int[] readColorTable(int ncolors) {
        final int nbytes = 3 * ncolors;
        int[] tab = null;
        final byte[] color = new byte[nbytes];
        int n = 0;
        try {
            n = input.read(color);
        } catch (Exception ex) {
        }
        if (n < nbytes) {
            status = STATUS_FORMAT_ERROR;
        } else {
            tab = new int[256]; // max size to avoid bounds checks
            int i = 0, j = 0;
            while (i < ncolors) {
                int r = ((int) color[j++]) & 0xff;
                int g = ((int) color[j++]) & 0xff;
                int b = ((int) color[j++]) & 0xff;
                tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return tab;
    }

    // color indices of the current frame
    private byte[] indexPixels;


    /**
     * LZW decoder for the image data of the current frame.
     */
    private void decodeLzw() {

        final int nullCode = -1;
        final int npix = (frameWidth * frameHeight);
        int available; // in dictionary, available = ClearCode + 2
        int codeSize; // bit size of the dictionary at any point in time
        int codeMask; // bit mask of each code read from the stream.
        int clear_code; // code to clear the dictionary array.
        final int MaxStackSize = 4096;

        if ((indexPixels == null) || indexPixels.length < npix) {
            indexPixels = new byte[npix]; // allocate new pixel array after dimension change.
        }
        if (prefix == null) {
            prefix = new short[MaxStackSize];
        }
        if (suffix == null) {
            suffix = new byte[MaxStackSize];
        }

        if (pixelStack == null) {
            pixelStack = new byte[MaxStackSize];
        }

        final int dataSize = readByte();
        clear_code = 1 << dataSize;
        final int endOfInformation = clear_code + 1;
        available = clear_code + 2;
        codeSize = dataSize + 1;
        codeMask = (1 << codeSize) - 1;

        for (int entry = 0; entry < clear_code; entry++) {
            if (entry < MaxStackSize) {
                prefix[entry] = 0;
                suffix[entry] = (byte) entry;
            }
        }

        // decoder
        int inCode, oldCode = nullCode;
        int code, bi = 0, pi = 0, top = 0, first = 0, count = 0, bits = 0, datum = 0;

        for (int i = 0; i < npix; )
        {
            if (top == 0)
            {
                // read new bits
                if (bits < codeSize)
                {
                    if (count == 0)
                    {
                        count = readBlock();
                        if (count <= 0)
                        {
                            break;
                        }
                        bi = 0;
                    }
                    datum += (block[bi] & 255) << bits;
                    bits += 8;
                    bi++;
                    count--;
                    continue;
                }

                // parse code

                code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                if (code > available || code == endOfInformation)
                {
                    break;
                }
                if (code == clear_code)
                {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear_code + 2;
                    oldCode = nullCode;
                    continue;
                }

                if (oldCode == nullCode)
                {
                    pixelStack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }

                inCode = code;
                if (code == available)
                {
                    pixelStack[top++] = (byte) first;
                    code = oldCode;
                }

                while (code > clear_code)
                {
                    pixelStack[top++] = suffix[code];
                    code = prefix[code];
                }

                first = (suffix[code]) & 0xff;

                if (available >= MaxStackSize) {
                    break;
                }

                pixelStack[top++] = (byte) first;
                prefix[available] = (short) oldCode;
                suffix[available] = (byte) first;
                available++;

                if (((available & codeMask) == 0) && (available < MaxStackSize))
                {
                    codeSize++;
                    codeMask += available;
                }
                oldCode = inCode;
            }

            // pop stack
            top--;
            indexPixels[pi++] = pixelStack[top];
            i++;
        }

        for (int i = pi; i < npix; i++)
        {
            indexPixels[i] = 0; // fill missing pixels bits with 0.
        }

    }

    // LZW decoder tables
    private short[] prefix;
    private byte[] suffix;
    private byte[] pixelStack;



    /**
     * application, comment, etc.
     */
    private void skipBlocks() {
        do {
            readBlock();
        } while ((blockSize > 0) && !hasError());
    }


    /**
     * Reads Logical Screen Descriptor
     */
    private void readLogicalScreen() {
        width = readShort(); // logical screen descriptor
        height = readShort();
        int packed = readByte();
        hasGlobalColorTable = (packed & 0x80) != 0; // 1 : global color table flag
        // 2-4 : color resolution
        // 5 : gct sort flag
        globalColorTableSize = (int) (2 << (packed & 7)); // 6-8 : gct size
        bgIndex = readByte(); // background color index
        readByte(); // pixel aspect ratio
    }


    /**
     * Reads next 16-bit value, LSB first
     *
     * @return the value read
     */
    private int readShort() {
        // read 16-bit value, LSB first
        return readByte() | (readByte() << 8);
    }


    /**
     * @return next byte of the input, 0 on a read error
     */
    private int readByte() {
        int curByte = 0;
        try {
            curByte = input.read();
        } catch (Exception e) {
            status = STATUS_FORMAT_ERROR;
        }
        return curByte;
    }
}
