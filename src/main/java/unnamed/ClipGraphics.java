/*
 * Draws onto a MIDP Graphics with its own clipping. Each draw call adds the translate offset, cuts
 * the target rectangle to the tracked clip in a reused scratch Rect, and hands only the visible
 * piece to drawRegion or fillRect. The clip is kept as a Rect and copied into the Graphics clip by
 * applyClip, intersectClip and popClip, with a 16-entry stack for saving and restoring it. A
 * cached color skips repeated setColor calls, but the text methods set the color directly, so
 * saveColor has to bring the cache back in line.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ClipGraphics {
    /**
     * Static and shared, so each constructor replaces it with the same small system font and sets
     * it on its own Graphics.
     */
    private static Font font;
    public Graphics graphics;
    /**
     * Last color sent through setColor. The text methods bypass it, so it can fall out of step
     * until saveColor runs.
     */
    private int color;
    private Rect clip = new Rect();
    /**
     * Added to every draw coordinate, but never to rectangles passed to the clip methods.
     */
    private int offsetX;
    private int offsetY;
    public int width;
    public int height;
    /**
     * Reused for every clip test, so drawing allocates nothing. Its contents last only until the
     * next method that uses it.
     */
    private Rect scratchClip = new Rect();
    /**
     * Allocated once in the constructor. More than 16 unmatched pushClip calls run past the end of
     * the array.
     */
    private Rect[] clipStack = new Rect[16];
    private int stackDepth;
    private boolean hasOffset;

    public ClipGraphics(Graphics g, int w, int h) {
        this.graphics = g;
        this.color = this.graphics.getColor();
        this.width = w;
        this.height = h;
        this.clip.setBounds(0, 0, w, h);
        for (int i = 0; i < 16; i++) {
            this.clipStack[i] = new Rect();
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.graphics.setFont(font);
    }

    /**
     * Returns false and draws nothing when the image misses the clip. Example: a 32-wide image at
     * x = -8 with the clip starting at 0 is cut to left 0 and width 24, so source column 8 lands
     * at screen x 0, anchored top-left (20).
     */
    public final boolean drawImage(Image image, int x, int y) {
        if (this.hasOffset) {
            x += this.offsetX;
            y += this.offsetY;
        }
        this.scratchClip.setBounds(x, y, image.getWidth(), image.getHeight());
        if (!this.scratchClip.intersect(this.clip)) {
            return false;
        }
        this.graphics.drawRegion(image, this.scratchClip.left - x, this.scratchClip.top - y, this.scratchClip.width, this.scratchClip.height, 0, this.scratchClip.left, this.scratchClip.top, 20);
        return true;
    }

    public final boolean drawImageFlipped(Image image, int x, int y, int flipH) {
        if (this.hasOffset) {
            x += this.offsetX;
            y += this.offsetY;
        }
        this.scratchClip.setBounds(x, y, image.getWidth(), image.getHeight());
        if (!this.scratchClip.intersect(this.clip)) {
            return false;
        }
        // The high bit of flipH asks for a horizontal mirror and bit 30 for a vertical one. These
        // map to the MIDP transforms 2 (mirror), 1 (mirror plus rotate 180, which is a vertical
        // flip) and 3 (rotate 180, which flips both axes).
        int transform = (flipH & Integer.MIN_VALUE) != 0 ? (flipH & 1073741824) != 0 ? 3 : 2 : (flipH & 1073741824) != 0 ? 1 : 0;
        // a mirrored axis takes the visible part from the other side of the image
        int srcX = (transform & 2) != 0 ? x + image.getWidth() - this.scratchClip.left - this.scratchClip.width : this.scratchClip.left - x;
        // Example: a 20-tall image at y = 50 with the clip ending at 60 is cut to top 50 and
        // height 10. Flipped, srcY = 50 + 20 - 50 - 10 = 10, so source rows 10 to 19 are the ones
        // shown on top.
        int srcY = (transform & 1) != 0 ? y + image.getHeight() - this.scratchClip.top - this.scratchClip.height : this.scratchClip.top - y;
        this.graphics.drawRegion(image, srcX, srcY, this.scratchClip.width, this.scratchClip.height, transform, this.scratchClip.left, this.scratchClip.top, 20);
        return true;
    }

    /**
     * Width and height are first cut to what remains of the image past srcX and srcY. For example,
     * srcX 48 on a 64-wide image limits a width of 32 to 16. The source origin then moves by
     * whatever the clip trimmed off the left and top.
     */
    public final boolean drawImageRegion(Image image, int x, int y, int width, int height, int srcX, int srcY) {
        if (this.hasOffset) {
            x += this.offsetX;
            y += this.offsetY;
        }
        int maxW = image.getWidth() - srcX;
        if (width > maxW) {
            width = maxW;
        }
        int maxH = image.getHeight() - srcY;
        if (height > maxH) {
            height = maxH;
        }
        this.scratchClip.setBounds(x, y, width, height);
        if (!this.scratchClip.intersect(this.clip)) {
            return false;
        }
        this.graphics.drawRegion(image, srcX + this.scratchClip.left - x, srcY + this.scratchClip.top - y, this.scratchClip.width, this.scratchClip.height, 0, this.scratchClip.left, this.scratchClip.top, 20);
        return true;
    }

    public final boolean drawImageRegionFlipped(Image image, int x, int y, int width, int height, int srcX, int srcY, int flipH) {
        if (this.hasOffset) {
            x += this.offsetX;
            y += this.offsetY;
        }
        int maxW = image.getWidth() - srcX;
        if (width > maxW) {
            width = maxW;
        }
        int maxH = image.getHeight() - srcY;
        if (height > maxH) {
            height = maxH;
        }
        this.scratchClip.setBounds(x, y, width, height);
        if (!this.scratchClip.intersect(this.clip)) {
            return false;
        }
        int transform = 0;
        int regionX = 0;
        int regionY = 0;
        if ((flipH & Integer.MIN_VALUE) != 0) {
            if ((flipH & 1073741824) != 0) {
                transform = 3;
                // On a mirrored axis the source start moves by what the clip cut off the far edge:
                // srcX + (x + width) - (left + clipped width). Example: x 0, width 32 and a clip
                // ending at 24 give srcX + 8.
                regionX = (srcX - this.scratchClip.left) - this.scratchClip.width;
                regionX = regionX + x + width;
                regionY = (srcY - this.scratchClip.top) - this.scratchClip.height;
                regionY = regionY + y + height;
            } else {
                transform = 2;
                regionX = (srcX - this.scratchClip.left) - this.scratchClip.width;
                regionX = regionX + x + width;
                // Only the horizontal axis is mirrored here, so the vertical start follows the
                // unflipped rule.
                regionY = (srcY + this.scratchClip.top) - y;
            }
        } else if ((flipH & 1073741824) != 0) {
            transform = 1;
            regionX = (srcX + this.scratchClip.left) - x;
            regionY = (srcY - this.scratchClip.top) - this.scratchClip.height;
            regionY = regionY + y + height;
        } else {
            transform = 0;
            regionX = (srcX + this.scratchClip.left) - x;
            regionY = (srcY + this.scratchClip.top) - y;
        }
        this.graphics.drawRegion(image, regionX, regionY, this.scratchClip.width, this.scratchClip.height, transform, this.scratchClip.left, this.scratchClip.top, 20);
        return true;
    }

    /**
     * A null rect stands for the whole surface. The outline is drawn only when the fill overlapped
     * the clip.
     */
    public final boolean fillAndOutlineRect(Rect rect, int outlineColor, int fillColor) {
        if (rect == null) {
            this.scratchClip.setBounds(0, 0, this.width, this.height);
            if (fillRect(this.scratchClip, fillColor)) {
                outlineRect(this.scratchClip, outlineColor);
                return true;
            }
        } else if (fillRect(rect, fillColor)) {
            outlineRect(rect, outlineColor);
            return true;
        }
        return false;
    }

    /**
     * drawRect covers width + 1 by height + 1 pixels, so both sizes drop by one to keep the border
     * inside the rect. A null rect uses the surface cut to the clip, one row shorter.
     */
    private boolean outlineRect(Rect rect, int color) {
        if (rect != null) {
            if (this.hasOffset) {
                this.scratchClip.setBounds(rect.left + this.offsetX, rect.top + this.offsetY, rect.width, rect.height);
            } else {
                this.scratchClip.setBounds(rect.left, rect.top, rect.width, rect.height);
            }
        } else {
            this.scratchClip.setBounds(0, 0, this.width, this.height);
            this.scratchClip.intersect(this.clip);
            this.scratchClip.height--;
        }
        setColor(color);
        this.graphics.drawRect(this.scratchClip.left, this.scratchClip.top, this.scratchClip.width - 1, this.scratchClip.height - 1);
        // The overlap test runs after drawing, so the border is drawn even when this returns
        // false. Only the Graphics clip limits its pixels.
        return this.scratchClip.intersect(this.clip);
    }

    /**
     * A null rect fills the whole clip. The method returns false and fills nothing when nothing
     * overlaps.
     */
    public final boolean fillRect(Rect rect, int color) {
        if (rect != null) {
            if (this.hasOffset) {
                this.scratchClip.setBounds(rect.left + this.offsetX, rect.top + this.offsetY, rect.width, rect.height);
            } else {
                this.scratchClip.setBounds(rect.left, rect.top, rect.width, rect.height);
            }
        } else {
            this.scratchClip.setBounds(0, 0, this.width, this.height);
        }
        if (!this.scratchClip.intersect(this.clip)) {
            return false;
        }
        setColor(color);
        this.graphics.fillRect(this.scratchClip.left, this.scratchClip.top, this.scratchClip.width, this.scratchClip.height);
        return true;
    }

    /**
     * The line is not tested against the software clip, only against the Graphics clip, and the
     * method always returns true.
     */
    public final boolean drawLine(int x1, int y1, int x2, int y2, int color) {
        if (this.hasOffset) {
            x1 += this.offsetX;
            y1 += this.offsetY;
            x2 += this.offsetX;
            y2 += this.offsetY;
        }
        setColor(color);
        this.graphics.drawLine(x1, y1, x2, y2);
        return true;
    }

    /**
     * Every push needs a later popClip. At most 16 may be open at once.
     */
    public final void pushClip() {
        Rect[] rectArr = this.clipStack;
        int i = this.stackDepth;
        this.stackDepth = i + 1;
        rectArr[i].copyFrom(this.clip);
    }

    /**
     * The new clip is the rect cut to the surface, not to the saved clip, so it can reach past an
     * enclosing clip.
     */
    public final void pushClipRect(Rect rect) {
        pushClip();
        applyClip(rect);
    }

    /**
     * With nothing pushed this reads slot -1.
     */
    public final void popClip() {
        Rect[] rectArr = this.clipStack;
        int i = this.stackDepth - 1;
        this.stackDepth = i;
        this.clip.copyFrom(rectArr[i]);
        this.graphics.setClip(this.clip.left, this.clip.top, this.clip.width, this.clip.height);
    }

    /**
     * Goes through scratchClip, so that object's earlier contents are lost.
     */
    public final void setClipBounds(int x, int y, int width, int height) {
        this.scratchClip.setBounds(x, y, width, height);
        applyClip(this.scratchClip);
    }

    /**
     * Starts over from the full surface, so the old clip is discarded. A null rect restores the
     * full surface.
     */
    public final void applyClip(Rect rect) {
        this.clip.setBounds(0, 0, this.width, this.height);
        if (rect != null) {
            this.clip.intersect(rect);
        }
        this.graphics.setClip(this.clip.left, this.clip.top, this.clip.width, this.clip.height);
    }

    /**
     * renderFrame calls this before each frame, so setColor's cache matches the Graphics again
     * after the text methods have changed its color.
     */
    public final void saveColor() {
        this.color = this.graphics.getColor();
    }

    /**
     * Narrows the current clip instead of replacing it. The Graphics clip is updated whatever the
     * result.
     */
    public final boolean intersectClip(Rect rect) {
        boolean result = this.clip.intersect(rect);
        this.graphics.setClip(this.clip.left, this.clip.top, this.clip.width, this.clip.height);
        return result;
    }

    /**
     * Offsets add up: translate(5, 0) twice gives offsetX 10, and translate(-10, 0) then turns
     * hasOffset off again.
     */
    public final void translate(int dx, int dy) {
        this.offsetX += dx;
        this.offsetY += dy;
        this.hasOffset = this.offsetX != 0 || this.offsetY != 0;
    }

    private void setColor(int color) {
        if (this.color != color) {
            this.graphics.setColor(color);
            this.color = color;
        }
    }

    /**
     * Anchor 17 is TOP | HCENTER, so x is the centre of the text. For color 16776960, black copies
     * drawn one pixel left, right, up and down form an outline. For color 1, white (16777215)
     * copies one pixel right and one pixel down form a shadow.
     */
    public final void drawOutlinedSubstring(String s, int offset, int length, int x, int y, int color) {
        if (this.hasOffset) {
            x += this.offsetX;
            y += this.offsetY;
        }
        if (color == 16776960) {
            this.graphics.setColor(0);
            this.graphics.drawSubstring(s, offset, length, x - 1, y, 17);
            this.graphics.drawSubstring(s, offset, length, x + 1, y, 17);
            this.graphics.drawSubstring(s, offset, length, x, y - 1, 17);
            this.graphics.drawSubstring(s, offset, length, x, y + 1, 17);
        }
        if (color == 1) {
            this.graphics.setColor(16777215);
            this.graphics.drawSubstring(s, offset, length, x + 1, y, 17);
            this.graphics.drawSubstring(s, offset, length, x, y + 1, 17);
        }
        this.graphics.setColor(color);
        this.graphics.drawSubstring(s, offset, length, x, y, 17);
    }

    /**
     * Same passes as drawOutlinedSubstring, but for a whole string anchored top-left (20).
     */
    public final void drawOutlinedText(String s, int x, int y, int color) {
        if (this.hasOffset) {
            x += this.offsetX;
            y += this.offsetY;
        }
        if (color == 16776960) {
            this.graphics.setColor(0);
            this.graphics.drawString(s, x - 1, y, 20);
            this.graphics.drawString(s, x + 1, y, 20);
            this.graphics.drawString(s, x, y - 1, 20);
            this.graphics.drawString(s, x, y + 1, 20);
        }
        if (color == 1) {
            this.graphics.setColor(16777215);
            this.graphics.drawString(s, x + 1, y, 20);
            this.graphics.drawString(s, x, y + 1, 20);
        }
        // This compares references, not contents. Only the very String object returned by
        // Engine.getString(18) gets 16711680, and the outline passes above have already run in
        // their usual colors.
        if (s == Engine.getString(18)) {
            color = 16711680;
        }
        this.graphics.setColor(color);
        this.graphics.drawString(s, x, y, 20);
    }

    public final void drawOutlinedTextAnchored(String s, int x, int y, int color, int anchor) {
        if (this.hasOffset) {
            x += this.offsetX;
            y += this.offsetY;
        }
        if (color == 16776960) {
            this.graphics.setColor(0);
            this.graphics.drawString(s, x - 1, y, anchor);
            this.graphics.drawString(s, x + 1, y, anchor);
            this.graphics.drawString(s, x, y - 1, anchor);
            this.graphics.drawString(s, x, y + 1, anchor);
        }
        if (color == 1) {
            this.graphics.setColor(16777215);
            this.graphics.drawString(s, x + 1, y, anchor);
            this.graphics.drawString(s, x, y + 1, anchor);
        }
        this.graphics.setColor(color);
        this.graphics.drawString(s, x, y, anchor);
    }
}
