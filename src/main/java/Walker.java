/**
 * Steps a figure along a looping command script. advance acts only on every second call, because
 * tick alternates 0 and 1. Each acting call runs script[scriptIndex] for the current step, which
 * cycles 0..4; after step 4 the index moves on and wraps to 0, so one command takes ten advance
 * calls. Commands 0..3 set poses and move 60 units at step 3 (left, down, up, right); 4 holds pose
 * 2, and any other value leaves pose and position unchanged.
 */
public class Walker
{
    public int x;
    public int y;
    public int pose;
    public int step;
    public int[] script;
    public int scriptIndex;
    public int tick;
    
    public Walker(int startX, int startY, int[] anim, int index)
    {
        x = startX;
        y = startY;
        script = anim;
        scriptIndex = index;
        pose = 2;
        step = 0;
        tick = 0;
    }
    
    public void advance()
    {
        if (tick == 1)
        {
            switch (script[scriptIndex])
            {
                case 0: 
                    moveLeft();
                    break;
                case 1: 
                    moveDown();
                    break;
                case 2: 
                    moveUp();
                    break;
                case 3: 
                    moveRight();
                    break;
                case 4: 
                    pose = 2;
                    break;
            }
            
            if (step == 4)
            {
                scriptIndex = (scriptIndex + 1) % script.length;
            }
            step = (step + 1) % 5;
        }
        
        tick = (tick + 1) % 2;
    }
    
    public void moveLeft()
    {
        switch (step)
        {
            case 0: 
                pose = 2;
                break;
            case 1: 
                pose = 7;
                break;
            case 2: 
                pose = 8;
                break;
            case 3: 
                x -= 60;
                pose = 6;
                break;
            case 4: 
                pose = 2;
                break;
        }
    }
    
    public void moveDown()
    {
        switch (step)
        {
            case 0: 
                pose = 2;
                break;
            case 1: 
                pose = 3;
                break;
            case 2: 
                pose = 4;
                break;
            case 3: 
                y += 60;
                pose = 1;
                break;
            case 4: 
                pose = 2;
                break;
        }
    }
    
    public void moveUp()
    {
        switch (step)
        {
            case 0: 
                pose = 2;
                break;
            case 1: 
                pose = 1;
                break;
            case 2: 
                pose = 0;
                break;
            case 3: 
                y -= 60;
                pose = 3;
                break;
            case 4: 
                pose = 2;
                break;
        }
    }
    
    public void moveRight()
    {
        switch (step)
        {
            case 0: 
                pose = 2;
                break;
            case 1: 
                pose = 6;
                break;
            case 2: 
                pose = 5;
                break;
            case 3: 
                x += 60;
                pose = 7;
                break;
            case 4: 
                pose = 2;
                break;
        }
    }
}
