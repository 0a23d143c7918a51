package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The frames built here use one 4-bit LZW code per pixel and one clear code per two pixels, so a
 * test can spell out every pixel index.
 */
public class GifDecoderTest {

    /**
     * Color indices run 0 to 7. Index 3, white, is what a pixel shows where no frame has drawn, as
     * the asserts below expect, rather than the background.
     */
    static final int[] COLORS = {0xff0000, 0x00ff00, 0x0000ff, 0xffffff, 0x000000, 0xffff00, 0x00ffff, 0xff00ff};
    static final int RED = 0, GREEN = 1, BLUE = 2, CYAN = 6, SEE_THROUGH = 7;

    @BeforeClass
    public static void device() throws Exception {
        Emulator.start(); // Images need MicroEmulator's device
    }

    /**
     * A GIF89a with the 8 COLORS as global table. Each frame is {left, top, width, height,
     * interlaced 0/1, disposal, transparent index or -1, delay in 1/100 s, then its color indices
     * in stream order}.
     */
    static byte[] gif(int width, int height, int background, int[][] frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('G'); out.write('I'); out.write('F'); out.write('8'); out.write('9'); out.write('a');
        shorts(out, width, height);
        // 0xf2 is 1111 0010: bit 7 marks a global table, 111 is the color resolution, and size 010
        // gives 2^(2+1) = 8 entries.
        out.write(0xf2); // global table of 8 colors
        out.write(background);
        // Pixel aspect ratio 0: none given.
        out.write(0);
        for (int c : COLORS) {
            // Each color is written as R, G, B. write keeps only the low 8 bits, so c >> 16 needs
            // no mask.
            out.write(c >> 16); out.write(c >> 8 & 0xff); out.write(c & 0xff);
        }
        for (int[] f : frames) {
            // Graphic control extension: introducer, label, then a 4-byte block.
            out.write(0x21); out.write(0xf9); out.write(4);
            // Disposal goes in bits 2 to 4 and the transparency flag in bit 0, so disposal 2 with
            // transparency gives 0x09.
            out.write(f[5] << 2 | (f[6] >= 0 ? 1 : 0));
            shorts(out, f[7]);
            // With the flag clear the index is not used, so 0 stands in for -1.
            out.write(Math.max(f[6], 0));
            out.write(0);
            // Image descriptor. No local table follows, so pixels index the 8 global colors.
            out.write(0x2c);
            shorts(out, f[0], f[1], f[2], f[3]);
            // 0x40 is the interlace flag.
            out.write(f[4] == 1 ? 0x40 : 0);
            out.write(3); // LZW minimum code size: 4-bit codes, clear 8, end 9
            // A clear code before every two pixels keeps the codes 4 bits wide.
            ByteArrayOutputStream codes = new ByteArrayOutputStream();
            // Pixel indices must stay within 0 to 7; 8 and 9 would be read as clear and end codes.
            for (int i = 8; i < f.length; i += 2) {
                codes.write(8);
                codes.write(f[i]);
                if (i + 1 < f.length) codes.write(f[i + 1]);
            }
            codes.write(9);
            byte[] c = codes.toByteArray();
            // Two 4-bit codes per byte, low nibble first: clear 8 then index 0 gives 0x08. An odd
            // count leaves a zero high nibble after the end code.
            byte[] data = new byte[(c.length + 1) / 2];
            for (int i = 0; i < c.length; i++)
                data[i / 2] |= c[i] << (i % 2 * 4);
            // Data goes in sub-blocks of at most 255 bytes, each after its length; the zero byte
            // below ends them.
            for (int i = 0; i < data.length; i += 255) {
                int n = Math.min(255, data.length - i);
                out.write(n);
                out.write(data, i, n);
            }
            out.write(0);
        }
        // Trailer.
        out.write(0x3b);
        return out.toByteArray();
    }

    static void shorts(ByteArrayOutputStream out, int... values) {
        for (int v : values) {
            // Little-endian 16-bit. Values must fit in 0 to 0xffff.
            out.write(v & 0xff); out.write(v >> 8);
        }
    }

    static int[] frame(int left, int top, int w, int h, int interlaced, int disposal, int transparent, int delay, int... pixels) {
        int[] f = new int[8 + pixels.length];
        int[] head = {left, top, w, h, interlaced, disposal, transparent, delay};
        System.arraycopy(head, 0, f, 0, 8);
        System.arraycopy(pixels, 0, f, 8, pixels.length);
        return f;
    }

    static int[] fill(int n, int color) {
        int[] p = new int[n];
        java.util.Arrays.fill(p, color);
        return p;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so asserts compare RGB only.
        return rgb[0] & 0xffffff;
    }

    static GifDecoder decode(byte[] gif) {
        GifDecoder decoder = new GifDecoder();
        // 0 means decoded. The last test expects 1 for bad data and 2 for a null stream.
        assertEquals(0, decoder.decode(new ByteArrayInputStream(gif)));
        return decoder;
    }

    @Test
    public void decodesTwoFramesWithColorsAndDelays() {
        GifDecoder d = decode(gif(4, 4, CYAN, new int[][] {
                frame(0, 0, 4, 4, 0, 1, -1, 10, fill(16, RED)),
                frame(0, 0, 4, 4, 0, 1, -1, 25, fill(16, BLUE))}));
        assertEquals(2, d.frameCount);
        assertSame(d.getFrame(0), d.getFirstFrame());
        assertEquals(0xff0000, pixel(d.getFrame(0), 3, 3));
        assertEquals(0x0000ff, pixel(d.getFrame(1), 3, 3));
        // Delays are written in 1/100 s and read back in ms: 10 gives 100, 25 gives 250.
        assertEquals(100, d.getDelay(0));
        assertEquals(250, d.getDelay(1));
        // An index past the last frame gives -1 here and null from getFrame.
        assertEquals(-1, d.getDelay(2));
        assertNull(d.getFrame(2));
    }

    @Test
    public void transparencyDisposalAndInterlace() {
        // A transparent pixel keeps what lies under it.
        int[] half = {SEE_THROUGH, SEE_THROUGH, GREEN, GREEN};
        GifDecoder d = decode(gif(4, 1, CYAN, new int[][] {
                frame(0, 0, 4, 1, 0, 1, -1, 0, fill(4, RED)),
                frame(0, 0, 4, 1, 0, 1, SEE_THROUGH, 0, half)}));
        assertEquals(0xff0000, pixel(d.getFrame(1), 0, 0));
        assertEquals(0x00ff00, pixel(d.getFrame(1), 3, 0));

        // Decoding again starts afresh, not on the last frame decoded before.
        assertEquals(0, d.decode(new ByteArrayInputStream(gif(4, 1, CYAN, new int[][] {frame(0, 0, 1, 1, 0, 1, -1, 0, BLUE)}))));
        // (3,0) was green in the last frame of the first GIF. The new 1x1 frame doesn't cover it,
        // so it must show white.
        assertEquals(0xffffff, pixel(d.getFirstFrame(), 3, 0));

        // Disposal 2 clears the previous frame's area to the background.
        d = decode(gif(4, 4, CYAN, new int[][] {
                frame(0, 0, 4, 4, 0, 2, -1, 0, fill(16, RED)),
                frame(0, 0, 2, 2, 0, 1, -1, 0, fill(4, BLUE))}));
        assertEquals(0x0000ff, pixel(d.getFrame(1), 1, 1));
        // Red is cleared to cyan, the background, and only the 2x2 blue corner is drawn over it.
        assertEquals(0x00ffff, pixel(d.getFrame(1), 3, 3));
        // Only the part on the screen is cleared when the area reaches past its edges.
        d = decode(gif(4, 4, CYAN, new int[][] {
                frame(2, 2, 4, 4, 0, 2, -1, 0, fill(16, RED)),
                frame(0, 0, 1, 1, 0, 1, -1, 0, BLUE)}));
        assertEquals(0x00ffff, pixel(d.getFrame(1), 2, 2));
        // The cleared area is (2,2) to (3,3). (0,3) lies outside both frames and stays white.
        assertEquals(0xffffff, pixel(d.getFrame(1), 0, 3));

        // Interlaced rows come as 0, 4, 2, 6, 1, 3, 5, 7 and land in order.
        d = decode(gif(1, 8, CYAN, new int[][] {frame(0, 0, 1, 8, 1, 1, -1, 0, 0, 4, 2, 6, 1, 3, 5, 7)}));
        for (int y = 0; y < 8; y++)
            assertEquals(COLORS[y], pixel(d.getFirstFrame(), 0, y));
        // A frame too short for some passes skips them: 3 rows come as 0, 2, 1.
        d = decode(gif(1, 3, CYAN, new int[][] {frame(0, 0, 1, 3, 1, 1, -1, 0, 0, 2, 1)}));
        for (int y = 0; y < 3; y++)
            assertEquals(COLORS[y], pixel(d.getFirstFrame(), 0, y));
    }

    @Test
    public void brokenOrNoGif() {
        assertEquals(1, new GifDecoder().decode(new ByteArrayInputStream("PNG not a gif".getBytes())));
        assertEquals(2, new GifDecoder().decode(null));
        byte[] g = gif(1, 1, RED, new int[][] {frame(0, 0, 1, 1, 0, 1, SEE_THROUGH, 0, RED)});
        // A global table cut short, and a transparent frame with no table at all
        assertEquals(1, new GifDecoder().decode(new ByteArrayInputStream(java.util.Arrays.copyOf(g, 20))));
        // Bytes 13 to 36 are the 8 x 3 table and are dropped. Clearing byte 10 unsets the table
        // flag. The frame still names transparent index 7.
        byte[] noTable = new byte[g.length - 24];
        System.arraycopy(g, 0, noTable, 0, 13);
        System.arraycopy(g, 37, noTable, 13, g.length - 37);
        noTable[10] = 0;
        assertEquals(1, new GifDecoder().decode(new ByteArrayInputStream(noTable)));
    }
}
