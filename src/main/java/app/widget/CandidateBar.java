/*
 * A button-like selector that shows one string from a Vector of candidates and steps through them
 * with arrow keys, drawing two triangular arrows beside the text. updateLayout sizes the arrows
 * from the widget height and the font, then shrinks the text area to make room; it runs again
 * whenever the scale or origin changes. onKey moves selectedIndex, updates the text, marks the
 * arrow as held in arrowState and notifies the listener, while onKeyUp and setFocused clear the
 * held marks. paint draws each arrow in the disabled colour at its end of the list, in the active
 * colour while held, and in the idle colour otherwise.
 */
package app.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class CandidateBar extends Button {
	
	/**
	 * The list is kept by reference as passed to setCandidates, and it must be set before paint or
	 * key handling, because both dereference it.
	 */
	private Vector candidates;
	private int arrowHeight;// height of an arrow
	private int arrowWidth;// width of an arrow
	private int gap;// gap separating the arrows when they are stacked vertically
	private int arrowMargin;// spacing between the padding and an arrow
	private int borderWidth;// the thickness of the border 
	private int idleArrowColor;
	private int disabledArrowColor;
	private int activeArrowColor;
	/**
	 * 1 stacks up and down arrows at the right, 3 puts left and right arrows side by side at the
	 * right, and any other value puts one arrow on each side of the text.
	 */
	private int orientation;
	private int selectedIndex;
	private int originX;
	/**
	 * These hold extraWidth and boxX as the Button constructor left them. updateLayout always
	 * starts from these values, so repeated layouts never subtract the arrow space twice.
	 */
	private int baseExtraWidth;
	/**
	 * Holds the two held flags, which the key handlers set and clear and paint reads.
	 */
	private IoUtil arrowState;

	public CandidateBar(Surface parent, int x, int y, int width, int height, int orientation) {
		super(parent, x, y, width, height, "");
		this.gap = 2;
		this.arrowMargin = 6;
		this.borderWidth = 1;
		this.idleArrowColor = 0;
		this.disabledArrowColor = 12500670;
		this.activeArrowColor = 16711680;
		this.orientation = 2;
		this.selectedIndex = 0;
		this.arrowState = new IoUtil(this);
		// These are captured before updateLayout changes extraWidth and boxX.
		this.baseExtraWidth = this.extraWidth;
		this.originX = this.boxX;

		this.centered = false;
		this.orientation = orientation;
		this.updateLayout();
	}

	/**
	 * A null argument is ignored and the old list is kept. Otherwise the index resets to 0 and the
	 * text shows the first entry, or stays unchanged when the list is empty. The listener is not
	 * notified.
	 */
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
	
	/**
	 * Example for orientation 1 with height 30, padding 4, gap 2 and border 1: arrowHeight is
	 * (30-8-2-2)/2 = 9 and arrowWidth is 18, and a 16-pixel font caps these to width 16, height 8.
	 * Other orientations with the same numbers give height 20, width 10, capped to 16 and 8.
	 */
	private void updateLayout() {
		if (this.orientation == 1) {
			this.arrowHeight = (this.height - 2 * this.padding - this.gap - 2 * this.borderWidth) / 2;
			this.arrowWidth = 2 * this.arrowHeight;
			if (this.arrowWidth > graphics.getFont().getHeight()) {
				this.arrowWidth = graphics.getFont().getHeight();
				this.arrowHeight = this.arrowWidth / 2;
			}
		} else {
			this.arrowHeight = this.height - 2 * this.padding - 2 * this.borderWidth;
			this.arrowWidth = this.arrowHeight / 2;
			if (this.arrowHeight > graphics.getFont().getHeight()) {
				this.arrowHeight = graphics.getFont().getHeight();
				this.arrowWidth = this.arrowHeight / 2;
			}
		}

		// Reduces the text area by the space the arrows take. Only the two-sided layout also moves
		// boxX right, past the left arrow and its margin.
		if (this.orientation == 1) {
			this.extraWidth = this.baseExtraWidth - (this.arrowWidth + this.arrowMargin);
		} else if (this.orientation == 3) {
			this.extraWidth = this.baseExtraWidth - ((this.arrowWidth << 1) + this.gap + this.arrowMargin);
		} else {
			this.extraWidth = this.baseExtraWidth - ((this.arrowWidth << 1) + 2 * this.arrowMargin);
			this.boxX = this.originX + this.arrowWidth + this.arrowMargin;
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

	/**
	 * Direction 0 points up, 1 down, 2 left and any other value right. The apex sits at the
	 * midpoint of the box edge it points toward.
	 */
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
			firstX = this.width - this.padding - this.arrowMargin - this.arrowWidth;
			// The first arrow ends gap/2 above the centre and the second starts gap/2 below it.
			// Height 30, gap 2 and arrowHeight 8 give the first arrow rows 6 to 14 and the second
			// rows 16 to 24.
			firstY = (-this.arrowHeight + (this.height - this.gap) / 2);
			firstWidth = this.arrowWidth;
			firstHeight = this.arrowHeight;
			firstDirection = 0;
			secondX = this.width - this.padding - this.arrowMargin - this.arrowWidth;
			secondY = ((this.height + this.gap) / 2);
			secondWidth = this.arrowWidth;
			secondHeight = this.arrowHeight;
			secondDirection = 1;
		} else if (this.orientation == 3) {
			firstX = this.width - this.padding - this.arrowMargin - 2 * this.arrowWidth - this.gap;
			firstY = ((this.height - this.arrowHeight) / 2);
			firstWidth = this.arrowWidth;
			firstHeight = this.arrowHeight;
			firstDirection = 2;
			secondX = this.width - this.padding - this.arrowMargin - this.arrowWidth;
			secondY = ((this.height - this.arrowHeight) / 2);
			secondWidth = this.arrowWidth;
			secondHeight = this.arrowHeight;
			secondDirection = 3;
		} else {
			firstX = this.padding + this.arrowMargin;
			firstY = ((this.height - this.arrowHeight) / 2);
			firstWidth = this.arrowWidth;
			firstHeight = this.arrowHeight;
			firstDirection = 2;
			secondX = this.width - this.padding - this.arrowMargin - this.arrowWidth;
			secondY = ((this.height - this.arrowHeight) / 2);
			secondWidth = this.arrowWidth;
			secondHeight = this.arrowHeight;
			secondDirection = 3;
		}

		// The first arrow is disabled at the first candidate, highlighted while its key is held
		// and idle otherwise. The second arrow mirrors this at the last candidate.
		if (this.selectedIndex == 0) {
			graphics.setColor(this.disabledArrowColor);
		} else if (this.arrowState.arrowLeftHeld) {
			graphics.setColor(this.activeArrowColor);
		} else {
			graphics.setColor(this.idleArrowColor);
		}

		this.drawArrow(firstX, firstY, firstWidth, firstHeight, firstDirection);
		if (this.selectedIndex == this.candidates.size() - 1) {
			graphics.setColor(this.disabledArrowColor);
		} else if (this.arrowState.arrowRightHeld) {
			graphics.setColor(this.activeArrowColor);
		} else {
			graphics.setColor(this.idleArrowColor);
		}

		this.drawArrow(secondX, secondY, secondWidth, secondHeight, secondDirection);
		return true;
	}

	/**
	 * An out-of-range index is ignored silently. A valid index notifies the listener even when it
	 * equals the current one.
	 */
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

	public final void setDisabledArrowColor(int color) {
		this.disabledArrowColor = color;
	}

	public final void setFrameColor(int color) {
		this.borderColor = color;
	}

	public final void setFillColor(int color) {
		this.backgroundColor = color;
	}

	public final void setOriginX(int originX) {
		super.setOriginX(originX);
		this.originX = originX;
		this.updateLayout();
	}

	public final void setActiveArrowColor(int color) {
		this.activeArrowColor = color;
	}
	
	/**
	 * Releasing a key clears the held mark set by onKey, so the arrow returns to its idle colour.
	 * Keys ignored for the orientation (up in 2, left in 1) return true without changes. The
	 * method returns false once it has acted and true otherwise, the value Surface's defaults
	 * return.
	 */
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


	/**
	 * Auto-repeat steps the selection once per repeat.
	 */
	public final boolean onKeyRepeat(int key, int action) {
		return this.onKey(key, action);
	}

	public final synchronized boolean onKey(int key, int action) {
		// Both soft keys are passed on before any action mapping.
		if (key == SoftKeys.LEFT || SoftKeys.RIGHT == key)
			return true;

		switch (action) {
		case Canvas.UP:
		case Canvas.LEFT:
			if (action == Canvas.UP && this.orientation == 2 || action == Canvas.LEFT && this.orientation == 1) {
				return true;
			}

			// At the first candidate nothing changes and true is returned.
			if (this.selectedIndex > 0) {
				--this.selectedIndex;
				this.setText((String) this.candidates.elementAt(this.selectedIndex));
				synchronized (this.arrowState) {
					// The flag stays set until onKeyUp or a loss of focus, so paint draws this
					// arrow in the active colour.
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

			// Mirrors the left branch, stopping at the last candidate.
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
			// FIRE only notifies the listener; the selection is unchanged and true is returned.
			if (this.listener != null) {
				this.listener.notifyChanged();
			}

			return true;
		}

		return true;
	}

	
	/**
	 * Losing focus clears both held marks, so an arrow whose key release never arrives here does
	 * not stay highlighted. Gaining focus does nothing.
	 */
	public final void setFocused(boolean focused) {
		if (!focused) {
			this.arrowState.arrowLeftHeld = false;
			this.arrowState.arrowRightHeld = false;
			this.repaint();
		}

	}
}
