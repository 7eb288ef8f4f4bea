/*
 * The root Surface of the widget tree: it has no parent, starts at (0,0) and shows a WidgetCanvas
 * on the Display. Repaint requests are merged into the shared bounds rectangle before the view is
 * asked to repaint. Static accessors give other classes in the package the bounds, buffer, current
 * screen and controller. An off-screen buffer of the screen size is kept only in full-screen mode,
 * and snapshots copy it.
 */
package app.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DisplayCanvas extends Surface {

	private Widget currentScreen;

	private Display display;

	private boolean fullScreen;

	private WidgetCanvas view = new WidgetCanvas(this);

	private Image buffer;

	private Image cachedBuffer;

	private ScreenController controller;

	public static Vector instances = new Vector();

	public boolean softKeysAvailable;

	private final Bounds bounds;

	/**
	 * The buffer is reallocated only when its size no longer matches the view.
	 */
	private void updateSize() {
		this.width = this.view.getWidth();
		this.height = this.view.getHeight();
		if (this.fullScreen && (this.buffer == null || this.buffer.getWidth() != this.width || this.buffer.getHeight() != this.height)) {
			this.buffer = Image.createImage(this.width, this.height);
		}
	}

	public DisplayCanvas(Display display, boolean option, boolean fullScreen, ScreenController controller) {
		// When this system property is present, it forces full-screen mode.
		if (System.getProperty("com.sonyericsson.jackknifeopen") != null) {
			fullScreen = true;
		}
		this.display = display;
		this.fullScreen = fullScreen;
		this.y = 0;
		this.x = 0;
		this.view.setFullScreenMode(true);
		
		try {
			// Both tested key codes must map to FIRE. getGameAction throws
			// IllegalArgumentException for an invalid code, which counts as no soft keys.
			this.softKeysAvailable = this.view.getGameAction(-6) == Canvas.FIRE && this.view.getGameAction(-7) == Canvas.FIRE;
		} catch (IllegalArgumentException e) {
			this.softKeysAvailable = false;
		}
		this.updateSize();
		this.controller = controller;
		this.bounds = new Bounds(0, 0, this.width, this.height);
	}
	
	
	public final void show() {
		this.display.setCurrent(this.view);
	}

	/** Reads the size of the screen. */
	public final void initialize() {
		this.updateSize();
	}

	/** Marks the whole screen for painting; the canvas is shown later, by show(). */
	public final void activate() {
		this.repaint();
	}

	/** True when the screen is painted through an off-screen buffer, so snapshots can be taken. */
	public final boolean supportsAnimation() {
		return this.buffer != null;
	}

	/** A mutable copy of what the screen shows. */
	public final Image getSnapshot() {
		// One image, sized on first use, is reused for every snapshot. Without a buffer it is
		// returned without any copy. clearCache makes the next call allocate an image at the
		// current size.
		if (this.cachedBuffer == null) {
			this.cachedBuffer = Image.createImage(this.width, this.height);
		}
		if (this.buffer != null) {
			this.cachedBuffer.getGraphics().drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		return this.cachedBuffer;
	}

	/**
	 * The old screen loses focus before the new one gains it; null is allowed on either side.
	 */
	protected final void setCurrentScreen(Widget screen) {
		if (this.currentScreen != null) {
			this.currentScreen.setFocused(false);
		}

		this.currentScreen = screen;
		if (this.currentScreen != null) {
			this.currentScreen.setFocused(true);
		}
	}

	public final void invokeLater(Runnable runnable) {
		this.display.callSerially(runnable);
	}
	
	public final Surface getParent() {
		return null;
	}

	public final void repaint() {
		this.updateClip(0, 0, this.width, this.height);
	}

	public final void repaintArea(int left, int top, int right, int bottom) {
		this.updateClip(left, top, right, bottom);
	}

	/**
	 * Takes corners, not sizes: invalidate(c, 10, 20, 30, 40) unions (10,20)-(40,60). The lock
	 * keeps concurrent callers from interleaving their updates.
	 */
	private void updateClip(int left, int top, int right, int bottom) {
		synchronized (this.bounds) {
			this.bounds.union(left, top, right, bottom);
		}

		this.view.repaint();
	}
	
	public final Image getBuffer() {
		return null;
	}

	
	public final void setFullScreen(boolean fullScreen) {
		this.view.setFullScreenMode(true);
	}

	public final void clearCache() {
		this.cachedBuffer = null;
	}

	public final boolean isFullScreen() {
		return this.fullScreen;
	}

	static void refreshSize(DisplayCanvas canvas) {
		canvas.updateSize();
	}

	static ScreenController controllerOf(DisplayCanvas canvas) {
		return canvas.controller;
	}

	static void invalidate(DisplayCanvas canvas, int x, int y, int width, int height) {
		canvas.updateClip(x, y, x + width, y + height);
	}

	static Widget currentScreenOf(DisplayCanvas canvas) {
		return canvas.currentScreen;
	}

	static Bounds boundsOf(DisplayCanvas canvas) {
		return canvas.bounds;
	}

	static Image bufferOf(DisplayCanvas canvas) {
		return canvas.buffer;
	}
	
}
