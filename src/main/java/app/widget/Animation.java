/*
 * Shows a Vector of Images one at a time as a widget; start() runs a Timer that calls nextFrame()
 * every frameDelay milliseconds, and paint() draws the current frame at the widget's origin.
 */
package app.widget;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A widget that shows its frames (Images) one after another: the spinner. */
public class Animation extends Widget {

	private final Vector frames;

	private final boolean loop;

	private long frameDelay = 100L;

	private int frame;

	private Timer timer;

	public Animation(Surface parent, int x, int y, Vector frames, boolean loop) {
		super(parent, x, y, 0, 0);
		this.frames = frames;
		this.loop = loop;
		if (frames.size() > 0) {
			Image first = (Image) frames.elementAt(0);
			this.width = first.getWidth();
			this.height = first.getHeight();
		}
	}

	/**
	 * Takes effect at the next start(), since a running timer keeps the delay it was scheduled
	 * with.
	 */
	public final void setFrameDelay(long delay) {
		this.frameDelay = delay;
	}

	/**
	 * A second start() while running does nothing.
	 */
	public final synchronized void start() {
		if (this.timer == null) {
			this.timer = new Timer();
			this.timer.schedule(new TimerTask() {
				public void run() {
					Animation.this.nextFrame();
				}
			}, this.frameDelay, this.frameDelay);
		}
	}

	public final synchronized void stop() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	/** Back to the first frame. */
	public final void reset() {
		this.frame = 0;
		this.repaint();
	}

	public final void show() {
		this.repaint();
	}

	/**
	 * Runs on the Timer's thread; without loop the last frame stays, still repainted every tick.
	 */
	private void nextFrame() {
		if (this.frame < this.frames.size() - 1) {
			++this.frame;
		} else if (this.loop) {
			this.frame = 0;
		}
		this.repaint();
	}

	public boolean paint() {
		// Guards an empty frame Vector, which also leaves the widget 0 by 0.
		if (this.frame < this.frames.size()) {
			graphics.drawImage((Image) this.frames.elementAt(this.frame), 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		return true;
	}
}
