/*
 * Abstract base for game screens: subclasses supply the per-frame, key and lifecycle callbacks,
 * and attach copies shared objects from a GameCanvas into public fields so every screen draws
 * through the same back buffer and text renderer. attach must run before any callback that draws
 * or reads the model, since the fields are null until then. The centering helpers shift only the
 * Graphics x translation, leaving y alone.
 */
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
{    
    public static final int INITIAL = 0;
    public GameCanvas canvas;    
    public Graphics graphics;
    public int state;
    public int shownState;   
    public TextRenderer2 textRenderer;    
    public int screenWidth;
    public int screenHeight;
    public GameModel gameModel;
    public MMMIDlet midlet;
    
    public abstract void runFrame();    
    public abstract void onPress(int keyCode, int gameAction);
    public abstract void onRelease(int keyCode, int gameAction);
    public abstract void onRepeat(int keyCode, int gameAction);    
    public abstract void reset();    
    public abstract void onShow();
    public abstract void onPause();
    public abstract void onExit();
    
    /**
     * Fills the fields from the canvas, its midlet and the midlet's gameData, then switches the
     * shared renderer to font mode 1, which affects every screen using it.
     */
    public final void attach(GameCanvas view)
    {
        canvas = view;
        graphics = canvas.getBackBuffer();
        midlet = canvas.getMidlet();
        gameModel = midlet.gameData;
        screenWidth = canvas.getScreenWidth();
        screenHeight = canvas.getScreenHeight();
        textRenderer = canvas.textRenderer;
        textRenderer.setFontMode((byte)1);
    }
    
    public final void setState(int n)
    {
        state = n;
    }
    
    public abstract boolean canPause();
    
    /**
     * Subtraction binds tighter than the shift, so this is (screenWidth - 144) / 2 - 15; with a
     * 176-pixel screen it gives 16 - 15 = 1. 144 is also the z-buffer row width in GameModel.
     */
    public final int getCenterX()
    {
        return (screenWidth - 144 >> 1) - 15;
    }
    
    public final void translateToCenter()
    {
        int centerX = getCenterX();        
        // Graphics.translate is relative, so the current x offset is subtracted to land exactly on
        // the center instead of adding to an earlier shift.
        graphics.translate(centerX - graphics.getTranslateX(), 0);
    }
    
    public final void resetTranslation()
    {
        int translateX = graphics.getTranslateX();        
        graphics.translate(-translateX, 0);
    }
}
