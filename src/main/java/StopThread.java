/**
 * Fetches high scores on its own thread, then moves the screen to state 4, or to 6 when errorText
 * is set.
 */
public class StopThread extends Thread {
	public final HighScoreScreen screen;
	
	public StopThread(HighScoreScreen owner) {
		screen=owner;
	}
	
	// fetch high scores
	public final void run() {
		HighScoreScreen.startFetchScores(screen);
	
		
		screen.nextState=screen.errorText==null ? 4 : 6;
		screen.stateDelay=0;
		screen.connected=false;
		screen.needsRedraw=true;
	}
}
