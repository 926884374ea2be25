package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Text metrics of the system font; text itself is drawn by ClipGraphics with that same font.
public final class TextRenderer
{

    /**
     * The image is not used; all metrics come from the small plain system font.
     */
    public TextRenderer(Image image)
    {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        height = font.getHeight();
        // Height is kept at least 1, so lineHeight is never zero or negative.
        if(height <= 0)
        {
            height = 1;
        }
        lineHeight = height;
        spacing = 1;
    }

    // The font data entry holds nothing the system font needs: nothing is read.
    public final void load(DataInputStream datainputstream) throws IOException
    {
    }

    public final int stringWidth(String s)
    {
        return font.stringWidth(s);
    }

    public final int stringWidth(String s, int offset, int length)
    {
        // An empty or negative length measures 0 without calling substringWidth.
        if(length <= 0)
        {
            return 0;
        }
        return font.substringWidth(s, offset, length);
    }

    // Width of a one-line item label.
    public final int measureText(String s)
    {
        return font.stringWidth(s);
    }

    // Width of a string drawn in one piece by drawText.
    public final int measureWidth(String s)
    {
        // Same metric as measureText and stringWidth, so centring and layout agree.
        return font.stringWidth(s);
    }

    // TextLayout hands on a page's last line with its '^' page break: the break has no glyph.
    public static void drawString(ClipGraphics clipgraphics, String s, int offset, int length, int x, int y, int colour)
    {
        if(length > 0 && s.charAt(offset + length - 1) == '^')
        {
            length--;
        }
        clipgraphics.drawOutlinedSubstring(s, offset, length, x, y, colour);
    }

    public static void drawString(ClipGraphics clipgraphics, String s, int x, int y, int colour)
    {
        clipgraphics.drawOutlinedText(s, x, y, colour);
    }

    public static void drawText(ClipGraphics clipgraphics, String s, int x, int y, int colour)
    {
        clipgraphics.drawOutlinedText(s, x, y, colour);
    }

    public int lineHeight;
    public int height;
    public int spacing;
    private Font font;
}
