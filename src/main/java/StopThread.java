public class StopThread extends Thread {
	public final HighScoreScreen engine;
	
	public StopThread(HighScoreScreen owner) {
		engine=owner;
	}
	
	// fetch high scores
	public final void run() {
		HighScoreScreen.startFetchScores(engine);
	
		
		// These fields change only after startFetchScores has returned.
		engine.nextState=engine.errorText==null ? 4 : 6;
		engine.stateDelay=0;
		engine.connected=false;
		engine.needsRedraw=true;
	}
}
