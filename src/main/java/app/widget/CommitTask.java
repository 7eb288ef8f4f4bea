/*
 * A timer task that T9Input schedules after each multi-tap key. When it fires, it ends an active
 * cursor under the cursor lock, then calls commitCursor outside the lock and repaints.
 */
package app.widget;

import java.util.TimerTask;

final class CommitTask extends TimerTask {
	private final T9Input owner;

	private CommitTask(T9Input owner, byte unused) {
		super();
		this.owner = owner;
	}

	public final void run() {
		boolean committed = false;
		synchronized (this.owner.cursor) {
			if (this.owner.cursor.active) {
				committed = true;
				this.owner.cursor.active = false;
			}
		}

		if (this.owner.listener != null && committed) {
			this.owner.listener.commitCursor();
		}

		this.owner.repaint();
	}

	CommitTask(T9Input owner) {
		this(owner, (byte) 0);
	}
}
