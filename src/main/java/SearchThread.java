/*
 * Runs the login-or-register call off the UI thread and writes its outcome into the owning game
 * screen's fields. An error message sends the screen to ERROR. Success sets MAIN with a pending
 * transition, stores the player name and copies up to five save slot names from the result vector.
 */
import java.util.Enumeration;
import java.util.Vector;

public class SearchThread extends Thread {
    public SearchThread(MunchersGameScreen screen, String name,
        String code) {
        owner = screen;
        this.name = name;
        this.code = code;
    }

    public final void run() {
        Vector result = new Vector();
        
        owner.errorMessage = owner.canvas.getMidlet().loginOrRegister(name, code, result, owner.loginChosen);
        try {
        	if (owner.errorMessage != null) {
        		// Returning here still runs the finally block, but it skips setting loggedIn
        		// below.
        		owner.nextState = MunchersGameScreen.ERROR;
        		owner.stateDelay = 0L;
        		return;
        	}
            
            owner.nextState = MunchersGameScreen.MAIN;
            owner.transitionPending = true;
            owner.game.playerName = name;
            owner.nameEntry = false;
            int k=0;
            Enumeration savesEnum = result.elements();
            while (savesEnum.hasMoreElements() && k < 5) {
            	owner.game.saveSlots[k] = (String) savesEnum.nextElement();
            	k++;
            }

        } 
        catch (Exception e)
        {  
        System.out.println(e.getMessage());
        } finally {
            owner.interactive = true;
            owner.stateDelay = 0L;
        }

        // This line is reached on success and after a caught exception, but not after an error
        // message.
        owner.loggedIn = true;
    }

    public final String name;
    public final String code;
    public final MunchersGameScreen owner;
}
