/*
 * Canvas subclass that lets subclasses paint in a logical space, which is the screen turned a
 * quarter turn when rotated. paint passes one reused OrientedGraphics to paintOriented, and
 * getWidth, getHeight and repaintRegion swap axes to match.
 */
package se.lorritra;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class RotatableCanvas extends Canvas {
    public static final int ORIENTATION_NORMAL = 0;
    public static final int ORIENTATION_ROTATED = 1;

    private OrientedGraphics orientedGraphics = new OrientedGraphics();
    private int orientation;
    
    public RotatableCanvas() {
	setOrientation( ORIENTATION_NORMAL );
    }

    public void setOrientation( int orientation ) {
	this.orientation = orientation;
	// The device width becomes the extent that OrientedGraphics mirrors across.
	orientedGraphics.configure( orientation, super.getWidth() );
    }

    protected final void paint( Graphics graphics ) {
	orientedGraphics.setGraphics( graphics );
	try {
	    paintOriented( orientedGraphics );
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public void refresh() {
	repaint( 0, 0, super.getWidth(), super.getHeight() );
    }

    public void repaintRegion( int x, int y, int w, int h ) {
	if( orientation == ORIENTATION_NORMAL ) {
	    repaint( x, y, w, h );
	} else {
	    // map the rotated region back to device coordinates
	    repaint( super.getWidth() - y - h, x, h, w );
	}
    }

    public int getHeight() {
	if( orientation == ORIENTATION_NORMAL ) {
	    return super.getHeight();
	} else {
	    return super.getWidth();
	}
    }
  
    public int getWidth() {
	if( orientation == ORIENTATION_NORMAL ) {
	    return super.getWidth();
	} else {
	    return super.getHeight();
	}
    }

    // paint using graphics that follow the current orientation
    protected abstract void paintOriented( OrientedGraphics g );
}
