/*
 * Loads fixed-size per-level terrain tables from resources and answers height, depth and slope
 * lookups for the level chosen by setLevel; the loaders overwrite level, so setLevel must follow
 * them. Settings live in eight records of one record store: sound, language, player name and five
 * save slots. Text comes from one section of a shared strings file into a 60-slot Vector, and one
 * MIDI player is built by playMusic, then started, stopped and released by the other music
 * methods.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds per-level terrain tables, the settings kept in record store "mm_properties", localized
 * text and music. The load methods fill the numbered arrays, and setLevel then points the active
 * fields at one level.
 */
public class GameModel
{    
    // Quarter wave in half-degree steps (0..90 degrees), scaled so that 1.0 == 2048
    public static final short SINE_TABLE[] = {
        0, 18, 36, 54, 71, 89, 107, 125, 143, 161, 
        178, 196, 214, 232, 250, 267, 285, 303, 320, 338, 
        356, 373, 391, 408, 426, 443, 461, 478, 495, 513, 
        530, 547, 565, 582, 599, 616, 633, 650, 667, 684, 
        700, 717, 734, 751, 767, 784, 800, 817, 833, 849, 
        866, 882, 898, 914, 930, 946, 961, 977, 993, 1008, 
        1024, 1039, 1055, 1070, 1085, 1100, 1115, 1130, 1145, 1160, 
        1175, 1189, 1204, 1218, 1233, 1247, 1261, 1275, 1289, 1303, 
        1316, 1330, 1344, 1357, 1370, 1384, 1397, 1410, 1423, 1435, 
        1448, 1461, 1473, 1486, 1498, 1510, 1522, 1534, 1546, 1557, 
        1569, 1580, 1592, 1603, 1614, 1625, 1636, 1646, 1657, 1667, 
        1678, 1688, 1698, 1708, 1718, 1727, 1737, 1746, 1755, 1765, 
        1774, 1782, 1791, 1800, 1808, 1817, 1825, 1833, 1841, 1848, 
        1856, 1864, 1871, 1878, 1885, 1892, 1899, 1905, 1912, 1918, 
        1924, 1931, 1936, 1942, 1948, 1953, 1959, 1964, 1969, 1974, 
        1978, 1983, 1987, 1991, 1996, 1999, 2003, 2007, 2010, 2014, 
        2017, 2020, 2023, 2026, 2028, 2030, 2033, 2035, 2037, 2039, 
        2040, 2042, 2043, 2044, 2045, 2046, 2047, 2047, 2048, 2048, 
        2048
    };
    
    /**
     * Active arrays read by the lookup methods; they alias one of the numbered sets below after
     * setLevel and stay null before it.
     */
    public byte[] heights = null;
    public byte[] slopes = null;
    public byte[] zBuffer = null;
    public Region[] activeRegions = null;
    public byte[] heights0 = null;
    public byte[] slopes0 = null;
    public byte[] zBuffer0 = null;
    public Region[] starts0 = null;
    public byte[] heights1 = null;
    public byte[] slopes1 = null;
    public byte[] zBuffer1 = null;
    public Region[] starts1 = null;
    public byte[] heights2 = null;
    public byte[] slopes2 = null;
    public byte[] zBuffer2 = null;
    public Region[] starts2 = null;
    /**
     * Last region matched by findRegion; stays null until a match, and applyRegion tests it for
     * that.
     */
    public Region currentRegion = null;
    public Player player = null;
    public int level = 0;
    public Vector texts;
    public String[] saveSlots;
    /**
     * Starts from the midlet's static flag; loadSettings may overwrite it from record 1.
     */
    public boolean soundOn;
    public int language;
    public String playerName;
    /**
     * Set only when loadSettings finds no store, which makes the next saveSettings add records
     * instead of overwriting them.
     */
    public boolean newStore;
    public int volume;
    public RecordStore store = null;
    public static Random random = new Random();
    /**
     * Slot in texts filled by loadLanguage before reading the strings file, so the save label
     * exists even if the file has no entry for it.
     */
    public static final int SAVE_TEXT_INDEX = 58;
    
    public GameModel()
    {        
        texts = new Vector();
        // Sizing the Vector to 60 null entries lets setElementAt write any index 0..59; getEntry
        // turns nulls into "missing".
        texts.setSize(60);
        saveSlots = new String[5];
        
        for (int i = 0; i < 5; i++)
        {
            saveSlots[i] = "abc:---";
        }
        
        soundOn = MMMIDlet.soundOn;
        language = 0;
        playerName = "";
        newStore = false;
        volume = 80;
    }
    
    public final void setVolume(int newVol)
    {
        // Values outside 0..100 are ignored. A player already built keeps its level; the value is
        // applied in playMusic.
        if (newVol >= 0 && newVol <= 100)
            volume = newVol;
    }
    
    public static int nextRandom(int limit)
    {
        // limit must be nonzero or % throws ArithmeticException.
        return Math.abs(random.nextInt()) % limit;
    }
    
    public final void loadSettings()
    {
        try
        {
            // Opens without creating, so a first run lands in the RecordStoreNotFoundException
            // branch. Record ids: 1 sound, 2 language, 3 player name, 4..8 save slots.
            store = RecordStore.openRecordStore("mm_properties", false);
            
            byte[] data = store.getRecord(1);
            
            if (data != null)
            {
                // Only the first byte is read; 1 means on, any other value off.
                if (data[0] == 1)
                    soundOn = true;
                else
                    soundOn = false;
            }
            
            data = store.getRecord(2);
            
            if (data != null)
            {
                language = data[0];
                // Loads the text entries for the stored language right away, so getEntry works
                // after this returns.
                setLanguage(language);
            }
            else
            {
                language = 0;
            }
            
            data = store.getRecord(3);
            
            if (data != null)
            {
                playerName = new String(data);
            }
            
            // Slots 0..4 come from records 4..8; a null record keeps the constructor's placeholder
            // for that slot.
            int index = 4;
            for (int i = 0; i < 5; i++)
            {
                data = store.getRecord(index++);
                
                if (data != null)
                {
                    saveSlots[i] = new String(data);
                }
            }
            
            store.closeRecordStore();
        }
        catch (RecordStoreNotFoundException e)
        {
            // No store yet: English text is loaded and newStore makes saveSettings create the
            // records. Any other exception is swallowed, keeping whatever fields were already
            // read.
            newStore = true;
            language = 0;
            setLanguage(0);
        }
        catch (Exception e) {}
    }
    
    /**
     * Writes the same eight records in id order. On a new store addRecord is called in that order,
     * so the ids come out 1..8 as loadSettings expects.
     */
    public final void saveSettings()
    {
        byte[] data = new byte[1];
        
        try
        {           
            store = RecordStore.openRecordStore("mm_properties", true);
            
            if (soundOn)
                data[0] = 1;
            else
                data[0] = 0;
            
            if (newStore)
                store.addRecord(data, 0, 1);
            else
                store.setRecord(1, data, 0, 1);
    
            data[0] = (byte)language;
            
            if (newStore)
                store.addRecord(data, 0, 1);
            else
                store.setRecord(2, data, 0, 1);
            
            if (newStore)
                store.addRecord(playerName.getBytes(), 0, playerName.length());
            else
                store.setRecord(3, playerName.getBytes(), 0, playerName.length());
            
            for (int i = 0; i < 5; i++)
            {
                if (newStore)
                    store.addRecord(saveSlots[i].getBytes(), 0, saveSlots[i].length());
                else
                    store.setRecord((4 + i), saveSlots[i].getBytes(), 0, saveSlots[i].length());
            }
            // The records exist now, so later saves overwrite them.
            newStore = false;
            
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final int getPointHeight(int pointx, int pointy)
    {
        int result = 0;
        try
        {
            int x = 0;
            
            // Map the staggered grid coordinates to an index in the row-major array
            if (((pointx + pointy) & 1) == 0)
            {
                // Example: (10,10) has an even sum, so x = (20 + 0) / 2 = 10 and i = 0 * 21 + 10 =
                // 10; (11,10) is odd, so x = (1 + 19) / 2 = 10 and i = 1 * 21 + 10 = 31.
                x = (20 + pointx - pointy) / 2;
            }
            else
            {
                x = (pointx - pointy + 19) / 2;
            }
    
            // Each row holds 21 cells and the row number is pointx + pointy - 20, so sums below 20
            // give a negative index that the check below rejects.
            int i = ((pointx + pointy) - 20) * 21 + x;
            
            if (heights != null)
            {
                // Limits match the heights array sizes for each level (2919, 4620, 4116);
                // out-of-range points or any other level give height 0.
                if (((i < 2919) && (i > -1) && (level == 0)) || ((i < 4620) && (i > -1) && (level == 1)) || ((i < 4116) && (i > -1) && (level == 2)))
                {
                    result = (heights[i] & 0xFF);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("getPointHeight: x=" + pointx + " y=" + pointy + " : " + e);
        }
        return result;
    }
    
    /**
     * Depth value from the active z-buffer, 144 bytes per row. Returns 0 outside the level's rows,
     * for levels other than 0..2, or before loadZBuffers and setLevel.
     */
    public final int getPixelHeight(int pixelx, int pixely)
    {
        int result = 0;
        int i = 0;
        int j = 0;
        int k = 0;
        
        try
        {
            // Screen x is shifted 12 left before lookup. Example: pixelx 20, pixely 3 becomes
            // column 8, index 3 * 144 + 8 = 440.
            pixelx -= 12;
            j = 144;
            
            if (level == 0) 
                k = 296;
            else if (level == 1) 
                k = 578;
            else if (level == 2) 
                k = 525;
            
            if (zBuffer != null)
            {
                // % binds tighter than +, so it applies only to pixelx, which the range check
                // already keeps below 144.
                if (pixelx < j && pixelx >= 0 && pixely < k && pixely >= 0)
                    result = (zBuffer[((pixely) * j) + (pixelx) % j] & 0xFF);
            }
        }
        catch (Exception e)
        {
            System.out.println("getPixelHeight: x=" + pixelx + " y=" + pixely + " : " + e);
        }
        return result;
    }
    
    /**
     * Reads the y slope from the same cell layout as getPointHeight: bits 4..6 give the size and
     * bit 7 the sign. Example: byte 0xB0 (176) gives (176 >> 4) & 7 = 3, and bit 7 is set, so -3.
     */
    public final int getSlopeY(int x, int y)
    {
        int result = 0;
        int slope = 0;
        
        try
        {
            int i = 0;
            
            if (slopes != null)
            {
                if (((x + y) & 1) == 0)
                {
                    i = (20 + x - y) / 2;
                }
                else
                {
                    i = (x - y + 19) / 2;
                }
    
                int j = ((x + y) - 20) * 21 + i;
                
                // The index is range-checked against the heights sizes, so both arrays must be
                // loaded; an out-of-range cell leaves slope 0 and the result 0.
                if (heights != null)
                {
                    if (((j < 2919) && (j > -1) && (level == 0)) || ((j < 4620) && (j > -1) && (level == 1)) || ((j < 4116) && (j > -1) && (level == 2)))
                    {
                        slope = (slopes[j] & 0xFF);
                    }
                }
                result = (slope >> 4) & 0x7;
                if ((slope & 128) == 128)
                {
                    result = -result;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("getSlopeY: x=" + x + " y=" + y + " : " + e);
        }
        
        return result;
    }
    
    /**
     * x slope from the low nibble: bits 0..2 give the size and bit 3 the sign. Example: byte 13
     * gives 13 & 7 = 5, and bit 3 is set, so -5.
     */
    public final int getSlopeX(int x, int y)
    {
        int result = 0;
        int slope = 0;
        
        try
        {
            int i = 0;
            
            if (slopes != null)
            {
                if (((x + y) & 1) == 0)
                {
                    i = (20 + x - y) / 2;
                }
                else
                {
                    i = (x - y + 19) / 2;
                }
    
                int j = ((x + y) - 20) * 21 + i;
                
                if (heights != null)
                {
                    if (((j < 2919) && (j > -1) && (level == 0)) || 
                            ((j < 4620) && (j > -1) && (level == 1)) || 
                            ((j < 4116) && (j > -1) && (level == 2)))
                    {
                        slope = (slopes[j] & 0xFF);
                    }
                }
                result = slope & 0x7;
                if ((slope & 8) == 8)
                {
                    result = -result;
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("getSlopeX: x=" + x + " y=" + y + " : " + e);
        }
        
        return result;
    }
    
    /**
     * Any index outside 0..2 stores level but keeps the previously active arrays, so the lookups
     * then return 0 because their level checks fail.
     */
    public final void setLevel(int levelIndex)
    {
        level = levelIndex;
        switch (levelIndex)
        {
            case 0: 
                zBuffer = zBuffer0;
                heights = heights0;
                slopes = slopes0;
                activeRegions = starts0;
                break;
            case 1: 
                zBuffer = zBuffer1;
                heights = heights1;
                slopes = slopes1;
                activeRegions = starts1;
                break;
            case 2: 
                zBuffer = zBuffer2;
                heights = heights2;
                slopes = slopes2;
                activeRegions = starts2;
                break;
        }
    }
    
    /**
     * Each loader overwrites level as a side effect. setLevel must follow so that level and the
     * active arrays agree.
     */
    public final void loadZBuffers()
    {
        zBuffer0 = new byte[296 * 144];
        zBuffer1 = new byte[578 * 144];
        zBuffer2 = new byte[525 * 144];
        loadZBuffer(zBuffer0, 0);
        loadZBuffer(zBuffer1, 1);
        loadZBuffer(zBuffer2, 2);
    }
    
    /**
     * Fills buf with count bytes of the level's z-buffer resource; count equals the row count
     * times 144, matching the arrays made in loadZBuffers.
     */
    private final void loadZBuffer(byte[] buf, int levelIndex)
    {
        InputStream is = null;
        int len = 0;
        int count = 0;
        level = levelIndex;
        
        try
        {
            if (levelIndex == 0) 
                count = 296 * 144;
            else if (levelIndex == 1) 
                count = 578 * 144;
            else if (levelIndex == 2) 
                count = 525 * 144;
            
            is = getClass().getResourceAsStream("/levels/level" + levelIndex + ".zbuf");
            
            // A missing resource leaves buf all zero; a resource shorter than count makes
            // readFully throw, which the catch prints.
            if (is != null)
            {
                new DataInputStream(is).readFully(buf, 0, count);
                is.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Allocates each level's heights array at the size the lookup range checks expect, then fills
     * it from its resource.
     */
    public final void loadHeights()
    {
        heights0 = new byte[2919];
        heights1 = new byte[4620];
        heights2 = new byte[4116];
        loadHeight(heights0, 0);
        loadHeight(heights1, 1);
        loadHeight(heights2, 2);
    }
    
    private final void loadHeight(byte[] buf, int levelIndex)
    {
        InputStream is = null;
        int len = 0;
        int count = 0;
        
        level = levelIndex;
        
        try
        {
            if (levelIndex == 0) 
                count = 2919;
            else if (levelIndex == 1) 
                count = 4620;
            else if (levelIndex == 2) 
                count = 4116;
            
            is = getClass().getResourceAsStream("/levels/level" + levelIndex + ".height");
            
            if (is != null)
            {
                new DataInputStream(is).readFully(buf, 0, count);
                is.close();
            }
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Same sizes as the heights arrays, since both share the cell index from getPointHeight.
     */
    public final void loadSlopes()
    {
        slopes0 = new byte[2919];
        slopes1 = new byte[4620];
        slopes2 = new byte[4116];
        loadSlope(slopes0, 0);
        loadSlope(slopes1, 1);
        loadSlope(slopes2, 2);
    }
    
    private final void loadSlope(byte[] buf, int levelIndex)
    {
        
        InputStream is = null;
        int len = 0;
        int count = 0;
        
        level = levelIndex;
        
        try
        {
            if (levelIndex == 0) 
                count = 2919;
            else if (levelIndex == 1) 
                count = 4620;
            else if (levelIndex == 2) 
                count = 4116;
            
            is = getClass().getResourceAsStream("/levels/level" + levelIndex + ".slope");
            
            if (is != null)
            {
                new DataInputStream(is).readFully(buf, 0, count);
                is.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the whole resource as a string, one char per byte. A missing resource gives an empty
     * string.
     */
    public final String getText(String textName)
    {
        InputStream is = null;
        StringBuffer buffer = new StringBuffer();
        int c = 0;
        String languagePrefix = "/text/" + MMMIDlet.legalTextPrefix;
        
        // Names starting with "legal" always use the legal prefix; others switch by language, and
        // language 0 or an unlisted value also keeps the legal prefix.
        if (!textName.startsWith("legal"))
        {
            switch (language)
            {
                case 1: 
                    languagePrefix = "/text/english_";
                    break;
                case 2: 
                    languagePrefix = "/text/french_";
                    break;
                case 3: 
                    languagePrefix = "/text/german_";
                    break;
                case 4: 
                    languagePrefix = "/text/italian_";
                    break;
                case 5: 
                    languagePrefix = "/text/spanish_";
                    break;
            }
        }
        
        try
        {
            is = getClass().getResourceAsStream(languagePrefix + textName);
            
            if (is != null)
            {
                while ((c = is.read()) != -1)
                {
                    buffer.append((char)c);
                }
                is.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return buffer.toString();
    }
    
    public final void loadStarts()
    {
        loadStart(0);
        loadStart(1);
        loadStart(2);
    }
    
    /**
     * Resource layout: one count byte (0..255), then six bytes per region for the Region
     * constructor arguments in order.
     */
    private final void loadStart(int levelIndex)
    {
        InputStream is = null;
        int srcOff = 0;
        int destOff = 0;
        byte[] buf = new byte[6];
        int c = 0;
        
        level = levelIndex;
        Region[] starts = null;
        
        try
        {
            is = getClass().getResourceAsStream("/levels/level" + levelIndex + ".start");
            
            if (is == null) 
                return;
            // If the file is empty the level's starts array is never created and stays null.
            if (is.read(buf, 0, 1) == 1)
            {
                c = buf[0] & 0xFF;
                
                if (levelIndex == 0) 
                    starts = starts0 = new Region[c];
                else if (levelIndex == 1) 
                    starts = starts1 = new Region[c];
                else if (levelIndex == 2) 
                    starts = starts2 = new Region[c];
                
                for (int i = 0; i < c; i++)
                {
                    new DataInputStream(is).readFully(buf, 0, 6);
                    // The bytes pass as signed values, so 128..255 arrive as -128..-1.
                    starts[i] = new Region(buf[0], buf[1], buf[2], buf[3], buf[4], buf[5]);
                }
            }
            is.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * The view point is reduced to 64-unit tiles before testing. The first containing region wins,
     * and with no match currentRegion keeps its old value. activeRegions must be set by setLevel
     * first.
     */
    public final void findRegion(ViewState view)
    {
        for (int n = 0; n < activeRegions.length; n++)
        {
            if (activeRegions[n] != null)
            {
                // >> 6 divides by 64 rounding down; pointX 200 gives tile 3.
                if (activeRegions[n].contains((view.pointX >> 6), (view.pointY >> 6)))
                {
                    currentRegion = activeRegions[n];
                    break;
                }
            }
        }
    }
    
    /**
     * Returns false and leaves view untouched when no region has matched yet; otherwise writes
     * that region's offsets into view.
     */
    public final boolean applyRegion(ViewState view)
    {
        if (currentRegion == null) 
            return false;
        
        currentRegion.applyTo(view);
        return true;
    }
    
    /**
     * Takes an angle in tenths of a degree and returns 2048 times its sine, read from the
     * half-degree table. Example: 300 (30°) gives j 30, m 60, SINE_TABLE[60] = 1024; 2100 (210°)
     * gives m 60 and k > 179, so -1024.
     */
    public static int cosine(int degrees)
    {
        int i = 0;
        // A trailing 5 adds one half-degree step. Java's % keeps the sign, so for negative input
        // such as -305 the remainder is -5 and no step is added.
        if ((degrees % 10) == 5)
        {
            i = 1;
        }
        
        int j = degrees / 10;
        
        // Adds whole turns to make j non-negative; -30 becomes 330, which returns -SINE_TABLE[60]
        // = -1024.
        if (j < 0)
        {
            j += ((-j / 360) * 360) + 360;
        }
        
        int k = j % 360;
        // Two table steps per degree within each half turn. Past 90° the index folds back, e.g.
        // 120° gives m 240, then 360 - 240 = 120.
        int m = 2 * (k % 180);
        
        if (i != 0) 
            m++;
        
        if (m > 180) 
            m = 360 - m;
        
        // The second half turn (180..359) mirrors the first with the sign flipped.
        if (k > 179) 
            return -SINE_TABLE[m];
        else 
            return SINE_TABLE[m];
    }
    
    /**
     * A quarter-turn shift of the routine above, giving 2048 times the cosine; sine(0) is
     * cosine(900) = SINE_TABLE[180] = 2048.
     */
    public static int sine(int degrees)
    {
        return cosine(degrees + 900);
    }
    
    /**
     * Stops and closes any current track first. The new player is only realized and prefetched,
     * loops forever (-1) at the current volume, and is started by resumeMusic. With sound off no
     * new player is made.
     */
    public final void playMusic(int level)
    {
        // stopMusic acts only when sound is on, but the old player is closed either way.
        stopMusic();
        if (player != null)
            player.close();
        
        if (soundOn)
        {            
            try
            {               
                switch (level)
                {
                    case 0:
                        player = Manager.createPlayer(getClass().getResourceAsStream("/sounds/level0.mid"), "audio/midi");
                        break;
                    case 1:                       
                        player = Manager.createPlayer(getClass().getResourceAsStream("/sounds/level1.mid"), "audio/midi");                        
                        break;
                    case 2:                      
                        player = Manager.createPlayer(getClass().getResourceAsStream("/sounds/level2.mid"), "audio/midi");                        
                        break;
                }
                
                player.realize();
                player.prefetch();
                // Volume comes from the volume field at build time; later setVolume calls do not
                // reach this player.
                player.setLoopCount(-1);
                ((VolumeControl)((Controllable)player).getControl("VolumeControl")).setLevel(volume);
            }
            catch (Exception e4)
            {
                e4.printStackTrace();
            }
        }
    }
    
    public final void stopMusic()
    {
        try
        {            
            if (soundOn)
            {
                if (player != null)
                {
                    // 400 is Player.STARTED, so only a running player is stopped.
                    if (player.getState() == 400)
                    {
                        player.stop();
                    }
                }
            }
        }
        catch (Exception e) {}
    }
    
    public final void resumeMusic()
    {
        try
        {          
            if (soundOn)
                if (player != null)
                {
                    // 300 is Player.PREFETCHED. A player that releaseMusic deallocated is back in
                    // REALIZED, so this does nothing until playMusic builds a new one.
                    if (player.getState() == 300)
                    {
                        player.start();
                    }
                }
        }
        catch (Exception e) {}
    }
    
    /**
     * Stops and deallocates but keeps the player object; only playMusic closes it.
     */
    public final void releaseMusic()
    {
        if (soundOn)
        {           
            try
            {
                if (player != null)
                {
                    player.stop();
                    player.deallocate();
                }           
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Languages 0 and 1 both load English. An unlisted number, or a load that returns false, falls
     * back to English.
     */
    public final void setLanguage(int n)
    {       
        boolean success = false;
        
        switch (n)
        {
            case 0: 
            case 1: 
                success = loadLanguage("ENGLISH");
                break;
            case 2: 
                success = loadLanguage("FRENCH");
                break;
            case 3: 
                success = loadLanguage("GERMAN");
                break;
            case 4: 
                success = loadLanguage("ITALIAN");
                break;
            case 5: 
                success = loadLanguage("SPANISH");
                break;
        }
        
        if (!success)
        {
            loadLanguage("ENGLISH");
        }
    }
    
    /**
     * The entry must contain an 'X'; the first one is replaced by text. Example: "LEVEL X" with
     * "2" gives "LEVEL 2". With no 'X', indexOf returns -1 and substring throws.
     */
    public final String formatText(int index, String text)
    {
        String entry = getEntry(index);
        
        int p = entry.indexOf('X');        
        String before = entry.substring(0, p);
        String after = entry.substring(p + 1);
        
        return before + text + after;
    }
    
    /**
     * Index must be 0..59 or elementAt throws; an entry never filled returns "missing".
     */
    public final String getEntry(int index)
    {
        String result = (String)texts.elementAt(index);
        
        if (result == null)
            result = "missing";
            
        return result;
    }
    
    /**
     * Copies "index:text" lines from the [language] section of strings2.txt into texts. Returns
     * false only on a line without ':' or an IOException; a missing file or section still returns
     * true.
     */
    private final boolean loadLanguage(String language)
    {
        
        String line = "";
        
        int equals = 0;
        
        InputStream is = null;
        
        // == compares references; it matches because setLanguage passes string literals, which are
        // interned.
        if (language == "ENGLISH")
        {
            texts.setElementAt("SAVE", SAVE_TEXT_INDEX);
        }
        else if (language == "FRENCH")
        {
            texts.setElementAt("SAUVER", SAVE_TEXT_INDEX);
        }
        else if (language == "GERMAN")
        {
            texts.setElementAt("SPEICHERN", SAVE_TEXT_INDEX);
        }
        else if (language == "ITALIAN")
        {
            texts.setElementAt("SALVA", SAVE_TEXT_INDEX);
        }
        else if (language == "SPANISH")
        {
            texts.setElementAt("GUARDAR", SAVE_TEXT_INDEX);
        }
        
        is = getClass().getResourceAsStream("/text/strings2.txt");
        
        try
        {
            if (is != null)
            {
                while ((line = readLine(is)) != null)
                {
                    line.toUpperCase();
                    
                    if (line.startsWith("["))
                    {
                        // The header must match exactly, e.g. "[FRENCH]"; other sections are
                        // skipped line by line.
                        if (line.equals("[" + language + "]"))
                        {
                            // Read "index:text" entries until the next section header
                            while ((line = readLine(is)) != null)
                            {
                                // Blank lines inside a section are skipped.
                                if (line.length() < 1)
                                {
                                    continue;
                                }
                                else if (line.startsWith("["))
                                {
                                    is.close();
                                    return true;
                                }
                                
                                equals = line.indexOf(':');
                                
                                if (equals == -1)
                                {
                                    System.out.println("Format error, man...");
                                    is.close();
                                    return false;
                                }
                                
                                int n = Integer.parseInt(line.substring(0, equals));
                                
                                // The part before ':' must be a decimal index 0..59; the rest of
                                // the line is stored as is, replacing any entry from an earlier
                                // language.
                                texts.setElementAt(line.substring(equals + 1), n);
                            }
                            is.close();
                            return true;
                        }
                    }
                }
                is.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Reads one line: only '\r' ends it and '\n' is dropped, so CRLF files split cleanly and the
     * '\n' after each '\r' is skipped on the next call. Returns null at end of stream when nothing
     * was read. A line must fit in 1024 chars.
     */
    private final String readLine(InputStream is) throws IOException
    {
        char[] buf = new char[1024];
        
        int c = 0;
        
        int i = 0;
        
        boolean reading = true;
        
        // Only the first 256 chars are set to spaces; the rest stay '\0'. trim strips both, since
        // it removes every char up to ' '.
        for (int j = 0; j < 256; j++)
        {
            buf[j] = ' ';
        }
        while (reading)
        {
            c = is.read();
            
            if (c == -1)
            {
                reading = false;
                
                // A last line without '\r' is still returned; the following call then returns
                // null.
                if (buf[0] != ' ')
                {
                    return new String(buf).trim();
                }
                return null;
            }
            if (c == '\r')
            {
                break;
            }
            if (c != '\n')
            {
                buf[(i++)] = (char)c;
            }
        }
        return new String(buf).trim();
    }
}
