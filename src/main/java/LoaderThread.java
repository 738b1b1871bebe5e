/**
 * Runs LevelScreen.loadLevelFor for the given screen on its own thread.
 */
public class LoaderThread extends Thread {
	public final LevelScreen loader;
	
	public LoaderThread(LevelScreen loader) {
		this.loader = loader;
	}

	public final void run() {
		LevelScreen.loadLevelFor(this.loader);	
	}
}
