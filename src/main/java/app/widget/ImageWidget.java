/*
 * Loads an image resource and draws it at the widget's origin. Loading resizes the widget to the
 * image but keeps its position, so the widget has no area until loadImage runs.
 */
package app.widget;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A widget that shows an image resource at its own size. */
public class ImageWidget extends Widget {

	private Image image;

	public ImageWidget(Surface parent) {
		super(parent, 0, 0, 0, 0);
	}

	public final void loadImage(String name) throws IOException {
		this.image = Image.createImage(name);
		this.setBounds(this.x, this.y, this.image.getWidth(), this.image.getHeight());
	}

	public boolean paint() {
		if (this.image != null) {
			graphics.drawImage(this.image, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		return true;
	}
}
