package app.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Canvas that a DisplayCanvas shows: paints the visible widgets over the
 * region marked for repainting, and hands the keys to the visible screens.
 */
final class WidgetCanvas extends Canvas {

	private final DisplayCanvas canvas;

	WidgetCanvas(DisplayCanvas canvas) {
		this.canvas = canvas;
		SoftKeys.setTouch(this.hasPointerEvents());
	}

	protected final void paint(Graphics g) {
		Bounds dirty = DisplayCanvas.boundsOf(this.canvas);
		int left = g.getClipX();
		int top = g.getClipY();
		int right = left + g.getClipWidth();
		int bottom = top + g.getClipHeight();
		synchronized (dirty) {
			if (!dirty.isEmpty()) {
				left = Math.max(left, dirty.left);
				top = Math.max(top, dirty.top);
				right = Math.min(right, dirty.right);
				bottom = Math.min(bottom, dirty.bottom);
			}
			dirty.markEmpty();
		}
		Image buffer = DisplayCanvas.bufferOf(this.canvas);
		Graphics target = buffer != null ? buffer.getGraphics() : g;
		target.setClip(left, top, right - left, bottom - top);
		target.setColor(0xFFFFFF);
		target.fillRect(left, top, right - left, bottom - top);
		paintChildren(this.canvas, target, 0, 0, left, top, right, bottom);
		if (buffer != null) {
			g.translate(-g.getTranslateX(), -g.getTranslateY());
			g.setClip(left, top, right - left, bottom - top);
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Paints the visible children of s, whose origin is (x, y), inside the region left..right, top..bottom. */
	private static void paintChildren(Surface s, Graphics g, int x, int y, int left, int top, int right, int bottom) {
		Object[] children = childrenOf(s);
		for (int i = 0; i < children.length; ++i) {
			Widget w = (Widget) children[i];
			int wx = x + w.x;
			int wy = y + w.y;
			int l = Math.max(left, wx);
			int t = Math.max(top, wy);
			int r = Math.min(right, wx + w.width);
			int b = Math.min(bottom, wy + w.height);
			if (!w.visible || l >= r || t >= b) {
				continue;
			}
			w.clip.set(l - wx, t - wy, r - wx, b - wy);
			Widget.graphics.aim(g, wx, wy, l - wx, t - wy, r - l, b - t);
			if (w.paint()) {
				paintChildren(w, g, wx, wy, l, t, r, b);
			}
		}
	}

	private static Object[] childrenOf(Surface s) {
		synchronized (s.items) {
			Object[] children = new Object[s.items.size()];
			s.items.copyInto(children);
			return children;
		}
	}

	protected final void keyPressed(int keyCode) {
		this.dispatch(keyCode, 0);
	}

	protected final void keyRepeated(int keyCode) {
		this.dispatch(keyCode, 1);
	}

	protected final void keyReleased(int keyCode) {
		this.dispatch(keyCode, 2);
	}

	/**
	 * Offers the key to the topmost visible screen; the soft-key menu of the
	 * screen has it before the screen.
	 */
	private void dispatch(int keyCode, int kind) {
		int action;
		try {
			action = this.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			action = 0;
		}
		Object[] screens = childrenOf(this.canvas);
		for (int i = screens.length - 1; i >= 0; --i) {
			Widget screen = (Widget) screens[i];
			if (!screen.visible) {
				continue;
			}
			Object[] children = childrenOf(screen);
			for (int j = children.length - 1; j >= 0; --j) {
				if (children[j] instanceof MenuBar && !handle((Widget) children[j], keyCode, action, kind)) {
					return;
				}
			}
			handle(screen, keyCode, action, kind);
			return;
		}
	}

	/** Passes a press (0), repeat (1) or release (2) to a visible widget; false when it took the key. */
	private static boolean handle(Widget w, int keyCode, int action, int kind) {
		return !w.visible || (kind == 0 ? w.onKey(keyCode, action)
				: kind == 1 ? w.onKeyRepeat(keyCode, action) : w.onKeyUp(keyCode, action));
	}

	/** A tap on the soft-key bar or an open menu of the topmost visible screen acts on it. */
	protected final void pointerPressed(int x, int y) {
		Object[] screens = childrenOf(this.canvas);
		for (int i = screens.length - 1; i >= 0; --i) {
			Widget screen = (Widget) screens[i];
			Object[] children = childrenOf(screen);
			for (int j = children.length - 1; screen.visible && j >= 0; --j) {
				Widget bar = (Widget) children[j];
				if (bar instanceof MenuBar && bar.visible
						&& !((MenuBar) bar).onPointer(x - screen.x - bar.x, y - screen.y - bar.y)) {
					return;
				}
			}
			if (screen.visible) {
				return;
			}
		}
	}

	protected final void showNotify() {
		this.canvas.repaint();
	}

	/** A new screen size: the screens are built anew for it and the start screen is shown. */
	protected final void sizeChanged(int w, int h) {
		int oldWidth = this.canvas.getWidth();
		int oldHeight = this.canvas.getHeight();
		DisplayCanvas.refreshSize(this.canvas);
		ScreenController controller = DisplayCanvas.controllerOf(this.canvas);
		if (this.isShown() && controller != null && (oldWidth != this.canvas.getWidth() || oldHeight != this.canvas.getHeight())) {
			Object[] screens = childrenOf(this.canvas);
			for (int i = 0; i < screens.length; ++i) {
				((Widget) screens[i]).setVisible(false);
			}
			controller.rebuild();
			controller.restart();
		}
	}
}
