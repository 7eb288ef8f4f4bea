import app.ui.Command2;
import app.ui.Node;
import app.widget.Animation;
import app.widget.Surface;
import app.widget.Widget;

public abstract class TimedGameScreen extends Widget implements Node, Runnable {

	protected MainScreen display;
	protected static int frameCount = 0;
	protected static long lastFrameTime = 0;
	private static double averageFps = 0;
	private static long sampleCount = 0;

	public TimedGameScreen(Surface surface) {
		super(surface);
	}

	public final void attachCommand(Command2 task) {
		// Do nothing
	}

	public boolean accepts(Command2 task) {
		long currentTimeMillis;
		if ((currentTimeMillis = System.currentTimeMillis() - lastFrameTime) > 0) {
			double avgFpsTemp = averageFps;
			long sampleCountTemp = sampleCount;
			// Running average over the first 30 samples only
			if (currentTimeMillis != 0 && frameCount != 0) {
				if (sampleCountTemp < 30) {
					averageFps = (avgFpsTemp * sampleCountTemp + (double)frameCount * 1000d / (double)currentTimeMillis) / (sampleCountTemp + 1);
					sampleCount++;
				}
			}
		}
		Animation spinner;
		(spinner = display.getSpinner()).setVisible(false);
		spinner.stop();
		switch (task.getId()) {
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
		TimedGameScreen.frameCount = frameCount;
	}

	public static double getAverageFps() {
		return averageFps;
	}

	public static void setAverageFps(double averageFps) {
		TimedGameScreen.averageFps = averageFps;
	}

	public static long getSampleCount() {
		return sampleCount;
	}

	public static void setSampleCount(long sampleCount) {
		TimedGameScreen.sampleCount = sampleCount;
	}
}
