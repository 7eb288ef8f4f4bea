/*
 * Abstract base for screens that stop the shared spinner when any command arrives. accepts() also
 * folds the latest frame rate into a static running average, stops PrcInitTask on command 4, hides
 * the screen and calls the subclass's updateFrame(). The counters are static, so all subclasses
 * share them.
 */
import app.ui.Command2;
import app.ui.Node;
import app.widget.Animation;
import app.widget.Surface;
import app.widget.Widget;

public abstract class TimedScreen extends Widget implements Node, Runnable {

	protected MainScreen app;
	protected static int frameCount = 0;
	protected static long lastFrameTime = 0;
	private static double averageFps = 0;
	private static long sampleCount = 0;

	public TimedScreen(Surface surface) {
		super(surface);
	}

	public final void attachCommand(Command2 command) {
		// Do nothing
	}

	public boolean accepts(Command2 command) {
		long elapsed;
		if ((elapsed = System.currentTimeMillis() - lastFrameTime) > 0) {
			double avgFpsTemp = averageFps;
			long sampleCountTemp = sampleCount;
			// Running average over the first 30 samples only
			if (elapsed != 0 && frameCount != 0) {
				if (sampleCountTemp < 30) {
					// A new average is the old sum plus the new rate, divided by the new count,
					// e.g. an average of 20 over 2 samples plus 30 frames in 1000 ms gives
					// (40+30)/3 = 23.3.
					averageFps = (avgFpsTemp * sampleCountTemp + frameCount * 1000d / elapsed) / (sampleCountTemp + 1);
					sampleCount++;
				}
			}
		}
		Animation spinner;
		(spinner = app.getSpinner()).setVisible(false);
		spinner.stop();
		switch (command.getId()) {
		case 4:
			PrcInitTask.getInstance().stop();
		}
		setVisible(false);
		updateFrame();
		return true;
	}

	abstract void updateFrame();

	public static int getFrameCount() {
		return frameCount;
	}

	public static void setFrameCount(int frameCount) {
		TimedScreen.frameCount = frameCount;
	}

	public static double getAverageFps() {
		return averageFps;
	}

	public static void setAverageFps(double averageFps) {
		TimedScreen.averageFps = averageFps;
	}

	public static long getSampleCount() {
		return sampleCount;
	}

	public static void setSampleCount(long sampleCount) {
		TimedScreen.sampleCount = sampleCount;
	}
}
