package app.widget;

/** The controller of the screens that a DisplayCanvas shows. */
public interface ScreenController {
	/** Builds all screens anew, e.g. for a new screen size. */
	void rebuild();

	/** Shows the start screen. */
	void restart();
}
