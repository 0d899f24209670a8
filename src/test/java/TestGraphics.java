/*
 * Counts filled triangles, rectangle outlines and filled rectangles, and keeps every string drawn;
 * colour, clip, lines and arcs are ignored. Tests zero a counter before the frame they measure.
 * texts is never cleared here, so it holds every string drawn since the object was made.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// Records what the race draws, with no display behind it.
public class TestGraphics extends Graphics {
    public final Vector texts = new Vector();
    public int triangles;
    public int outlines;
    public int fills;

    public void setColor(final int colour) {
    }

    public void setClip(final int x, final int y, final int w, final int h) {
    }

    public void fillRect(final int x, final int y, final int w, final int h) {
        ++this.fills;
    }

    public void drawRect(final int x, final int y, final int w, final int h) {
        ++this.outlines;
    }

    public void drawLine(final int x1, final int y1, final int x2, final int y2) {
    }

    public void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        ++this.triangles;
    }

    public void fillArc(final int x, final int y, final int w, final int h, final int start, final int arc) {
    }

    public void drawString(final String text, final int x, final int y, final int anchor) {
        this.texts.addElement(text);
    }
}
