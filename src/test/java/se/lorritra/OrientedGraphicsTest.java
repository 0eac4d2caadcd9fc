/*
 * Checks that OrientedGraphics, configured as rotated for a 176-pixel square, turns logical
 * drawing a quarter turn onto the image. It also checks that clip getters report logical
 * coordinates. Phone.start() runs before any image is created.
 */
package se.lorritra;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import se.peldara.games.mobilefibs.Phone;

public class OrientedGraphicsTest {
    @Test
    public void rotatedDrawingMapsLogicalPointsToTheTurnedDevice() throws Exception {
        Phone.start();
        Image image = Image.createImage(176, 176);
        OrientedGraphics g = new OrientedGraphics();
        g.setGraphics(image.getGraphics());
        g.configure(RotatableCanvas.ORIENTATION_ROTATED, 176);
        g.setColor(0);
        // Logical x 10..39 and y 20..59 map to device x = 175 - y and y = x, so device x 116..155
        // and y 10..39. Hence (116,10) and (155,39) are dark, and (115,10), (156,10) and (116,40)
        // are not.
        g.fillRect(10, 20, 30, 40);
        // The line at logical y 0, x 0..5 lands on device column 175, rows 0..5. So (175,0) and
        // (175,5) are dark and (174,0) is not, giving the last three marks "##.".
        g.drawLine(0, 0, 5, 0);
        int[] rgb = new int[176 * 176];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 176);
        StringBuilder dark = new StringBuilder();
        for (int[] p : new int[][] { { 116, 10 }, { 155, 39 }, { 115, 10 }, { 156, 10 },
                                     { 116, 40 }, { 175, 0 }, { 175, 5 }, { 174, 0 } }) {
            dark.append((rgb[p[1] * 176 + p[0]] & 0xffffff) == 0 ? '#' : '.');
        }
        assertEquals("##...##.", dark.toString());

        // The clip is set and read back in logical coordinates, unchanged by the rotation.
        g.setClip(10, 20, 30, 40);
        assertEquals("10 20 30 40", g.getClipX() + " " + g.getClipY() + " "
                     + g.getClipWidth() + " " + g.getClipHeight());
    }
}
