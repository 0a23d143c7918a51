package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Decodes every frame of a GIF into a full-screen Image, composited according to the previous
 * frame's disposal method. decode returns status 0 when it succeeds, 1 on a format or read error,
 * and 2 for a null stream. currentFrame and previousFrame are static, so all instances share them.
 */
public final class GifDecoder {
	
	public DataInputStream input;
	public int status;
	public int screenWidth;
	public int screenHeight;
	
	public boolean globalColorFlag;
	public int globalColorSize;
	public int[] globalColorTable;
	public int[] localColorTable;
	
	public boolean localColorFlag;
	public int backgroundIndex;
	public int backgroundColor;
	public int prevBackgroundColor;
	public int localColorSize;
	public int frameLeft;
	public int frameTop;
	public int frameWidth;
	public int frameHeight;
	public int prevLeft;
	public int prevTop;
	public int prevWidth;
	public int prevHeight;
	public static Image currentFrame;
	public static Image previousFrame;
	
	public byte[] blockBuffer;
	public int blockSize;
	
	public int disposalMethod;
	public int prevDisposal;
	public boolean transparentFlag;
	public int delay;
	public int transparentIndex;
	
	public short[] prefixTable;
	public byte[] suffixTable;
	public byte[] pixelStack;
	public byte[] pixelIndices;
	public int[] frameRgb; 
	public int[] prevRgb;

	public Vector frames;
	public int frameCount;
	public boolean interlaced;
	public int[] activeColorTable;

	public GifDecoder() {
		blockBuffer = new byte[256];
		blockSize = 0;
		disposalMethod = 0;
		prevDisposal = 0;
		transparentFlag = false;
		delay = 0; // delay in milliseconds
	}
	
	// Gets display duration for specified frame.
	// @return delay in milliseconds, or -1 if invalid frame number
	public final int getDelay(int n) {
		
		// This also overwrites the delay field, which is the value stored with the next decoded
		// frame.
		delay = -1;
		if ((n >= 0) && (n < frameCount)) {
			delay = ((GifFrame) frames.elementAt(n)).delay;
		}
		return delay;
		
	}
	
	// Gets the first (or only) image as an Image
	// @return Image containing first frame, or null if no image exists.
	public final Image getFirstFrame() {
		
		return getFrame(0);
		
	}
	
	
/**
	 * Composite current frame onto previous frame based on disposal
	 * requirement, block positioning, and transparency.
	 */
	private void renderFrame() {
		
		try {
			
			// currentFrame is still the blank mutable image created in readImageDescriptor, so the
			// composite starts from its default fill.
			frameRgb = new int[screenWidth * screenHeight];
			currentFrame.getRGB(frameRgb, 0, screenWidth, 0, 0, screenWidth, screenHeight);
		} catch (Exception e) {
		}
		
		if (prevDisposal > 0) {
			
			// Disposal 3 restores the frame before the previous one. frameCount already counts the
			// current frame, so with frameCount 3 it uses getFrame(0). With no such frame,
			// previousFrame becomes null and the blank image is kept.
			if (prevDisposal == 3) {
				
				int n = frameCount - 2;
				
				if (n > 0) {
					
					previousFrame = getFrame(n - 1);
					
				} else {
					previousFrame = null;
				}
			}
			
			if (previousFrame != null) {
				
				try {
					
					prevRgb = new int[screenWidth * screenHeight];
					previousFrame.getRGB(prevRgb, 0, screenWidth, 0, 0, screenWidth, screenHeight);
				} catch (Exception e) {
				}
				
				
				System.arraycopy(prevRgb, 0, frameRgb, 0, screenWidth * screenHeight);      
				
				
				// Disposal 2 clears the previous frame's rectangle. It is cleared to transparent
				// when the current frame uses transparency, otherwise to the background saved with
				// that frame.
				if (prevDisposal == 2) {
					
					int c = 0x00000000;
					if (!transparentFlag)
						c = prevBackgroundColor;
					
					// Clipped at the bottom and right edges of the screen, as frames are drawn.
					for (int i = 0; i < prevHeight && prevTop + i < screenHeight; i++) {
						
						int n1 = (prevTop + i) * screenWidth + prevLeft;
						int n2 = n1 + Math.min(prevWidth, screenWidth - prevLeft);
						
						for (int k = n1; k < n2; k++)
							
							frameRgb[k] = c;
					}
					
				}
			}
		}
		
		// Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every 4th
		// from 2, then every 2nd from 1. For height 8, rows 0..7 land on 0,4,2,6,1,3,5,7; a pass
		// with no row inside the frame is skipped.
		int interlaceInc = 8;
		int interlaceY = 0;
		int pass = 0;
		for (int i = 0; i < frameHeight; i++) {
			
			int y1 = i;
			
			if (interlaced) { 
				
				while (interlaceY >= frameHeight) {         
					
					pass++;
					
					switch (pass) {
					case 1:
						
						interlaceY = 4;
						break;
						
					case 2:
						
						interlaceY = 2;
						interlaceInc = 4;
						break;
						
					case 3:
						
						interlaceY = 1;
						interlaceInc = 2;
					default:
						
						break;
					}
				}
				
				y1 = interlaceY;
				interlaceY += interlaceInc;
			}
			
			y1 += frameTop;
			
			// Rows below the screen are dropped, and the row is clipped at the right edge below.
			if (y1 < screenHeight) {

			int rowStart = y1 * screenWidth;

            int start = rowStart + frameLeft;
            int end = rowStart + frameLeft + frameWidth;            
            int rowEnd = rowStart + screenWidth;
            // clip the row at the right edge of the screen
            if(rowEnd < end)
            {
                end = rowEnd;
            }
            
            int source = i * frameWidth;
            for(int j= start; j<end;j++)
            {
                int colorIndex = pixelIndices[source++]&0xff;
                int c=activeColorTable[colorIndex];
                // Opaque colors always carry alpha 0xff, so only the zeroed transparent entry or
                // unfilled table slots are 0. Those pixels keep the background.
                if(c!=0)
                {
                    frameRgb[j]=c;
                }
                
            }
				
			}
		} 
		
		currentFrame =  Image.createRGBImage(frameRgb, screenWidth, screenHeight, false);    
		}  
	
	
	
	/**
	 * Gets the image contents of frame n.
	 * 
	 * @return Image representation of frame, or null if invalid frame
	 *         number.
	 */
	public final Image getFrame(int n) {
		
		Image im = null;
		if ((n >= 0) && (n < frameCount)) {
			
			im = ((GifFrame) frames.elementAt(n)).image;
		}
		return im;
		
	}
	
	
	/**
	 * Reads GIF image from stream
	 * 
	 * @param inStream
	 *            InputStream containing GIF file.
	 * @return read status code (0 = no errors)
	 */
	public final int decode(InputStream inStream) {
		
		// Frames and disposal state from any earlier decode are discarded. The stream is closed on
		// every path, including one the caller passed in.
		reset();
		
		if (inStream != null) {
			
			if (!(inStream instanceof DataInputStream))
				input = new DataInputStream(inStream);
			else
				input = (DataInputStream) inStream;
			
			
			readHeader();
			
			if (!hasError()) {
				
				readFrames();
				
				if (frameCount < 0)
					status = 1;
			}
		} else {
			status = 2;
		}
		
		try {
			
			if (inStream != null)
				inStream.close();
		} catch (IOException e) {
			;
		}
		
		return status;
	}
	
	/**
	 * Decodes LZW image data into pixel array.
	 */
	private void decodeLzw() {
		
		// The LZW code size is capped at 12 bits, so at most 4096 table entries. Tables are
		// allocated once and reused for later frames. pixelIndices only grows.
		final int MaxStackSize = 4096; 
		final int NullCode = -1; 
		
		int npix = frameWidth * frameHeight;
		
		if (pixelIndices == null || pixelIndices.length < npix)
			pixelIndices = new byte[npix];     
		
		if (prefixTable == null)
			prefixTable = new short[MaxStackSize];
		
		if (suffixTable == null)
			suffixTable = new byte[MaxStackSize];
		
		if (pixelStack == null)
			pixelStack = new byte[MaxStackSize + 1];
		
		int dataSize = readByte();
		// For example, dataSize 8 gives clear 256, end 257, first free code 258, and 9-bit codes
		// with mask 511.
		int clear = 1 << dataSize; 
		int endOfInformation = clear + 1; 
		int available = clear + 2; 
		int oldCode = NullCode; 
		int codeSize = dataSize + 1; 
		int codeMask = (1 << codeSize) - 1; 

        for (int code = 0; code < clear; code++) {
            prefixTable[code] = 0;
            suffixTable[code] = (byte) code;
        }
            

        int datum = 0, 
            bits = 0, 
            count = 0,
            first = 0, 
            top = 0, 
            pixelIndexPointer = 0,
            blockOffset = 0;

		for (int i = 0; i < npix;) {
			
			if (top == 0) { 
				
				// Bytes are added above the bits already held, least significant first, until a
				// whole code is present. A zero-length block ends the data.
				if (bits < codeSize) { 					
					
					if (count == 0) {
						
						count = readBlock();
						
						if (count <= 0)
							break;   
						
						blockOffset = 0;
					}
					
					datum += (blockBuffer[blockOffset] & 0xff) << bits;
					bits += 8;
					blockOffset++;					
					count--;
					continue;
				}
				
				
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize; 

				
				// A code past the next free slot, or the end code, stops decoding. Pixels not yet
				// written are zeroed after the loop.
				if (code > available || code == endOfInformation)
					break;
				
				
				if (code == clear) { 
					
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = NullCode;
					continue;
				}				
				
				if (oldCode == NullCode) { 
					
					pixelStack[top++] = suffixTable[code];
					oldCode = code;
					first = code;
					continue;
				}
				
				int inCode = code;
				
				// A code not yet in the table stands for the previous string followed by that
				// string's own first pixel.
				if (code == available) { // Special case for KwKwK string.
					
					pixelStack[top++] = (byte) first;
					code = oldCode;
				}
				
				
				// Codes below clear are roots. Walking prefixes down to one pushes the string's
				// pixels in reverse.
				while (code > clear) {
					
					pixelStack[top++] = suffixTable[code];
					code = prefixTable[code];
				}
				
				
				first = suffixTable[code] & 0xff;
				
				
				if (available >= MaxStackSize)
					break;
				
				
				
				pixelStack[top++] = (byte) first;
				prefixTable[available] = (short) oldCode;
				suffixTable[available] = (byte) first;
				available++;
				
				// The code width grows when the next free code reaches a power of two. For
				// example, at 512 the width becomes 10 bits and the mask becomes 511 + 512 = 1023.
				if ((available & codeMask) == 0 && available < MaxStackSize) {
					
					codeSize++;
					codeMask += available;
				}
				
				oldCode = inCode;
			}
			
			
			// One pixel is popped per loop pass, so the reversed pushes come out in image order.
			top--;
			
			
			pixelIndices[pixelIndexPointer++] = pixelStack[top];
			i++;
		}
		
		for (int i = pixelIndexPointer; i < npix; i++)
			pixelIndices[i] = 0; // clear missing pixels
	}
	private boolean hasError() {
		if (status != 0) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Resets decoder state for reading a new image.
	 */
	private void reset() {
		
		status = 0;
		frameCount = 0;
		frames = new Vector();
		globalColorTable = null;
		localColorTable = null;
		disposalMethod = 0;
		prevDisposal = 0;
		transparentFlag = false;
		previousFrame = null;
		
	}
	/**
	 * Reads a single byte from the input stream.
	 */
	private int readByte() {
		
		// End of stream returns -1 without setting status. Callers see it as a byte value.
		int curByte = 0;
		try {
			curByte = input.read();
		} catch (IOException e) {
			status = 1;
		}
		return curByte;
	}
	
	/**
	 * Reads next variable length block from input.
	 * 
	 * @return number of bytes stored in "buffer"
	 */
	private int readBlock() {
		
		// A block is a size byte followed by up to 255 data bytes, which fit the 256-byte
		// blockBuffer. A short read sets status 1.
		blockSize = readByte();
		int n = 0;
		
		if (blockSize > 0) {
			
			try {
				
				int count = 0;
				
				while (n < blockSize) {
					
					count = input.read(blockBuffer, n, blockSize - n);
					
					if (count == -1)
						break;
					
					n += count;
				}
				
			} catch (IOException e) {
				
				;
			}                 
			if (n < blockSize) {
				status = 1;
			}
		}
		return n;
	}
	
	/**
	 * Reads color table as 256 RGB integer values
	 * 
	 * @param ncolors
	 *            int number of colors to read
	 * @return int array containing 256 colors (packed ARGB with full alpha)
	 */
	private int[] readColorTable(int ncolors) {
		
		int nbytes = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[nbytes];
		int n = 0;
		
		try {
			
			while (n < nbytes) {
				c[n] = (byte) input.readByte();
				n++;
			}
			
		} catch (IOException e) { // error reading color table
			;
		}
		
		if (n < nbytes) {
			status = 1;
		} else {
			
			// Every table has 256 entries, so any byte index stays in bounds. Entries past ncolors
			// stay 0, which renders as transparent. For example, bytes 0x10,0x20,0x30 give
			// 0xFF102030.
			tab = new int[256]; // max size to avoid bounds checks
			int i = 0;
			int j = 0;
			
			while (i < ncolors) {
				
				int r = (c[j++]) & 0xff;
				int g = (c[j++]) & 0xff;
				int b = (c[j++]) & 0xff;
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			} 
		}
		return tab;
	}
	
	
	/**
	 * Main file parser. Reads GIF content blocks.
	 */
	private void readFrames() {
		
		boolean done = false;
		
		while (!done && !hasError()) {
			// Stray 0x00 bytes are skipped. An unknown byte, including -1 at end of stream, sets
			// status 1.
			switch (readByte()) {
			case 0x2C: // image separator
				
				readImageDescriptor();
				break;
				
			case 0x21: // extension
				
				switch (readByte()) {
				case 0xf9: // graphics control extension
					
					readGraphicControl();
					break;
					
				case 0xff: // application extension
					
					readBlock(); 
					String app = "";
					
					for (int i = 0; i < 11; i++){
						app += (char)blockBuffer[i];
					}
					if (app.equals("NETSCAPE2.0")) {
						skipLoopExtension();
					} else {
						skipDataBlocks(); // don't care
					}
					break;
					
				default: // uninteresting extension
					
					skipDataBlocks();
					break;
				}
				
				break;
				
			case 0x3b: // terminator
				
				done = true;
				break;
				
			case 0x00:  
				
				break;
				
			default:
				
				status = 1;
			}
		}
	}
	
	/**
	 * Reads Graphics Control Extension values
	 */
	private void readGraphicControl() {
		
		readByte();
		int packed = readByte(); 
		// Disposal comes from bits 2-4. The unspecified value 0 is treated as 1. These fields are
		// not reset per frame, so they carry over to later frames that have no control extension.
		disposalMethod = (packed & 0x1c) >> 2; 
		
		if (disposalMethod == 0) {
			disposalMethod = 1; 
		}
		
		transparentFlag = (packed & 1) != 0;
		// The delay is given in hundredths of a second. For example, 5 becomes 50 ms.
		delay = readShort() * 10; 
		transparentIndex = readByte(); 
		readByte();
	}
	
	/**
	 * Reads GIF file header information.
	 */
	private void readHeader() {
		
		String id = "";
		
		for (int i = 0; i < 6; i++) {
			id += (char) readByte();
		}
		
		// Only the "GIF" prefix is checked. The version characters are ignored.
		if (!id.startsWith("GIF")) {
			status = 1;
			return;
		}
		
		readScreenDescriptor();
		
		if (globalColorFlag && !hasError()) {
			
			globalColorTable = readColorTable(globalColorSize);
			// A table cut short is null, with status 1 already set.
			if (globalColorTable != null)
				backgroundColor = globalColorTable[backgroundIndex];
		}
	}
	
	/**
	 * Reads next frame image
	 */
	private void readImageDescriptor() {   
		
		frameLeft = readShort(); 
		frameTop = readShort(); 
		frameWidth = readShort(); 
		frameHeight = readShort(); 
		
		int packed = readByte(); 
		localColorFlag = (packed & 0x80) != 0; 
		interlaced = (packed & 0x40) != 0; 
		// The size is 2^(n+1) for the low three bits. For example, 7 gives 256.
		localColorSize = 2 << (packed & 7); 
		
		if (localColorFlag) {
			
			localColorTable = readColorTable(localColorSize);
			activeColorTable = localColorTable;
			
		} else {
			
			activeColorTable = globalColorTable; // make local global
			
			if (backgroundIndex == transparentIndex) {
				backgroundColor = 0x00000000;
			}
		}
		
		int save = 0;
		
		if (transparentFlag && activeColorTable != null) {
			
			// The transparent entry is zeroed only while this frame is rendered, so renderFrame
			// skips it. It is restored afterwards because the table may be the shared global one.
			save = activeColorTable[transparentIndex];
			activeColorTable[transparentIndex] = 0x00000000;
		}
		
		if (activeColorTable == null)
			status = 1; 
		
		if (hasError())
			return; 
		
		decodeLzw();
		skipDataBlocks();
		
		if (hasError())
			return;   
		
		// The count goes up before rendering because renderFrame's disposal-3 index depends on it
		// including this frame.
		frameCount++;

        currentFrame = Image.createImage(screenWidth, screenHeight);
		renderFrame();

        
		frames.addElement(new GifFrame(currentFrame, delay));
		
		if (transparentFlag) {
			activeColorTable[transparentIndex] = save;
		}      
		// The local table is cleared so that a following frame without its own table falls back to
		// the global one.
		saveState();
	}
	
	
	/**
	 * Reads Logical Screen Descriptor
	 */
	private void readScreenDescriptor() {
		
		screenWidth = readShort(); 
		screenHeight = readShort(); 
		int packed = readByte(); 
		globalColorFlag = (packed & 0x80) != 0; 
		globalColorSize = 2 << (packed & 7); 
		backgroundIndex = readByte(); 
		readByte();

	}
	
	private void skipLoopExtension() {
		
		do {
			readBlock();
		} while ((blockSize > 0) && !hasError());
	}
	
	
	/**
	 * Reads next 16-bit value, LSB first
	 */
	private int readShort() {
		
		// Little-endian. For example, bytes 0x40,0x01 give 320.
		return readByte() | (readByte() << 8);
	}
	
	/**
	 * Stores required data to maintain state information about current frame,
	 * in preparation for rendering next.
	 */
	private void saveState() {
		
		prevDisposal = disposalMethod;
		prevLeft = frameLeft;
		prevTop = frameTop;
		prevWidth = frameWidth;
		
		prevHeight = frameHeight;
		previousFrame = currentFrame;
		prevBackgroundColor = backgroundColor;
		localColorTable = null;
	}
	
	/**
	 * Skips variable length blocks up to and including next zero length block.
	 */
	private void skipDataBlocks() {
		
		do {
			
			readBlock();
			
		} while ((blockSize > 0) && !hasError());
	}
	
}
