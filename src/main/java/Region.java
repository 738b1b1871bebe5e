/**
 * Axis-aligned box in 64-unit tile coordinates, with both bounds inclusive in contains, plus a
 * tile whose position applyTo writes into a ViewState's offsets scaled by 64 (tile 3 becomes 192).
 */
public class Region
{
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int tileX;
    public int tileY; 
    
    public Region(int x1, int y1, int x2, int y2, int tx, int ty)
    {
        minX = x1;
        minY = y1;
        maxX = x2;
        maxY = y2;
        tileX = tx;
        tileY = ty;
    }
    
    public final boolean contains(int x, int y)
    {
        if (((x < minX) || (x > maxX)) || ((y < minY) || (y > maxY)))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    public final void applyTo(ViewState view)
    {
        view.offsetX = (tileX << 6);
        view.offsetY = (tileY << 6);
    }
}
