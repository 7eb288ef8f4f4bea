/*
 * Base for widget containers. It holds the child list in priority order, the position and size, a
 * visibility flag, and key handlers that by default return true without acting.
 */
package app.widget;

import java.util.Vector;

public abstract class Surface {
	
	protected Vector items= new Vector();
	protected int x;
	protected int y;
	protected int width;
	protected int height;

	/**
	 * Field initialisers run before any constructor sets the size, so this starts at zero width
	 * and height.
	 */
	Bounds clip= new Bounds(0, 0, this.width, this.height);
	protected boolean visible = true;

	public abstract void invokeLater(Runnable task);

	public abstract Surface getParent();

	/**
	 * Inserts before the first child whose priority is equal or lower. This keeps descending
	 * order, with the newest first among equals: priorities 5, 3, 1 plus a new 3 give 5, new 3, 3,
	 * 1. Null is ignored.
	 */
	protected final void addComponent(Widget component) {
		if (component == null) {
			return;
		}

		byte priority = component.getPriority();

		for (int i = 0; i < this.items.size(); ++i) {
			if (((Widget) this.items.elementAt(i)).getPriority() <= priority) {
				this.items.insertElementAt(component, i);
				return;
			}
		}

		this.items.addElement(component);
	}

	
	public final void removeComponent(Widget component) {
		/* Remove the child */
		this.items.removeElement(component);
    }

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight() {
		return this.height;
	}
	
	public abstract void repaintArea(int left, int top, int right, int bottom);
    
    protected abstract void setCurrentScreen(Widget widget);

	public boolean onKey(int keyCode, int action) {
		return true;
	}

	public boolean onKeyRepeat(int keyCode, int action) {
		return true;
	}

	public boolean onKeyUp(int keyCode, int action) {
		return true;
	}
	
	public final boolean isVisible() {
		return this.visible;
	}
	
	/**
	 * Repaints the whole area only when the flag actually changes.
	 */
	public final void setVisible(boolean visible) {
		if (this.visible != visible) {
			this.visible = visible;

			for (int i = 0; i < this.items.size(); ++i) {
				this.items.elementAt(i);
			}
			this.repaintArea(0, 0, this.width, this.height);
		}

	}

}
