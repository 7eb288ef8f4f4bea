package app.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class CandidateBar extends Button {
	
	private Vector candidates;
	private int barLength;// height of an arrow
	private int barThickness;// width of an arrow
	private int gap;// gap separating the arrows when they are stacked vertically
	private int arrowSize;// spacing between the padding and an arrow
	private int borderWidth;// the thickness of the border 
	private int idleArrowColor;
	private int arrowColor;
	private int activeArrowColor;
	private int orientation;
	private int selectedIndex;
	private int originX;
	private int anchor;
	private IoUtil arrowState;

	public CandidateBar(Surface parent, int x, int y, int width, int height, int style) {
		super(parent, x, y, width, height, "");
		this.gap = 2;
		this.arrowSize = 6;
		this.borderWidth = 1;
		this.idleArrowColor = 0;
		this.arrowColor = 12500670;
		this.activeArrowColor = 16711680;
		this.orientation = 2;
		this.selectedIndex = 0;
		this.arrowState = new IoUtil(this);
		this.anchor = this.offsetX;
		this.originX = this.offsetY;

		this.centered = false;
		this.orientation = style;
		this.updateLayout();
	}

	public final void setCandidates(Vector candidates) {
		if (candidates != null) {
			this.candidates = candidates;
			if (this.candidates.size() > 0) {
				this.setText((String)this.candidates.elementAt(0));
			}

			this.selectedIndex = 0;
		}
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}
	
	private void updateLayout() {
		if (this.orientation == 1) {
			this.barLength = (this.height - 2 * this.padding - this.gap - 2 * this.borderWidth) / 2;
			this.barThickness = 2 * this.barLength;
			if (this.barThickness > graphics.getFont().getHeight()) {
				this.barThickness = graphics.getFont().getHeight();
				this.barLength = this.barThickness / 2;
			}
		} else {
			this.barLength = this.height - 2 * this.padding - 2 * this.borderWidth;
			this.barThickness = this.barLength / 2;
			if (this.barLength > graphics.getFont().getHeight()) {
				this.barLength = graphics.getFont().getHeight();
				this.barThickness = this.barLength / 2;
			}
		}

		if (this.orientation == 1) {
			this.offsetX = this.anchor - (this.barThickness + this.arrowSize);
		} else if (this.orientation == 3) {
			this.offsetX = this.anchor - ((this.barThickness << 1) + this.gap + this.arrowSize);
		} else {
			this.offsetX = this.anchor - ((this.barThickness << 1) + 2 * this.arrowSize);
			this.offsetY = this.originX + this.barThickness + this.arrowSize;
		}

		this.getContentHeight();
	}

	public final void setScaled(boolean scaled) {
		super.setScaled(scaled);
		this.updateLayout();
	}

	public final void setLargeScale(double scale) {
		super.setLargeScale(scale);
		this.updateLayout();
	}

	private void drawArrow(int x, int y, int width, int height, int direction) {
		if (direction == 0) {
			graphics.fillTriangle(x, y + height, x + width / 2, y, x + width, y + height);
		} else if (direction == 1) {
			graphics.fillTriangle(x, y, x + width / 2, y + height, x + width, y);
		} else if (direction == 2) {
			graphics.fillTriangle(x + width, y, x, y + height / 2, x + width, y + height);
		} else {
			graphics.fillTriangle(x, y, x + width, y + height / 2, x, y + height);
		}
	}

	public final boolean paint() {
		super.paint();
		int firstX;
		int firstY;
		int firstWidth;
		int firstHeight;
		int firstDirection;
		int secondX;
		int secondY;
		int secondWidth;
		int secondHeight;
		int secondDirection;
		if (this.orientation == 1) {
			firstX = this.width - this.padding - this.arrowSize - this.barThickness;
			firstY = (-this.barLength + (this.height - this.gap) / 2);
			firstWidth = this.barThickness;
			firstHeight = this.barLength;
			firstDirection = 0;
			secondX = this.width - this.padding - this.arrowSize - this.barThickness;
			secondY = ((this.height + this.gap) / 2);
			secondWidth = this.barThickness;
			secondHeight = this.barLength;
			secondDirection = 1;
		} else if (this.orientation == 3) {
			firstX = this.width - this.padding - this.arrowSize - 2 * this.barThickness - this.gap;
			firstY = ((this.height - this.barLength) / 2);
			firstWidth = this.barThickness;
			firstHeight = this.barLength;
			firstDirection = 2;
			secondX = this.width - this.padding - this.arrowSize - this.barThickness;
			secondY = ((this.height - this.barLength) / 2);
			secondWidth = this.barThickness;
			secondHeight = this.barLength;
			secondDirection = 3;
		} else {
			firstX = this.padding + this.arrowSize;
			firstY = ((this.height - this.barLength) / 2);
			firstWidth = this.barThickness;
			firstHeight = this.barLength;
			firstDirection = 2;
			secondX = this.width - this.padding - this.arrowSize - this.barThickness;
			secondY = ((this.height - this.barLength) / 2);
			secondWidth = this.barThickness;
			secondHeight = this.barLength;
			secondDirection = 3;
		}

		if (this.selectedIndex == 0) {
			graphics.setColor(this.arrowColor);
		} else if (this.arrowState.arrowLeftHeld) {
			graphics.setColor(this.activeArrowColor);
		} else {
			graphics.setColor(this.idleArrowColor);
		}

		this.drawArrow(firstX, firstY, firstWidth, firstHeight, firstDirection);
		if (this.selectedIndex == this.candidates.size() - 1) {
			graphics.setColor(this.arrowColor);
		} else if (this.arrowState.arrowRightHeld) {
			graphics.setColor(this.activeArrowColor);
		} else {
			graphics.setColor(this.idleArrowColor);
		}

		this.drawArrow(secondX, secondY, secondWidth, secondHeight, secondDirection);
		return true;
	}

	public final void setSelectedIndex(int index) {
		if (index < this.candidates.size() && index >= 0) {
			this.selectedIndex = index;
			this.setText((String) this.candidates.elementAt(index));
			if (this.listener != null) {
				this.listener.notifyChanged();
			}

		}
	}

	public final void setIdleArrowColor(int color) {
		this.idleArrowColor = color;
	}

	public final void setArrowColor(int color) {
		this.arrowColor = color;
	}

	public final void setLeftMargin(int margin) {
		this.borderColor = margin;
	}

	public final void setTopMargin(int margin) {
		this.backgroundColor = margin;
	}

	public final void setOriginX(int originX) {
		super.setOriginX(originX);
		this.originX = originX;
		this.updateLayout();
	}

	public final void setActiveArrowColor(int color) {
		this.activeArrowColor = color;
	}
	
	public final boolean onKeyUp(int key, int action) {
		switch (action) {
			case Canvas.UP:
			case Canvas.LEFT:
				if (action == Canvas.UP && this.orientation == 2 || action == Canvas.LEFT && this.orientation == 1) {
					return true;
				}

				this.arrowState.arrowLeftHeld = false;
				this.repaint();
				return false;
	
			case Canvas.DOWN:
			case Canvas.RIGHT:
				if (action == Canvas.DOWN && this.orientation == 2 || action == Canvas.RIGHT && this.orientation == 1) {
					return true;
				}

				this.arrowState.arrowRightHeld = false;
				this.repaint();
				return false;
			}
		return true;

	}


	public final boolean onKeyDown(int key, int action) {
		return this.onKey(key, action);
	}

	public final synchronized boolean onKey(int key, int action) {
		if (key == SoftKeys.LEFT || SoftKeys.RIGHT == key)
			return true;

		switch (action) {
		case Canvas.UP:
		case Canvas.LEFT:
			if (action == Canvas.UP && this.orientation == 2 || action == Canvas.LEFT && this.orientation == 1) {
				return true;
			}

			if (this.selectedIndex > 0) {
				--this.selectedIndex;
				this.setText((String) this.candidates.elementAt(this.selectedIndex));
				synchronized (this.arrowState) {
					this.arrowState.arrowLeftHeld = true;
				}

				if (this.listener != null) {
					this.listener.notifyChanged();
				}

				this.repaint();
				return false;
			}

			return true;
		case Canvas.DOWN:
		case Canvas.RIGHT:
			if (action == Canvas.DOWN && this.orientation == 2
					|| action == Canvas.RIGHT && this.orientation == 1) {
				return true;
			}

			if (this.selectedIndex < this.candidates.size() - 1) {
				++this.selectedIndex;
				this.setText((String) this.candidates.elementAt(this.selectedIndex));
				this.arrowState.arrowRightHeld = true;
				if (this.listener != null) {
					this.listener.notifyChanged();
				}

				this.repaint();
				return false;
			}

			return true;
		case Canvas.FIRE:
			if (this.listener != null) {
				this.listener.notifyChanged();
			}

			return true;
		}

		return true;
	}

	
	public final void setFocused(boolean focused) {
		if (!focused) {
			this.arrowState.arrowLeftHeld = false;
			this.arrowState.arrowRightHeld = false;
			this.repaint();
		}

	}
}
