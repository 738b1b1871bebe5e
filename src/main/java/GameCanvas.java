import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One loop thread drives the states: 0 waits until shown, 1 switches screens, 2 renders, 4
 * releases resources and 5 ends the loop.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public GameCanvas(MMMIDlet m) {
        super();
		
		midlet=m;
		// assume created and being rendered
		state=0;
		// The thread is created once and started in startScreen; a Thread can start only once, so
		// startScreen must not be called twice.
		loopThread=new Thread(this);
		// create memory buffer the size of current screen
		backImage=Image.createImage(this.getWidth(),this.getHeight());
		backGraphics=backImage.getGraphics();
        hidden = false;
        pausePending = false;
        textRenderer=new TextRenderer2(this.getWidth(),this.getHeight());
	}

    public final void startScreen(BaseScreen owner) {
        this.screen=owner;
		
		// start thread
		loopThread.start();
	}

	// get the back buffer as current graphics object
    public final Graphics getBackBuffer() {
        return backGraphics;
	}
	
	// get the parent MIDlet instance
    public final MMMIDlet getMidlet() {
        return midlet;
	}
	
	// queue a different screen, the render thread switches to it
    public final void queueScreen(BaseScreen next) {
		// assign next screen
		nextScreen=next;
        // mark for switch
        state=1;
	}
	
	// return total screen width
    public final int getScreenWidth() {
        return this.getWidth();
	}
	
	// return total screen height
    public final int getScreenHeight() {
        return this.getHeight();
    }
	
	// main thread
    public final void run() {
        while (state!=5) {
            // are we paused? If so, just wait for a message to end the paused mode
            if (paused) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                continue;
            }
            // The pause takes effect only after this pass, so one more frame runs first.
            if (pausePending) {
                pausePending=false;
                paused=true;
            }
			switch(state) {
			case 0:
				initialize();
				break;
				
			case 1:
				// switch to next screen
				switchToNextScreen();
				break;
			
			case 2:
				// render current screen
				renderFrame();
                maybePause();
       			break;

			case 4:
				// After this, paint draws nothing, since backImage is null.
				midlet=null;
				backImage=null;
				backGraphics=null;
				screen=null;
                // mark for exit
                state=5;
			}
		}
	}

	// clear pause flags, etc
    public final void clearFlags() {
        paused = false;
        hidden = false;
	}
	
	// restart rendering
    public final void resume() {
        clearFlags();
	}
	
	// stop rendering
    public final void requestExit() {
        state = 4;
        // a paused loop must wake to release its resources
        clearFlags();
	}
	
	// phone is about to sleep, pause rendering
    public final void hideNotify() {
        onHidden();
    }
	
	// phone is waking up, resume execution
    public final void showNotify() {
        screen.onShow();
        clearFlags();
	}

	// forward key presses to the current screen
    public final void keyPressed (int key) {
        if (screen!=null)
            screen.onPress(key, getGameAction(key));
        return;
    }
	// forward key releases to the current screen
	public final void keyReleased (int key) {
        if (screen!=null)
            screen.onRelease(key, getGameAction(key));
        return;
    }
    // forward repeated keys to the current screen
	public final void keyRepeated (int key) {
        if (screen!=null)
            screen.onRepeat(key, getGameAction(key));
        return;
    }

	// display the canvas
	public final void paint(Graphics g) {
		// set clip to the entire screen 
		g.setClip(0,0,this.getWidth(),this.getHeight());
	
		// if the buffer still exists, draw the buffered image
		if(backImage!=null) {
			// This only copies the back buffer; all drawing goes into backGraphics.
			g.drawImage(backImage,0,0,Graphics.TOP | Graphics.LEFT);	
		}
	}

    private final void renderFrame() {
        long start = 0L;
        long diff = 0L;

        try {
            start = System.currentTimeMillis();
            // if screen is ready, render it
            if (screen != null) {
                screen.runFrame();
                this.repaint();
            }
            diff = System.currentTimeMillis() - start;
            // Pads each frame to at least 75 ms, so a 30 ms render sleeps 45.
            if (diff < 75)
                Thread.sleep(75 - diff);

            // Marking the canvas hidden lets maybePause call onPause once the screen is
            // finished.
            if (!isShown())
                onHidden();
        } catch (Exception e) {
            System.out.println("Exception in onRender");
            e.printStackTrace();
        }
    }

    public final void onHidden() {
        hidden = true;
    }
	
    private final void maybePause() {
        // if we are hidden, not paused and the screen can pause, pause it
        if (hidden && !paused && screen.canPause()) {
            // Clearing hidden here means onPause runs once per hide.
            hidden=false;
            screen.onPause();
            // pause execution after this pass
            pausePending=true;
        }

    }

    private final void switchToNextScreen() {
	    // The old screen gets onExit before the new one is attached, so the first switch needs a
	    // screen already set by startScreen.
	    screen.onExit();
		screen=nextScreen;
		nextScreen=null;
		screen.attach(this);
		screen.reset();
		// enable back future updates
		state=2;
	}

    /**
     * Yields until the canvas is shown.
     */
    private final void initialize() {
        // assume everything has been initializes by the user
        // enable redraw
        state = 2;
        // clear pause flag
        paused = false;
        // wait for the screen to be shown
        while (! isShown()) Thread.yield();
	}
	
	// variables
    public MMMIDlet midlet;
    public Graphics backGraphics=null;
	public Image backImage=null;
    public int state;
    public BaseScreen screen;
    public BaseScreen nextScreen;
    public TextRenderer2 textRenderer;
    public Thread loopThread;
    public boolean paused, hidden, pausePending;
}
