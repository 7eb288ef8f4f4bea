package app.widget;

import javax.microedition.lcdui.Image;

/**
 * A rectangle of the screen tree: screens, lists, labels and the text view.
 * Coordinates are relative to the parent.
 */
public class Widget extends Surface {

	/** The one drawing context; WidgetCanvas aims it at the widget being painted. */
	protected static final DrawContext graphics = new DrawContext(Image.createImage(1, 1));

	private Surface parent;

	private byte priority;

	private boolean focused;

	public Widget(Surface parent) {
		this(parent, 0, 0, parent == null ? 0 : parent.getWidth(), parent == null ? 0 : parent.getHeight());
	}

	public Widget(Surface parent, int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.parent = parent;
		if (parent != null) {
			parent.addComponent(this);
		}
	}

	/** Paints the widget at its origin; returns true when its children are to be painted too. */
	public boolean paint() {
		return true;
	}

	public void invokeLater(Runnable task) {
		if (this.parent != null) {
			this.parent.invokeLater(task);
		}
	}

	public Surface getParent() {
		return this.parent;
	}

	public void repaintArea(int left, int top, int right, int bottom) {
		if (this.parent != null) {
			this.parent.repaintArea(left + this.x, top + this.y, right + this.x, bottom + this.y);
		}
	}

	protected void setCurrentScreen(Widget widget) {
		if (this.parent != null) {
			this.parent.setCurrentScreen(widget);
		}
	}

	public final byte getPriority() {
		return this.priority;
	}

	/** Lower priorities are painted later, over the others. */
	public final void setPriority(byte priority) {
		this.priority = priority;
		if (this.parent != null) {
			this.parent.removeComponent(this);
			this.parent.addComponent(this);
		}
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
		this.repaint();
	}

	public final boolean isFocused() {
		return this.focused;
	}

	public final void repaint() {
		if (this.visible) {
			this.repaintArea(0, 0, this.width, this.height);
		}
	}

	public void setBounds(int x, int y, int width, int height) {
		this.repaint();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.repaint();
	}

	public final void setPosition(int x, int y) {
		this.repaint();
		this.x = x;
		this.y = y;
		this.repaint();
	}

	public final void setParent(Surface parent) {
		if (this.parent != null) {
			this.parent.removeComponent(this);
		}
		this.parent = parent;
		if (parent != null) {
			parent.addComponent(this);
		}
		this.repaint();
	}

	/** Hook for a screen to place its children; nothing by default. */
	public void layout() {
	}
}
