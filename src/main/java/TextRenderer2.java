import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// simple class to handle text wrapping and scrolling
public class TextRenderer2
{
	
	///////////////////////////////////////////////////////
	// default letter widths
	    public static final int DEFAULT_MODE = 0;
	/**
	 * Indexed by character code minus 32. The first 79 entries match fontWidths, so a new renderer
	 * already measures as mode 1. setFontMode copies only 79 entries, so the last two never
	 * change.
	 */
	public byte[] charWidths =
	{
		5,3,5,7,7,7,7,3,4,4,
		7,7,4,6,3,7,7,5,7,7,
		7,7,7,7,7,7,3,4,6,6,
		6,6,7,7,7,7,7,7,7,7,
		7,3,7,7,7,7,7,7,7,7,
		7,7,7,7,7,7,7,7,7,7,
		7,7,5,5,5,5,5,5,5,5,
		5,5,5,5,5,5,5,5,5,5,
		5
	};

    /**
     * Must hold at least 79 entries, the count setFontMode copies.
     */
    public static byte[] fontWidths =
    {
        5,3,5,7,7,7,7,3,4,4,
        7,7,4,6,3,7,7,5,7,7,
        7,7,7,7,7,7,3,4,6,6,
        6,6,7,7,7,7,7,7,7,7,
        7,3,7,7,7,7,7,7,7,7,
        7,7,7,7,7,7,7,7,7,7,
        7,7,5,5,5,5,5,5,5,5,
        5,5,5,5,5,5,5,5,5
    };
    /**
     * Every glyph of the alternate font is eight pixels wide.
     */
    public static byte[] altFontWidths =
    {
        8,8,8,8,8,8,8,8,8,8,
        8,8,8,8,8,8,8,8,8,8,
        8,8,8,8,8,8,8,8,8,8,
        8,8,8,8,8,8,8,8,8,8,
        8,8,8,8,8,8,8,8,8,8,
        8,8,8,8,8,8,8,8,8,8,
        8,8,8,8,8,8,8,8,8,8,
        8,8,8,8,8,8,8,8,8
    };
    /**
     * Line height also sets the glyph pitch in the font strip. Glyph c is drawn c * lineHeight
     * pixels up, so with 9, glyph 33 starts 297 pixels down the image.
     */
    public static byte defaultLineHeight = 9;
    public static byte altLineHeight = 8;

    // height of one text line
    public byte lineHeight = 9;
	
	////////////////////////////////////////////////////////
	// size of text (width, height)
	public int textWidth,textHeight;
	
	// size of render window (width, height)
	public int viewWidth,viewHeight;
	
	// number of line to display in render window
	public int visibleLines;
	
	// text indentation in render window (on all sides)
	public int padding;
	
	// default background and text border colors
	public int borderColor;
	public int backgroundColor;
	
	// text to display (converted to uppercase)
	public String text;
	
	// text broken in lines
	public String[] lines;
	
	// font images
	public Image fontImage;
    // the alternate font image
    public Image altFontImage;
	public Image highlightFontImage;

	
	// scrolling offset
	public int scrollOffset;
	
	// font mode
    public byte fontMode = 1;
	
	////////////////////////////////////////////////////////
	/** Creates a new TextRenderer object.
	 * @param rWidth render window width
	 * @param rHeight render window height
	 */
	public TextRenderer2(int rWidth,int rHeight) {
		
		viewWidth=rWidth;
		viewHeight=rHeight;
		lines=null;
		
		
		// load font 
		try {
			// A failed load leaves the image null and is not reported.
			fontImage=Image.createImage("/images/vfont5.png");
		}
		catch(Exception e) {}
		
		try {
			highlightFontImage=Image.createImage("/images/vfont5inv.png");
		}
		catch(Exception e) {}

        try {
			altFontImage=Image.createImage("/images/mmfont3.PNG");
		}
		catch(Exception e) {}
		
		// set padding for text instance
		padding = 5;
		
		// assume empty text
		layoutText("");
	}

	/**
	 * Sets font.
	 */
    public final void setFontMode(byte mode) {
        // Call this before layoutText, because lines already laid out keep the old widths and
        // height. Modes other than 1 and 2 keep the current widths.
        fontMode = mode;
        switch (mode) {
            case 1:
                lineHeight = defaultLineHeight;
                System.arraycopy(fontWidths,0,charWidths,0,79);
                break;
                
            case 2:
                lineHeight = altLineHeight;
                System.arraycopy(altFontWidths,0,charWidths,0,79);
                break;
                
            default:
                lineHeight = 9;
        }
    }

	/**
	 * Sets the text to be displayed in the renderer.
	 * @param txt the text to be displayed
	 * @return number of lines necessary (so you know whether the text can fit in the window or not)
	 */
    public final int layoutText(String txt)
    {
        return layoutWrapped(txt, 0);
    }

    /**
	 * Sets the text to be displayed in the renderer.
	 * @param txt the text to be displayed
	 * @param clip extra margin, minus one, kept free from the available width
	 * @return number of lines necessary (so you know whether the text can fit in the window or not)
	 */
    public final int layoutWrapped(String txt, int clip)
	{
        // txt must not be null. After uppercasing, codes above 90 get a fixed width instead of a
        // table entry.
        txt = txt.toUpperCase();
		text = txt;
        int w = 0;
		int c = ~0;

        // The limit keeps clip plus one pixel free. With viewWidth 128, padding 5 and clip 0,
        // lines wrap at 128 - 10 - 1 = 117 pixels.
        clip++;
        // get width
        for (int n=0; n<text.length(); n++)
        {
            if (( c = text.charAt(n))>90) {
                if (fontMode == 1)
                    w += 7;
                else
                    w += 8;
            } else {
                c -= 32;
                // within bounds
                if ((c > ~0) && (c < charWidths.length))
                    w += charWidths[ c ];
            }

            if ((c > ~0) && (c < charWidths.length))
                w += charWidths[ c ];
        }

        // there is room for padding
        if (w < viewWidth - (padding << 1) - clip)
            textWidth = w;
        else
            // use whole space available
            textWidth = viewWidth - ( padding << 1 ) - clip;

		// get text lines based on the box width
        lines = wrapLines(text,textWidth);
        // wrapLines has already replaced textWidth with the widest line, so the width worked out
        // above serves only as the wrap limit.
        textHeight = lines.length * lineHeight;
        
        visibleLines=lines.length;
        // ~0 marks text that fits; drawTextBox, scrollUp and scrollDown all test for it.
        scrollOffset=~0;
        
		// check if scrolling is needed
        if (textHeight > viewHeight - ( padding << 1 ))
		{
			// yes, it is
            visibleLines=(viewHeight - ( padding << 1 ))/lineHeight;
            // Height is cut to whole lines. viewHeight 160, padding 5 and lineHeight 9 give 150 /
            // 9 = 16 lines, which is 144 pixels.
            textHeight=visibleLines * lineHeight;
			// Offset 0 turns scrolling on.
			scrollOffset=0;
		} 

		// return the number of lines 
		return lines.length;
	}
	
	/**
	 * Draws the text.
	 * @param g graphics object to do the drawing on.
	 * @param atX x position where to draw the text
	 * @param atY y position where to draw the text
	 * @param drawBox whether to draw a bounding box beneath the text
	 */
    public final void drawText(Graphics g, int atX, int atY, boolean drawBox) {
        // A pos of ~0 highlights no character.
        drawTextBox(g, atX, atY, drawBox, ~0);
    }

    /**
     * An atX or atY of ~0 centers the text on that axis. In mode 1, pos is compared with the
     * column in each line, so that column is drawn in the highlight font on every shown line.
     */
    public final void drawTextBox(
        Graphics g,
        int atX,
        int atY,
        boolean drawBox,
        int pos)
    {
		// center the text horizontally and vertically (by default)
            int strX = (viewWidth >> 1) - (textWidth >> 1);
            int strY = (viewHeight >> 1) - (textHeight >> 1);

            // line index
            int l;

            // Both colours are reset on every call, so values set on these fields beforehand are
            // not used.
            backgroundColor = 0;
            borderColor = 10061875;
			// reset the clip to the entire window
            g.setClip(0, 0, viewWidth, viewHeight);

        if (lines != null) {
            // lines to display
            int fromLine=0;
            int toLine=0;

            int xx = strX;
            int yy = strY;
            int ww = 0;
            // check whether a position is provided
            if (atY != ~0) {
                // y
                yy = atY;
            }
            if (atX != ~0) {
                // x
                xx = atX;
            }

            // if border is required
            if (drawBox) {

                // compensate for full width text
                ww = (textWidth + (padding << 1) == viewWidth - 1) ? 2 : 1;

                // The box is one pixel narrower than the padded text, or two when it spans exactly
                // viewWidth - 1.
                g.setColor(backgroundColor);
                g.fillRect(
                    xx - padding, yy - padding,
                    textWidth + (padding << 1) - ww,
                    textHeight + (padding << 1) - 1);
                g.setColor(borderColor);

                g.drawRect(
                    xx - padding, yy - padding,
                    textWidth + (padding << 1) - ww,
                    textHeight + (padding << 1) - 1);

            }
            // determine how many lines will be drawn, leaving room for the scroll markers
            toLine = lines.length;
            // This is true only when scrolling is on, since otherwise visibleLines equals
            // lines.length; two rows stay free for the markers.
            if (lines.length > visibleLines)
                toLine = visibleLines - 2;

            if (scrollOffset == ~0)
                fromLine = 0;
            else {
                fromLine = scrollOffset;
                // mark overflows
                if (scrollOffset != 0) {
                    // text is above, draw the scroll-up marker
                    g.setClip(
                        viewWidth / 2 - 2,
                        yy,
                        charWidths[ 59 ],
                        lineHeight - 1);
                    // Glyphs 59 and 61 act as the markers. Drawing the strip 59 * lineHeight
                    // pixels up puts glyph 59 at yy, inside the clip.
                    if (fontMode == 2)
                        g.drawImage(
                            altFontImage,
                            viewWidth / 2 - 2,
                            yy - 59 * lineHeight,
                            Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawImage(
                            fontImage,
                            viewWidth / 2 - 2,
                            yy - 59 * lineHeight,
                            Graphics.TOP | Graphics.LEFT);
                }

                // toLine still counts rows here, so the down marker shows until the last line is
                // in view.
                if (scrollOffset + toLine != lines.length) {
                    // text is below, draw the scroll-down marker
                    g.setClip( viewWidth / 2 - 2, yy + 3 +
                            (toLine + 1) * lineHeight,
                            charWidths[ 61 ], lineHeight - 1);
                    if (fontMode == 2)
                        g.drawImage(
                            altFontImage,
                            viewWidth / 2 - 2,
                            yy + 3 +
                            (toLine + 1) * lineHeight - 61 * lineHeight,
                            Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawImage(
                            fontImage,
                            viewWidth / 2 - 2,
                            yy + 3 +
                            (toLine + 1) * lineHeight - 61 * lineHeight,
                            Graphics.TOP | Graphics.LEFT);
                }


                // skip the marker line
                yy += lineHeight;
                // This turns the row count into an exclusive end index: offset 3 with 14 rows
                // draws lines 3 to 16.
                toLine += fromLine;
            }
            
			// for every line starting from fromLine up to toLine
            for( l = fromLine; l < toLine; l++ )
			{

				// center the text horizontally
                if (atX == ~0) {
                    ww = 0;
                    for (int i = 0; i < lines[ l ].length(); i++) {
                        int c = 0;
                        if (((c = ( lines[ l ].charAt(i) ) - 32) > ~0) && (c < charWidths.length)) {
                            ww += charWidths[ c ];
                        }
                    }
                    xx = viewWidth / 2 - ww / 2;
                }
                else
                    xx = atX;

				// draw the current line character by character
                ww = 0;

				for(int i = 0; i < lines[ l ].length();i++)
				{
					// Translated codes are used as glyph indices directly; only codes up to 90 get
					// the minus-32 shift. Unmapped codes above 90 fail the bounds check and are
					// not drawn.
					int c = ( int ) lines[ l ].charAt(i);
                    
                    // translate accented letters and inverted punctuation to extra glyphs
                    if(c>90)
                    switch (c) {
                        case 220:
                            c = 72;
                            break;
                        case 219:
                            c = 78;
                            break;
                        case 218:
                            c = 71;
                            break;
                        case 214:
                            c = 70;
                            break;
                        case 217:
                            c = 79;
                            break;
                        case 211:
                            c = 69;
                            break;
                        case 209:
                            c = 75;
                            break;
                        case 205:
                            c = 68;
                            break;
                        case 204:
                            c = 80;
                            break;
                        case 201:
                            c = 67;
                            break;
                        case 200:
                            c = 66;
                            break;
                        case 199:
                            c = 76;
                            break;
                        case 196:
                            c = 65;
                            break;
                        case 193:
                            c = 74;
                            break;
                        case 192:
                            c = 64;
                            break;
                        case 202:
                        c=66;
                        break;

                        case 161:
                            c = 73;
                            break;
                        case 191:
                            c = 77;
                            break;



                    }
                    else
					// plain characters map straight to glyph indices
                    c -= 32;
					// out of bounds, ignore
                        if ((c > ~0) && (c < charWidths.length)) {
                            // add character width
                            ww += charWidths[ c ];
                            // extra glyphs are shifted up one pixel
                            int k = 0;
                            // Only translated codes go past 63, since plain characters stop at
                            // index 58.
                            if (c > 31 + 32) {
                        g.setClip(
                            xx, yy - 1,
                            charWidths[ c ],
                            lineHeight - 1);
                        k = 1;
                    } else
                        g.setClip(xx, yy, charWidths[ c ], lineHeight - 1);
                            // The alternate font has no highlight image, so pos has no effect in
                            // mode 2.
                            if (fontMode == 2)
                                g.drawImage(
                                    altFontImage,
                                    xx,
                                    yy - c * lineHeight - k,
                                    Graphics.TOP | Graphics.LEFT);
                            else
                            if (i == pos)
                                g.drawImage(
                        highlightFontImage,
                        xx,
                        yy - c * lineHeight - k,
                        Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawImage(
                        fontImage,
                        xx,
                        yy - c * lineHeight - k,
                        Graphics.TOP | Graphics.LEFT);
                    // move drawing point along x
                    xx += charWidths[ c ];
                }
                
			}
			
			// next line
            yy += lineHeight;
		}
		// reset clip
        g.setClip(0, 0, viewWidth, viewHeight);
        }
	}


    /**
     * Returns the width in pixels of txt as given, without uppercasing. The fixed width is 7 in
     * every font mode.
     */
    public final int measureText(String txt) {
		// characters past 'Z' count with a fixed width
        int w = 0;
        for (int n=0; n<txt.length(); n++)
        {
            int c = txt.charAt(n);

            if (c>90) {

                    w += 7;

            } else {
                c -= 32;
                // within bounds
                if ((c > ~0) && (c < charWidths.length))
                    w += charWidths[ c ];
            }
           
        }

        return w;
    }


    /**
     * Draws a string at the bottom of the screen, right aligned when align is 1.
     * @param label the string to draw
     * @param g the graphics to use for drawing
     */
    public final void drawSoftKey(String label, Graphics g, int align) {
		// compute y offset where to draw the string
        int y = viewHeight - ( lineHeight );
        int x = 0;
        int width = viewWidth >> 1;
        int w; // string width

        label = label.toUpperCase();
        w = measureText(label);

        // if string is wider than half of the screen, break it into lines
        if (w > width) {
            // wrapLines also rewrites textWidth, which is restored so that a later drawTextBox
            // keeps the width of the text laid out for it.
            String[] lines1;
            int laidOutWidth = textWidth;

		// break the string into multiple lines and output each line
            lines1 = wrapLines(label, width);
            textWidth = laidOutWidth;

            // Lines stack upward so the last one ends at the bottom edge: three lines at height 9
            // start 27 pixels up.
            y = viewHeight - ( lineHeight * lines1.length );
                    for (int k = 0; k < lines1.length; k++) {
                        x = 0;
                if (align == 1)
                    x = viewWidth - (measureText(lines1[k]) + 2);
                drawTextLine(lines1[k], g, x, y, ~0);
                y += lineHeight;
            }
            
        } else {
                // Right alignment leaves two pixels at the edge; otherwise text starts at x 0.
                if (align == 1)
                x = viewWidth - (w + 2);

            drawTextLine(label, g, x, y, ~0);
		}
	}

    /**
     * Returns the starting x. An xx or yy of ~0 centers the line on that axis. In mode 1, the
     * character at index underline uses the highlight font.
     */
    public final int drawTextLine(String line, Graphics g, int xx, int yy, int underline) {
        // line y position
        int l = 0;
        line = line.toUpperCase();
        g.setClip(0, 0, viewWidth, viewHeight);
            int i = 0;
        int w = 0;
        int p = 0;

        if (yy != ~0)
            l = yy;
            else
            l = viewHeight >> 1;
        // center the text horizontally
        if ( xx == ~0)
        {
            // get width
            w = 0;
            for (int n=0; n<line.length(); n++)
            {
                int c = line.charAt(n);

                // For centering, every code above 90 counts as 7 pixels.
                if (c>90) {

                    w += 7;

                } else {
                    c -= 32;
                    // within bounds
                    if ((c > ~0) && (c < charWidths.length))
                        w += charWidths[ c ];
                }

            }

            xx = (viewWidth >> 1) - (w >> 1);
            p=xx;
        }
        else
            p=xx;

        // draw the characters
        i = 0;
        w = 0;
        int k = 0;

        for (int n=0; n<line.length();n++)
        {
            i= line.charAt(n);
            if (i > 90)

            {
                // translate accented letters and inverted punctuation to extra glyphs
                switch (i) {
                    // These literals are the same glyph indices that drawTextBox uses ('H' is 72),
                    // so both tables must change together.
                    case 220:
                        i = 'H';
                        break;
                    case 219:
                        i = 'N';
                        break;
                    case 218:
                        i = 'G';
                        break;
                    case 214:
                        i = 'F';
                        break;
                    case 217:
                        i = 'O';
                        break;
                    case 211:
                        i = 'E';
                        break;
                    case 209:
                        i = 'K';
                        break;
                    case 205:
                        i = 'D';
                        break;
                    case 204:
                        i = 'P';
                        break;
                    case 201:
                        i = 'C';
                        break;
                    case 200:
                        i = 'B';
                        break;
                    case 199:
                        i = 'L';
                        break;
                    case 196:
                        i = 'A';
                        break;
                    case 193:
                        i = 'J';
                        break;
                    case 192:
                        i = '@';
                        break;
                    case 202:
                        i = 'B';
                        break;


                    case 161:
                        i = 'I';
                        break;
                    case 191:
                        i = 'M';
                        break;

                }
            }
            else
            i -= 32;



            // check bounds, they should be 0 <= i < charWidths.length

            if ((i > ~0) && (i < charWidths.length))
            {
                w += charWidths[ i ];
                k = 0;
                if (i > 63)
                {
                    // extra glyphs are shifted up one pixel
                    g.setClip(xx, l - 1, charWidths[ i ], lineHeight - 1);
                    k = 1;
                }
                else
                    g.setClip(xx, l, charWidths[ i ], lineHeight - 1);
                if ( fontMode ==2)
                   g.drawImage(altFontImage, xx, l - i * lineHeight - k, Graphics.TOP | Graphics.LEFT);
                else
                    if (n == underline)
                        g.drawImage(highlightFontImage, xx, l - i * lineHeight - k, Graphics.TOP | Graphics.LEFT);
                else
                        g.drawImage(fontImage, xx, l - i * lineHeight - k, Graphics.TOP | Graphics.LEFT);
                xx+=charWidths[i];
            }
        }
        // Restores the full clip so later drawing is not confined to the last glyph cell.
        g.setClip(0, 0, viewWidth, viewHeight);

        return p;
    }

	// break text into multiple lines
    private final String[] wrapLines(String text,int maxLength) {
        // maxLength is in pixels. Each pass cuts at the last space before the limit, or hard at
        // the limit when there is no space or it leads. A '~' forces a break, so "AB~CD" gives
        // "AB" and "CD".
        Vector v=new Vector();
        char tilda='~';

        int i=0;
        int w=0;

        if (text!=null)
        {
        do {
            // the empty literal ends the text
            if (text == "")
                break;
            int j = 0;
            int k = 0;
            j = 0;
            // find how many characters fit in maxLength
            w = 0;
            for ( j = k = 0; ( w <= maxLength ) && ( j < text.length() ); j++ ) {
                int c = 0;
                if (( c = text.charAt( j )) > 90) {
                    if ( fontMode ==1)
                        w += 7;
                    else
                        w+=8;
                } else
                {
                    c -= 32;
                    if ((c > ~0) && (c < charWidths.length))
                    w += charWidths[ c ];
                }
            }

            if ( w > maxLength ) {
                j -= ( 1 );
            }

            k = -1;
            if ( text.length() > j + 1 ) {
                v.addElement(text.substring(0,j+1));
                k = ( (String) v.lastElement() ).lastIndexOf( ' ' );
            } else {
                v.addElement( text );
            }
            // With no space, or only a leading one, the line is cut hard at j.
            if ( ( k == -1 ) || ( k == 0 ) ) {
                k = j;
            }
            
            // search the '~' token, have to split the line in it
            int ch = ((String) v.lastElement()).indexOf('~');
            if (ch > ~0 && ch <= j + 1) {
                // if within the constraints
                // mark the line length
                k = ch + 1;
                // remove the tilda
                v.setElementAt(((String) v.lastElement()).replace(tilda, ' ' ),
                               v.size() - 1);
            }

            if ( k > 0 ) {
                v.setElementAt( ( (String) v.lastElement() ).substring(0,k),v.size() - 1);
            } else {
                k = ( (String) v.lastElement() ).length();
            }
            v.setElementAt( ( (String) v.lastElement() ).trim(),v.size() - 1);
            // The cut length k, not the trimmed line, decides where the next pass starts.
            text = text.substring(k,text.length());
        } while ( !text.equals( "" ) );
        }

        String[] lines=new String[v.size()];

        // sets the text width as the width of the longest line
        textWidth = 0;
        // textWidth becomes the widest line, including when this is called from drawSoftKey.
        for( i = 0; i < v.size(); i++ ) {
            lines[i] = (String) v.elementAt( i );
            lines[i].trim();
            w=0;
            for (int n=0; n<lines[i].length();n++){
               
                int c = lines[i].charAt(n);
                if (c>90) {
                    if (this.fontMode ==1)
                        w += 7;
                    else
                        w+=8;
                } else {
                    c -= 32;
                    if ((c > ~0) && (c < charWidths.length))
                        w += charWidths[ c ];
                }

                
            }
            // store maximum width
            if ( w > textWidth )
                textWidth = w;
        }

        return lines;
	}

    /**
     * Scrolls text one line up.
     */
    public final void scrollUp() {
        // Does nothing when the text fits.
        if ( scrollOffset != ~0 )
        {
            scrollOffset--;
            if (scrollOffset<0) scrollOffset=0;
        }
    }

    /**
     * Scrolls text one line down.
     */
    public final void scrollDown() {
        if ( scrollOffset != ~0 )
        {
            scrollOffset++;
            // Keeps the offset plus the drawn rows within lines.length: 20 lines with 16 visible
            // allow offsets 0 to 6.
            if ( scrollOffset + ( visibleLines - 2 ) > lines.length )
			{
				// revert
				scrollOffset = lines.length - ( visibleLines - 2 );
			}
		}
	}

}
