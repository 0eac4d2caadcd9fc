/*
 * Draws text either through a system Font or, when built without one, from a line-run font loaded
 * from the "/small.font" resource. In that font each glyph is a list of short lines drawn with
 * OrientedGraphics.drawLine, so the text follows that object's rotation. The metric and width
 * methods forward to the system Font when one is set and otherwise compute from the loaded tables.
 * drawChar and drawChars first cache the current clip with prepareClip, then apply the anchor and
 * pass each glyph to drawGlyph, which skips glyphs outside that cached clip.
 */
package se.lorritra;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a font drawing class that draws glyphs as line runs, so text can be
// drawn through rotated graphics.
public class BitmapFont {
    private static final int HORIZONTAL_CENTER = 1;
    Font font;
    static BitmapFont instance;
    private int ascent;
    private int descent;
    private byte[] widths; // 256 of these
    private byte[] runCounts; // number of runs per glyph
    private short[] runOffsets; // offsets into runData for each glyph
    private byte[] runData; // a runs array for every glyph

    /**
     * Synchronized so that concurrent first calls build one instance; the null argument selects
     * the resource-loading branch of the constructor.
     */
    static public synchronized BitmapFont getInstance() {
	if( instance == null ) {
	    instance = new BitmapFont( null );
	}
	return instance;
    }

    static public BitmapFont createDefault() {
 	return new BitmapFont( Font.getDefaultFont() );
    }

    static public BitmapFont create( int face, int style, int size ) {
	return new BitmapFont( Font.getFont( face, style, size ) );
    }

    Font getFont() {
	return font;
    }

    /**
     * A null font reads the tables in this order: ascent and descent bytes, 256 widths, 256 run
     * counts, then two bytes per run. A non-null font leaves every table null, and the glyph
     * drawing methods read those tables.
     */
    private BitmapFont( Font font ) {
	// without a system font, load the bitmap font resource
	if( font == null ) {
	    try {
		InputStream fontStream = getClass().getResourceAsStream( "/small.font" );
		if( fontStream == null ) {
		    throw new RuntimeException( "Font not found" );
		}

		widths = new byte[ 256 ];
		runCounts = new byte[ 256 ];
		runOffsets = new short[ 256 ];

		fontStream.read( widths, 0, 2 );
		ascent = widths[ 0 ];
		descent = widths[ 1 ];
		fontStream.read( widths, 0, 256 );

		// now read the runcounts, and compute the runoffsets
		fontStream.read( runCounts, 0, 256 );
		short offset = 0;
		// Offsets are a running sum of two bytes per run; run counts 3 and 2 for glyphs 0 and 1
		// give offsets 0, 6 and 10.
		for( int i = 0; i < 256; i++ ) {
		    runOffsets[ i ] = offset;
		    offset += 2 * runCounts[ i ]; // bytes per glyph
		}

		runData = new byte[ offset ];
		fontStream.read( runData, 0, offset );
		fontStream.close();
	    } catch ( IOException e ) {
		throw new RuntimeException( e.toString() );
	    }
	} else {
	    this.font = font;
	}
    }

    public int getHeight() {
 	if( font != null ) {
 	    return font.getHeight();
 	}
	return 1 + ascent;
    }

    public int charWidth( char character ) {
	if( font != null ) {
	    return font.charWidth( character );
	}
	// The stored width leaves out the one-pixel gap after each glyph, so this adds it. Only the
	// low byte of the char picks the glyph, so chars 65 and 321 share an entry.
	return 1 + widths[ character & 0xff ];
    }

    /**
     * Clip bounds in oriented coordinates, with right and bottom taken as origin plus size;
     * prepareClip must refresh them before drawGlyph reads them.
     */
    private int clipLeft, clipTop, clipRight, clipBottom;
    private void prepareClip( OrientedGraphics g ) {
	clipLeft = g.getClipX();
	clipTop = g.getClipY();
	clipRight = clipLeft + g.getClipWidth();
	clipBottom = clipTop + g.getClipHeight();
    }

    private void drawGlyph( OrientedGraphics g, byte character, int x, int y ) {
	int characterIndex = character & 0xff;
	// Glyph rows start one pixel below y, and the clip test below uses this shifted y.
	++y;
	// skip glyphs that lie entirely outside the clip
	if( x > clipRight || x + widths[ characterIndex ] < clipLeft
	    || y > clipBottom || y + ascent < clipTop ) {
	    return;
	}

	byte count = runCounts[ characterIndex ];
	int run = runOffsets[ characterIndex ];
	int next, x1, y1;
	byte xy;
	while( count > 0 ) {
	    // x95 -> y 9, x 5
	    // x19 -> y 1, x 9
	    xy = runData[ run++ ];
	    // With x 10, shifted y 21 and byte 0x23, this point is (13, 23); the second byte of the
	    // pair gives the line's end point in the same way.
	    x1 = x + ( xy & 0x0f ) ;
	    y1 = y + ( ( xy >> 4 ) & 0x0f );
	    xy = runData[ run++ ];
	    g.drawLine( x1, y1,
			x + ( xy & 0x0f ),
			y + ( ( xy >> 4 ) & 0x0f ) );
	    --count;
	}
    }

    /**
     * Horizontal anchoring reads the width table, not charWidth, so a RIGHT-anchored glyph ends at
     * x without its trailing gap.
     */
    void drawChar( OrientedGraphics g, char character,
			      int x, int y, int anchor ) {
	prepareClip( g );

	// adjust for the vertical and horizontal anchor
	if( ( anchor & Graphics.BOTTOM ) != 0 ) {
	    y -= getHeight();
	} else if( ( anchor & Graphics.BASELINE ) != 0 ) {
	    y -= getBaseline();
	}
	byte realCharacter = (byte) character;
	if( ( anchor & Graphics.HCENTER ) != 0 ) {
	    x -= widths[ realCharacter & 0xff ] / 2 ;
	} else if( ( anchor & Graphics.RIGHT ) != 0 ) {
	    x -= widths[ realCharacter & 0xff ];
	}
	
	drawGlyph( g, realCharacter, x, y );
    }

    void drawChars( OrientedGraphics g, char[] data, int offset, int length, 
			       int x, int y, int anchor ) {
	prepareClip( g );

	// adjust for the vertical and horizontal anchor
	if( ( anchor & Graphics.BOTTOM ) != 0 ) {
	    y -= getHeight();
	} else if( ( anchor & Graphics.BASELINE ) != 0 ) {
	    y -= getBaseline();
	}
	if( ( anchor & Graphics.HCENTER ) != 0 ) {
	    x -= charsWidth( data, offset, length ) / 2 ;
	}
	// Right anchoring with x 50 and a last glyph of width 4 draws that glyph at 46, then steps to
	// 45 to leave the gap before the glyph on its left.
	if( ( anchor & Graphics.RIGHT ) != 0 ) {
	    offset += length;
	    // draw from the last character backwards
	    byte character;
	    for( int i = 0; i < length; i++ ) {
		--offset;
		character = (byte) data[ offset ];
		x -= widths[ character & 0xff ];
		drawGlyph( g, character, x, y );
		--x;
	    }
	} else {
	    byte character;
	    for( int i = 0; i < length; i++ ) {
		character = (byte) data[ offset ];
		drawGlyph( g, character, x, y );
		x += widths[ character & 0xff ] + 1;
		++offset;
	    }
	}
    }
	
    // --------------- forward these other functions to the system font
    public int charsWidth( char data[], int offset, int length ) {
	if( font != null ) {
	    return font.charsWidth( data, offset, length );
	}

	if( length == 0 ) {
	    return 0;
	}

	// no spacing after the last character
	int width = -1;
	for( int i = 0; i < length; i++ ) {
	    width += widths[ data[ offset++ ] & 0xff ] + 1;
	}
	return width;
    }
    public int getBaseline() {
	if( font != null ) {
	    return font.getBaselinePosition();
	}
	return 1 + descent;
    }

    public int getFace() {
	if( font != null ) {
	    return font.getFace();
	}
	return Font.FACE_PROPORTIONAL;
    }
    public int getSize() {
	if( font != null ) {
	    return font.getSize();
	}
	return Font.SIZE_SMALL;
    }
    public int getStyle() {
	if( font != null ) {
	    return font.getStyle();
	}
	return Font.STYLE_PLAIN;
    }
    public boolean isBold() {
	if( font != null ) {
	    return font.isBold();
	}
	return false;
    }
    public boolean isUnderlined() {
	if( font != null ) {
	    return font.isUnderlined();
	}
	return false;
    }
    public boolean isItalic() {
	if( font != null ) {
	    return font.isItalic();
	}
	return false;
    }
    public boolean isPlain() {
	if( font != null ) {
	    return font.isPlain();
	}
	return true;
    }
    public int stringWidth( String str ) {
	if( font != null ) {
	    return font.stringWidth( str );
	}
	char  data[] = new char[ str.length() ];
	str.getChars( 0, str.length(), data, 0 );
	return charsWidth( data, 0, str.length() );
    }

    public int substringWidth( String str, int offset, int len ) {
 	if( font != null ) {
 	    return font.substringWidth( str, offset, len );
 	}
	return stringWidth( str.substring( offset, offset + len ) );
    }
}
