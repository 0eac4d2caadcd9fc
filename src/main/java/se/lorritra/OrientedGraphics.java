/*
 * Wraps the canvas Graphics and, when set to rotated, maps each logical coordinate into device
 * space turned a quarter turn, using extent (the device width) as the mirror line. A point (x, y)
 * becomes (extent - y - 1, x). Rectangles and arcs swap width and height and put their device left
 * edge at extent - y - height, and the clip and translation getters apply the inverse. Text goes
 * to the device Graphics for system fonts, or to the BitmapFont chosen in setFont, which draws
 * back through drawLine so its glyphs rotate too. setGraphics must supply a Graphics before any
 * drawing call.
 */
package se.lorritra;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class OrientedGraphics {
    Graphics graphics;
    /**
     * Non-null only while a bitmap font is selected; text calls go here instead of to the device
     * Graphics.
     */
    BitmapFont customFont;
    private int orientation = RotatableCanvas.ORIENTATION_NORMAL;
    /**
     * Device width used by the rotated mapping, set only through configure.
     */
    private int extent;

    void setGraphics( Graphics graphics ) {
	this.graphics = graphics;
    }

    public void configure( int orientation, int extent ) {
	this.orientation = orientation;
	this.extent = extent;
    }

    public void drawChars( char[] data, int offset, int length,
			   int x, int y, int anchor ) {
	if( customFont != null ) {
	    customFont.drawChars( this, data, offset, length, x, y, anchor );
	} else {
	    graphics.drawChars( data, offset, length, x, y, anchor );
	}
    }

    public void drawString( String string, int x, int y, int anchor ) {
	// Copies the characters so that both font paths share drawChars.
	char [] data = new char[ string.length() ];
	string.getChars( 0, string.length(), data, 0 );
	drawChars( data, 0, string.length(), x, y, anchor );
    }

    public void drawLine( int x1, int y1, int x2, int y2 ) {
	if( orientation == RotatableCanvas.ORIENTATION_NORMAL ) {
	    graphics.drawLine( x1, y1, x2, y2 );
	} else {
	    // With extent 240, logical (10, 20) maps to device (219, 10).
	    graphics.drawLine( extent - y1 - 1, x1,
			       extent - y2 - 1, x2 );
	}
    }

    public void drawRect( int x, int y, int width, int height ) {
	if( orientation == RotatableCanvas.ORIENTATION_ROTATED ) {
	    // Outline rectangles cover one pixel more than their size, hence the extra -1 compared
	    // with fillRect.
	    graphics.drawRect( extent - y - height - 1, x, height, width );
	} else {
	    graphics.drawRect( x, y, width, height );
	}
    }
    
    public void fillRect( int x, int y, int width, int height ) {
	if( orientation == RotatableCanvas.ORIENTATION_ROTATED ) {
	    int tmp = x;
	    x = extent - y - height;
	    y = tmp;

	    // switch width and height
	    tmp = width;
	    width = height;
	    height = tmp;
	}
	
	// clip to the rectangle while filling, then restore the previous clip
	int saveX = graphics.getClipX();
	int saveY = graphics.getClipY();
	int saveWidth = graphics.getClipWidth();
	int saveHeight = graphics.getClipHeight();
	graphics.clipRect( x, y, width, height );
	graphics.fillRect( x, y, width, height );
	graphics.setClip( saveX, saveY, saveWidth, saveHeight );
    }

    public void fillArc( int x, int y, int width, int height,
			    int startAngle, int arcAngle ) {
	if( orientation == RotatableCanvas.ORIENTATION_ROTATED ) {
	    int tmp = x;
	    x = extent - y - height;
	    y = tmp;
	    
	    // switch width and height
	    tmp = width;
	    width = height;
	    height = tmp;
	    
	    // since we're turning 90 degrees counterclockwise we must subtract
	    startAngle -= 90;
	}
	// A logical start of 90 degrees reaches the device as 0.
	graphics.fillArc( x, y, width, height, startAngle, arcAngle );
    }
    
    public void drawArc( int x, int y, int width, int height,
			    int startAngle, int arcAngle ) {
	if( orientation == RotatableCanvas.ORIENTATION_ROTATED ) {
	    int tmp = x;
	    x = extent - y - height - 1;
	    y = tmp;
	    
	    // switch width and height
	    tmp = width;
	    width = height;
	    height = tmp;
	    
	    // since we're turning 90 degrees counterclockwise we must subtract
	    startAngle -= 90;
	}
	graphics.drawArc( x, y, width, height, startAngle, arcAngle );
    }

    public int getClipX() {
	if( orientation == RotatableCanvas.ORIENTATION_NORMAL ) {
	    return graphics.getClipX();
	} else {
	    return graphics.getClipY();
	}
    }
    public int getClipY() {
	if( orientation == RotatableCanvas.ORIENTATION_NORMAL ) {
	    return graphics.getClipY();
	} else {
	    // Inverse of the rectangle mapping: a device clip at x 200 with width 40 and extent 240
	    // gives logical y 0.
	    return extent - graphics.getClipX() - graphics.getClipWidth();
	}
    }
    public int getClipWidth() {
	if( orientation == RotatableCanvas.ORIENTATION_NORMAL ) {
	    return graphics.getClipWidth();
	} else {
	    return graphics.getClipHeight();
	}
    }
    public int getClipHeight() {
	if( orientation == RotatableCanvas.ORIENTATION_NORMAL ) {
	    return graphics.getClipHeight();
	} else {
	    return graphics.getClipWidth();
	}
    }

    public int getColor() {
	return graphics.getColor();
    }

    public void setFont( BitmapFont font ) {
	// system fonts are set directly, bitmap fonts are drawn by hand
	Font f = font.getFont();
	if( f != null ) {
	    graphics.setFont( f );
	    customFont = null;
	} else {
	    customFont = font;
	}
    }

    public void setClip( int x, int y, int width, int height ) {
	if( orientation == RotatableCanvas.ORIENTATION_ROTATED ) {
	    int tmp = x;
	    x = extent - y - height;
	    y = tmp;
	    
	    // switch width and height
	    tmp = width;
	    width = height;
	    height = tmp;
	}
	graphics.setClip( x, y, width, height );
    }

    public void clipRect( int x, int y, int width, int height ) {
	if( orientation == RotatableCanvas.ORIENTATION_ROTATED ) {
	    int tmp = x;
	    x = extent - y - height;
	    y = tmp;
	    
	    // switch width and height
	    tmp = width;
	    width = height;
	    height = tmp;
	}
	graphics.clipRect( x, y, width, height );
    }

    public void translate( int x, int y ) {
	if( orientation == RotatableCanvas.ORIENTATION_ROTATED ) {
	    int tmp = x;
	    // Offsets only move points, so no extent term applies: logical (5, 0) shifts the device by
	    // (0, 5), and logical (0, 5) shifts it by (-5, 0).
	    x = -y;
	    y = tmp;
	}
	graphics.translate( x, y );
    }

    public int getTranslateX() {
	if( orientation == RotatableCanvas.ORIENTATION_NORMAL ) {
	    return graphics.getTranslateX();
	} else {
	    return graphics.getTranslateY();
	}
    }

    public int getTranslateY() {
	if( orientation == RotatableCanvas.ORIENTATION_NORMAL ) {
	    return graphics.getTranslateY();
	} else {
	    // Inverse of translate: a device translation of (-5, 0) reads back as logical (0, 5).
	    return -graphics.getTranslateX();
	}
    }

    public void setColor( int RGB ) {
	graphics.setColor( RGB );
    }

    public void setColor( int R, int G, int B ) {
	graphics.setColor( R, G, B );
    }

    public void setGrayScale( int value ) {
	graphics.setGrayScale( value );
    }
    
    public void drawChar( char character, int x, int y, int anchor ) {
	if( customFont != null ) {
	    customFont.drawChar( this, character, x, y, anchor );
	} else {
	    graphics.drawChar( character, x, y, anchor );
	}
    }
}
