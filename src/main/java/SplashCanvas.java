/*
 * A full-screen canvas that fills itself with the theme's secondary color and centers a splash
 * image. The image is loaded on the first paint. The constructor ignores the screen passed to it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas {
    public SplashCanvas(LoadingScreen screen) {
    }

    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        // The image is attempted until one loads. /commonSplash.png is tried first, then a logo
        // picked by width, then /logo.png. Width 176 exceeds 150 and picks logo-176x220, while
        // width 240 picks logo-240x320. If every load fails, the field stays null and loading is
        // retried on the next paint.
        if (splashImage == null) {
            try {
                splashImage = Image.createImage("/commonSplash.png");
            } catch (IOException e) {
                splashImage = null;
            }
            if (splashImage == null) {
                try {
                    splashImage = Image.createImage(w > 220 ? "/logo-240x320.png"
                            : (w > 150 ? "/logo-176x220.png"
                            : (w > 110 ? "/logo-128x160.png"
                            : "/logo.png")));
                } catch (IOException e) {
                    try {
                        splashImage = Image.createImage("/logo.png");
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        g.setColor(Theme.secondaryColor);
        g.fillRect(0, 0, w, h);
        // When no image loaded, only the background color is drawn.
        if (splashImage != null) {
            g.drawImage(splashImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private Image splashImage;
}
