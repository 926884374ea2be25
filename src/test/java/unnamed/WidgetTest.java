package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** Text layout, lists, sprite sheets and clipped drawing, with the emulator's fonts faked at 8 pixels a character. */
public class WidgetTest {
    @ClassRule
    public static final ExternalResource PHONE = TestMap.phone();

    @Test
    public void textWithSpacesWrapsBetweenWords() {
        TextRenderer font = new TextRenderer(null);
        // 96 pixels to a line: "aaaa bbbb" fits, "cccc" goes to the next line
        TextLayout text = new TextLayout(font, "aaaa bbbb cccc dddd", new Rect(0, 0, 100, 10 * font.lineHeight), 0);
        // Only two lines are used, so the region shrinks to them though the rect allows ten.
        assertEquals(2 * font.lineHeight, text.drawRegion.height);
        // All four words fit on those two lines, so there is no further page.
        assertTrue(text.isLastPage());
    }

    @Test
    public void aListThatIsNotCentredIsShownAtOnce() {
        ScrollList list = new ScrollList();
        list.itemRenderer = new TextRenderer(null);
        list.labelRenderer = list.itemRenderer;
        list.centered = 1;
        list.layout();
        assertTrue(list.valid && list.shown);
    }

    @Test
    public void aSequenceOfMoreThan127FramesLoadsAndPlaysToItsLastFrame() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 0, 0, 1, 1, 1}); // big-endian, one frame, one sequence
        out.write(new byte[10 * 2 + 4 * 2]);
        // (byte) 200 is -56 as a signed byte, so the count must be read unsigned to give 200
        // frames.
        out.write(new byte[] {(byte) 200, 10}); // 200 frames at 10 a second, no loop
        out.write(new byte[4 * 200]);
        TileData sheet = new TileData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(200, sheet.groupIds[0].length);
        SpriteAnimator sprite = new SpriteAnimator(null, sheet);
        sprite.setSequence(0);
        // At 10 a second a frame lasts 100 ms: 19950 ms is past 199 × 100 = 19900 but short of
        // 20000, so frame 199, the last.
        sprite.advance(19950);
        assertEquals(199, sprite.sequenceFrame);
    }

    @Test
    public void aMirroredImageCutByTheClipDrawsItsVisiblePart() {
        final int[] source = new int[4];
        // Records the source rectangle of the last drawRegion call.
        Graphics g = new Graphics() {
            public int getColor() {
                return 0;
            }

            public void setFont(Font font) {
            }

            public void drawRegion(Image src, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
                source[0] = x;
                source[1] = y;
                source[2] = w;
                source[3] = h;
            }
        };
        Image image = new Image() {
            public int getWidth() {
                return 20;
            }

            public int getHeight() {
                return 10;
            }
        };
        ClipGraphics clip = new ClipGraphics(g, 176, 176);
        // 5 pixels left of the screen: mirrored, those are the image's last 5 columns
        clip.drawImageFlipped(image, -5, 0, Integer.MIN_VALUE);
        assertEquals(0, source[0]);
        // 20 columns less the 5 off screen leave 15.
        assertEquals(15, source[2]);
        // 3 pixels above it, flipped upside down: the image's last 3 rows are cut
        clip.drawImageFlipped(image, 0, -3, 0x40000000);
        assertEquals(0, source[1]);
        // 10 rows less the 3 cut leave 7, again starting at row 0.
        assertEquals(7, source[3]);
    }
}
