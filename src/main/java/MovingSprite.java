/**
 * Walks a sprite along a looping script of directions, acting only on every second advance call
 * because tick toggles between 0 and 1. Each direction takes three acted calls: step 0 only sets
 * pose 9, and steps 1 and 2 each move 30 pixels while switching to pose 10 and then back to 9, so
 * one script entry moves the sprite 60 pixels.
 */
public class MovingSprite extends Walker {

	public MovingSprite(int x, int y, int[] path, int index) {
		super(x, y, path, index);
	}

	public final void advance() {
            if (tick == 1) {
                switch (script[scriptIndex]) {
                case 0: //left
                    moveLeft();
                    break;

                case 1: // down
                    moveDown();
                    break;

                case 2: // up
                    moveUp();
                    break;

                case 3: // right
                    moveRight();
                    break;
                }
                // The script index moves on only after step 2, so with script {0,3} the sprite
                // goes 60 pixels left, then 60 right, and repeats.
                if (step == 2) {
                    scriptIndex = (scriptIndex + 1) % script.length;
                }
                step = (step + 1) % 3;
            }
            tick = (tick + 1) % 2;
	    
	}

	public final void moveLeft() {
		switch (step) {
		case 0:
			pose = 9;
			break;

		case 1:
			x-=30;
			pose=10;
			break;
			
		case 2:
			x-=30;
			pose=9;
			break;
		}
	}
	
	public final void moveDown() {
		switch (step) {
		case 0:
			pose = 9;
			break;

		case 1:
			y+=30;
			pose=10;
			break;
			
		case 2:
			y+=30;
			pose=9;
			break;
		}
	}
	
	public final void moveUp() {
		switch (step) {
		case 0:
			pose = 9;
			break;

		case 1:
			y-=30;
			pose=10;
			break;
			
		case 2:
			y-=30;
			pose=9;
			break;
		}
	}
	
	public final void moveRight() {
		switch (step) {
		case 0:
			pose = 9;
			break;

		case 1:
			x+=30;
			pose=10;
			break;
			
		case 2:
			x+=30;
			pose=9;
			break;
		}
	}
}
