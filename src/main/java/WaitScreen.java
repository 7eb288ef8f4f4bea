/*
 * Shows a spinner screen while the init task runs, making it visible only after a delay. activate
 * resets the shared TimedScreen counters, starts the init task, centers the spinner and schedules
 * run. While no frame statistics exist, run reschedules itself until two wall-clock seconds pass,
 * then repaints, starts the spinner and shows the screen. accepts clears running so a pending run
 * does nothing.
 */
import app.ui.Command2;
import app.widget.Animation;

public final class WaitScreen extends TimedScreen {

	private boolean running;
	
	
	public WaitScreen(MainScreen app) {
		super(MainScreen.getCanvas());
		running = false;
		setVisible(false);
		this.app = app;
	}
	
	
	public final boolean paint() {
		return true;
	}

	
	public final void activate() {
		running = true;
		TimedScreen.lastFrameTime = System.currentTimeMillis();
		TimedScreen.frameCount = 0;
		
		PrcInitTask.getInstance().start();
		
		Animation spinner = app.getSpinner();
		spinner.setParent(this);
		spinner.setBounds((width - spinner.getWidth()) / 2, (height - spinner.getHeight()) / 2, spinner.getWidth(), spinner.getHeight());
		spinner.setVisible(true);
		
		updateFrame();
		invokeLater(this);
	}


	// shows the screen once at least two seconds have passed
	public final void run() {
		if (!running) {
			return;
		}
		
		long frames = TimedScreen.getFrameCount();
		double fps = TimedScreen.getAverageFps();
		long samples = TimedScreen.getSampleCount();

		Animation spinner = null;
		if (frames == 0 || samples == 0 || fps == 0) {
			if (System.currentTimeMillis() - TimedScreen.lastFrameTime < 2000) {
				invokeLater(this);
				return;
			}
			repaint();
			spinner = app.getSpinner();
			spinner.start();
			setVisible(true);
			return;
		} else {
			// For example, 60 frames at 20 fps give 3000 ms, which is enough to show the screen.
			double duration = 1000. * frames / fps;
			if (duration < 2000) {
				return;
			}
		}

		repaint();

        spinner = app.getSpinner();
        spinner.start();
        setVisible(true);
	}


	public final void updateFrame() {
	}
	
	
	public final boolean accepts(Command2 cmd) {
		// running is cleared only when the base class accepts the command.
		boolean ok = super.accepts(cmd);
		if (ok) {
			running = false;
		}
		return ok;
	}
	
}
