/*
 * Shows a canvas snapshot as a splash screen while startup work runs. activate captures the
 * snapshot, resets the shared TimedScreen timing counters, starts the init task and centers a
 * running spinner. paint draws the plain snapshot during the first two seconds, measured from
 * frame statistics when they exist and by wall clock otherwise. After that it blends the snapshot
 * once, schedules run to repaint, and keeps drawing the blended image. Once the screen is hidden,
 * updateFrame drops the image and clears the canvas cache.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.widget.Animation;
import app.widget.DrawContext;

public final class SplashScreen extends TimedScreen {

	private Image splashImage;
	/**
	 * Set once the snapshot has been blended, so the blend happens only once per activation;
	 * activate clears it again.
	 */
	private boolean drawn;
	
	
	public SplashScreen(MainScreen app) {
		super(MainScreen.getCanvas());
		drawn = false;
		setVisible(false);
		this.app = app;
	}
	
	
	public final boolean paint() {
		long frames = TimedScreen.getFrameCount();
		double fps = TimedScreen.getAverageFps();
		long samples = TimedScreen.getSampleCount();

		// keep the splash image alone on screen for at least two seconds
		if (splashImage != null && !drawn) {
			if (frames == 0 || samples == 0 || fps == 0) {
				if (System.currentTimeMillis() - TimedScreen.lastFrameTime < 2000) {
					graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					return false;
				}
			} else {
				// The elapsed time is derived from the frame rate; for example 30 frames at 10 fps
				// give 3000 ms, which ends the wait.
				double duration = 1000. * frames / fps;
				if (duration < 2000) {
					graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					return false;
				}
			}
		}

		if (splashImage != null) {
			if (!drawn) {
				DrawContext measurer = new DrawContext(splashImage);
				// The blend writes into the snapshot itself, so every later paint draws the
				// altered image.
				measurer.blendRect(0, 0, splashImage.getWidth(), splashImage.getHeight(), 0x77000000);
				drawn = true;
				invokeLater(this);
			}
			graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		return true;
	}
	
	
	public final void activate() {
		splashImage = MainScreen.getCanvas().getSnapshot();
		drawn = false;
		TimedScreen.lastFrameTime = System.currentTimeMillis();
		TimedScreen.frameCount = 0;
		
		PrcInitTask.getInstance().start();
		
		Animation spinner = app.getSpinner();
		spinner.setParent(this);
		spinner.setBounds((width - spinner.getWidth()) / 2, (height - spinner.getHeight()) / 2, spinner.getWidth(), spinner.getHeight());
		spinner.setVisible(true);
		spinner.reset();
		spinner.start();
		
		setVisible(true);
		updateFrame();
		repaint();
	}
	
		
	public final void run() {
		repaint();
	}
	
	
	public final void updateFrame() {
		if (!isVisible()) {
			splashImage = null;
			MainScreen.canvas.clearCache();
		}
		return;
	}
	
}
