package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One decoded GIF frame and its display time in milliseconds.
 */
public class GifFrame {
    public Image image;
    public int delay;

    /**
     * Keeps both values as given, without checks; the image reference is stored as is.
     */
    public GifFrame(Image image, int delay) {
        this.image = image;
        this.delay = delay;
    }
}
