/**
 * Mutable view fields; Region.applyTo writes the offsets, and GameModel.findRegion reads pointX
 * and pointY.
 */
public class ViewState
{
    public int offsetX;
    public int offsetY;
    public int clipX;
    public int clipY;
    public int pointX;
    public int pointY;
    public int width;
    public int height;
    public int mapX;
    public int mapY;
    public int flags;
}
