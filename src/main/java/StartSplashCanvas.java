/*
 * On its first paint the splash records the screen size, picks font sizes and a logo for that
 * size, and loads a splash image with fallbacks. Every paint fills the background, centres the
 * logo, marks the owner ready and wakes threads waiting on this canvas.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StartSplashCanvas extends Canvas {
	private Image logo;
	
	private final SlovoEd owner;
	
	
	StartSplashCanvas(SlovoEd owner) {
		this.owner = owner;
	}
	
	
	protected final void paint(Graphics g) {
		SlovoEd.screenWidth = getWidth();
		SlovoEd.screenHeight = getHeight();
		
		// The setup runs while no logo has loaded, so if every image fails it runs again on each
		// paint.
		if (logo == null) {
			// pick logo images and font sizes for the screen size
			String logoName = "/logo-240x320.png";
			SlovoEd.headerLogo = "/headerlogo-240x320.png";
			
			// Both sides must pass a threshold, e.g. 240x320 takes the >220 branch, but 176x220
			// takes the >150 branch because 220 is not above 220.
			if (SlovoEd.screenWidth > 300 && SlovoEd.screenHeight > 300) {
				SlovoEd.fontSizeMedium = 24;
				SlovoEd.fontSizeSmall = 26;
				SlovoEd.fontSizeTiny = 28;
				SlovoEd.fontSizeLarge = 17;
			} else if (SlovoEd.screenWidth > 220 && SlovoEd.screenHeight > 220) {
				SlovoEd.fontSizeMedium = 17;
				SlovoEd.fontSizeSmall = 20;
				SlovoEd.fontSizeTiny = 22;
				SlovoEd.fontSizeLarge = 14;
			} else if (SlovoEd.screenWidth > 150 && SlovoEd.screenHeight > 150) {
				logoName = "/logo-176x220.png";
				SlovoEd.fontSizeMedium = 12;
				SlovoEd.fontSizeSmall = 14;
				SlovoEd.fontSizeTiny = 14;
				SlovoEd.fontSizeLarge = 14;
			} else if (SlovoEd.screenWidth > 110 && SlovoEd.screenHeight > 110) {
				logoName = "/logo-128x160.png";
				SlovoEd.headerLogo = "/logo.png";
				SlovoEd.fontSizeLarge = 11;
				SlovoEd.fontSizeMedium = 9;
				SlovoEd.fontSizeSmall = 10;
				SlovoEd.fontSizeTiny = 11;
			} else {
				logoName = "/logo.png";
				SlovoEd.headerLogo = "/logo.png";
				SlovoEd.fontSizeMedium = 9;
				SlovoEd.fontSizeSmall = 10;
				SlovoEd.fontSizeTiny = 11;
			}
	
			// The common splash is tried first, then the size logo, then /logo.png.
			try {
				this.logo = Image.createImage("/commonSplash.png");
			} catch (IOException ex) {
				try {
					this.logo = Image.createImage(logoName);
				} catch (IOException ex2) {
					try {
						this.logo = Image.createImage("/logo.png");
					} catch (IOException ex3) {
						this.logo = null;
					}
				}
			}
		}

		
		g.setColor(Theme.secondaryColor);
		g.fillRect(0, 0, SlovoEd.screenWidth, SlovoEd.screenHeight);
		
		if (logo != null) {
			g.drawImage(logo, SlovoEd.screenWidth / 2, SlovoEd.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		
		// notify() needs this canvas's monitor, so the ready mark and the wake-up happen under it.
		synchronized (this) {
			SlovoEd.markReady(owner, true);
			notify();
		}
	}
	
}
