/*
 * Breaks a string into lines and pages that fit a rectangle, and draws the current page. Both
 * constructors call configure to decode the flags and size lineBreaks from the rectangle height.
 * They then call layoutPage, which gets the line starts from computeBreaks at the usable width and
 * derives the next page's start, the visible line count and drawRegion. nextPage and previousPage
 * move pageIndex through pageStarts and lay the page out again. paint draws lines whose start is
 * within limit, plus up and down indicators from an optional sprite. In scrolling mode a page-turn
 * request first reveals the page, and only a later request turns it.
 */
package unnamed;

public final class TextLayout
{

    public TextLayout(TextRenderer textRenderer, String s, Rect rect, int i)
    {
        pageStarts = new int[30];
        drawRegion = new Rect();
        widestRegion = new Rect();
        configure(textRenderer, s, rect, i);
        layoutPage();
    }

    /**
     * The sprite is used only when both slots are non-negative: scrollSlot is the sequence drawn
     * at the top when an earlier page exists, and endSlot the one drawn at the bottom when a later
     * page exists, both flush with the viewport's right edge.
     */
    public TextLayout(TextRenderer textRenderer, String s, Rect rect, SpriteAnimator scrollSprite, int slot, int endSlot, int k, int flags)
    {
        pageStarts = new int[30];
        drawRegion = new Rect();
        widestRegion = new Rect();
        configure(textRenderer, s, rect, flags);
        if(scrollSprite != null && slot >= 0 && endSlot >= 0)
        {
            scrollBar = scrollSprite;
            scrollSlot = slot;
            scrollSlotEnd = endSlot;
            scrollBar.setSequence(scrollSlot);
            scrollBarX = (viewport.left + viewport.width) - scrollBar.getWidth();
        }
        layoutPage();
    }

    // flags: bits 0-1 alignment, bits 2-3 vertical placement, bit 4 scrolling reveal, bit 5 forced page breaks
    private void configure(TextRenderer textRenderer, String s, Rect rect, int i)
    {
        renderer = textRenderer;
        text = s;
        alignMode = i & 3;
        verticalAlign = i & 12;
        scrolling = (i & 16) != 0;
        initialScrolling = scrolling;
        // Trimming happens before limit is set, so limit and every break index refer to the
        // trimmed text.
        text = text.trim();
        limit = 0;
        if(!scrolling)
        {
            limit = text.length();
        }
        forceBreaks = (i & 32) != 0;
        if(text.indexOf("^") != -1)
        {
            // A '^' page break anywhere in the text always overrides the forced-break flag.
            forceBreaks = false;
        }
        viewport.copyFrom(rect);
        // Only whole lines count: a 50-pixel rectangle with 12-pixel lines gives 4 lines, and
        // lineBreaks gets one extra entry so the last line has an end index.
        maxLines = rect.height / textRenderer.lineHeight;
        lineBreaks = new int[maxLines + 1];
    }

    /**
     * While scrolling and the page is not fully revealed, the call only reveals it by moving limit
     * to pageEnd; otherwise it advances when the next page's start is still inside the text.
     */
    public final void nextPage()
    {
        if(!canScroll())
        {
            limit = pageEnd;
            return;
        }
        if(pageStarts[pageIndex + 1] < text.length())
        {
            pageIndex++;
            layoutPage();
        }
    }

    /**
     * Follows the same reveal-first rule as nextPage and stops at the first page.
     */
    public final void previousPage()
    {
        if(!canScroll())
        {
            limit = pageEnd;
            return;
        }
        if(pageIndex > 0)
        {
            pageIndex--;
            layoutPage();
        }
    }

    /**
     * False only while scrolling with part of the page still hidden.
     */
    private boolean canScroll()
    {
        if(scrolling && limit < pageEnd)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Always false in scrolling mode, even on the final page.
     */
    public final boolean isLastPage()
    {
        if(!scrolling && pageStarts[pageIndex + 1] == text.length())
        {
            return true;
        } else
        {
            return false;
        }
    }

    // Fills lineBreaks with the start of each line of the current page; lines wrap between words, '|' breaks a line, '^' ends the page.
    // Unused entries get -1, entries after a page end get -2.
    private void computeBreaks(int i)
    {
        try
        {
            // i is the usable line width in pixels from layoutPage; scanning starts at the page's
            // first character, skipping any '|' or '^' there.
            int pos = pageStarts[pageIndex];
            int lineWidth = 0;
            boolean atEnd = false;
            int line = 1;
            for(; text.charAt(pos) == '|' || text.charAt(pos) == '^'; pos++) { }
            lineBreaks[0] = pos;
            int lineStart = pos;
            int wordStart = pos;
            do
            {
                boolean pipe = false;
                boolean caret = false;
                // Advances pos to the end of the current word: the next space, '|', '^' or the end
                // of the text.
                for(; pos < text.length(); pos++)
                {
                    if(text.charAt(pos) == '|')
                    {
                        pipe = true;
                        break;
                    }
                    if(text.charAt(pos) == '^')
                    {
                        caret = true;
                        break;
                    }
                    if(text.charAt(pos) == ' ')
                    {
                        break;
                    }
                }

                int wordWidth = renderer.stringWidth(text, wordStart, pos - wordStart);
                // The measured span starts at the previous separator, and one more pixel is added
                // for every word after the first on a line.
                if(lineWidth != 0)
                {
                    wordWidth++;
                }
                // At the end of the text pos steps back one, so the pos++ below leaves it at
                // text.length(), which becomes the final break.
                if(pos == text.length())
                {
                    pos--;
                    atEnd = true;
                }
                lineWidth += wordWidth;
                // The else branch ends the line right after pos. It runs when a '|' or '^' follows
                // a word that still fits, or when a line's first word is wider than the line by
                // itself, so that word keeps a line of its own.
                if((!pipe && !caret || lineWidth > i) && (wordStart != lineStart || lineWidth <= i))
                {
                    // The word reaches the limit, so a new line starts at it and the running width
                    // restarts from the word's width less the renderer spacing.
                    if(lineWidth >= i)
                    {
                        atEnd = false;
                        if(wordStart == lineStart)
                        {
                            wordStart = pos;
                            lineWidth = 0;
                        } else
                        {
                            lineWidth = wordWidth - renderer.spacing;
                        }
                        for(; text.charAt(wordStart) == '|' || text.charAt(wordStart) == '^'; wordStart++) { }
                        lineBreaks[line] = wordStart;
                        // A marker after an overflowing word gives two breaks: one before the word
                        // and one after the marker.
                        if(pipe)
                        {
                            pos++;
                            line++;
                            if(line == lineBreaks.length)
                            {
                                break;
                            }
                            lineBreaks[line] = pos;
                            line++;
                            lineStart = pos;
                            wordStart = pos;
                            lineWidth = 0;
                            continue;
                        }
                        if(caret)
                        {
                            pos++;
                            line++;
                            if(line == lineBreaks.length)
                            {
                                break;
                            }
                            lineBreaks[line] = pos;
                            line++;
                            // -2 fills the rest, so layoutPage can tell a page ended by '^' from
                            // the end of the text, which leaves -1.
                            for(int j = line; j < lineBreaks.length; j++)
                            {
                                lineBreaks[j] = -2;
                            }
                            line = lineBreaks.length;
                            continue;
                        }
                        lineStart = wordStart;
                        wordStart = pos;
                        pos++;
                        line++;
                        continue;
                    }
                    // The word fits, so it stays on the line and the next word's span starts at
                    // this separator.
                    wordStart = pos;
                    pos++;
                    if(atEnd)
                    {
                        lineBreaks[line++] = pos;
                    }
                } else
                {
                    pos++;
                    lineBreaks[line] = pos;
                    line++;
                    if(caret)
                    {
                        for(int j = line; j < lineBreaks.length; j++)
                        {
                            lineBreaks[j] = -2;
                        }
                        line = lineBreaks.length;
                    }
                    lineStart = pos;
                    wordStart = pos;
                    lineWidth = 0;
                }
            } while(line < lineBreaks.length && !atEnd);
            // Remaining slots get -1; when the text ends mid-page, the last valid entry is
            // text.length().
            for(int j = line; j < lineBreaks.length; j++)
            {
                lineBreaks[j] = -1;
            }

            return;
        }catch (Exception exception) {
        	exception.printStackTrace();
        	return;
        }
    }

    private void layoutPage()
    {
        // Usable width is the viewport less a 4-pixel margin, and less the sprite width plus 4
        // more when a sprite is set: a 120-wide viewport with a 10-wide sprite gives 102.
        int i = viewport.width - 4;
        if(scrollBar != null && scrollSlot >= 0)
        {
            scrollBar.setSequence(scrollSlot);
            i -= scrollBar.getWidth() + 4;
        }
        computeBreaks(i);
        // A negative last entry means the page ended early, at the text end (-1) or at a '^' (-2);
        // fullyVisible is set only when the first page ends at the text end.
        if(lineBreaks[maxLines] < 0)
        {
            if(pageIndex == 0 && lineBreaks[maxLines] == -1)
            {
                fullyVisible = true;
            }
            skippedLines = 0;
            // Walks back to the last valid break, counting unused slots: breaks [0,10,20,-1,-1]
            // with maxLines 4 give a next page start of 20 and skippedLines 2.
            for(int j = maxLines; j >= 0; j--)
            {
                if(lineBreaks[j] >= 0)
                {
                    pageStarts[pageIndex + 1] = lineBreaks[j];
                    pageEnd = lineBreaks[j];
                    break;
                }
                skippedLines++;
            }

        } else
        {
            if(lineBreaks[maxLines] >= text.length() && pageIndex == 0)
            {
                fullyVisible = true;
            }
            // With forced breaks on, scrolling off at construction and text remaining, the next
            // page starts at this page's last line, so that line appears on both pages.
            if(!initialScrolling && forceBreaks && lineBreaks[maxLines] < text.length())
            {
                pageStarts[pageIndex + 1] = lineBreaks[maxLines - 1];
            } else
            {
                pageStarts[pageIndex + 1] = lineBreaks[maxLines];
            }
            pageEnd = lineBreaks[maxLines];
            skippedLines = 0;
        }
        int k = viewport.top;
        // verticalAlign 4 moves down half the unused height, and any other nonzero value moves
        // down all of it: two unused 12-pixel lines give 12 or 24.
        if(verticalAlign != 0)
        {
            int l = skippedLines * renderer.lineHeight;
            if(verticalAlign == 4)
            {
                k += l >> 1;
            } else
            {
                k += l;
            }
        }
        visibleLineCount = 0;
        // A line counts only if both its start and its end break are valid.
        for(int i1 = 0; i1 < maxLines; i1++)
        {
            if(lineBreaks[i1] < 0 || lineBreaks[i1 + 1] < 0)
            {
                break;
            }
            visibleLineCount++;
        }

        drawRegion.setBounds(viewport.left, k, viewport.width, renderer.lineHeight * visibleLineCount);
    }

    /**
     * Lays out every page from the first, keeps the tallest drawRegion, then restores the current
     * page and its layout.
     */
    private Rect measureWidestRegion()
    {
        int i = pageIndex;
        pageIndex = 0;
        layoutPage();
        widestRegion.copyFrom(drawRegion);
        while(pageStarts[pageIndex + 1] < text.length()) 
        {
            pageIndex++;
            layoutPage();
            if(widestRegion.height < drawRegion.height)
            {
                widestRegion.copyFrom(drawRegion);
            }
        }
        pageIndex = i;
        layoutPage();
        return widestRegion;
    }

    /**
     * Shrinks the viewport to the tallest page region found.
     */
    public final void applyWidestRegion()
    {
        viewport.copyFrom(measureWidestRegion());
    }

    public final void paint(ClipGraphics clipgraphics)
    {
        // Lines are drawn top-down from drawRegion.top, stopping at the first line that starts
        // beyond limit.
        int i = drawRegion.top;
        for(int j = 0; j < visibleLineCount && lineBreaks[j] <= limit; j++)
        {
            int k;
            // With TaxiGame.highlightText set, the x origin moves right by half of
            // TaxiGame.screenWidth.
            if(!TaxiGame.highlightText)
            {
                k = viewport.left;
            } else
            {
                k = viewport.left + TaxiGame.screenWidth / 2;
            }
            // Mode 1 anchors at the viewport centre and any other nonzero mode at its right edge;
            // with a sprite set and the text not fully visible, the sprite width plus 4 pixels is
            // left out of that span.
            if(alignMode != 0)
            {
                if(fullyVisible || scrollBar == null || scrollSlot < 0)
                {
                    if(alignMode == 1)
                    {
                        k += viewport.width >> 1;
                    } else
                    {
                        k += viewport.width;
                    }
                } else
                {
                    scrollBar.setSequence(scrollSlot);
                    if(alignMode == 1)
                    {
                        k += ((viewport.width - scrollBar.getWidth()) - 4) >> 1;
                    } else
                    {
                        k += (viewport.width - scrollBar.getWidth()) - 4;
                    }
                }
            }
            String s = text.substring(lineBreaks[j], lineBreaks[j + 1]);
            // Splits the segment at each '|', drawing each piece at the line's position, then
            // draws what remains after the last marker.
            while(s.indexOf("|") != -1) 
            {
                int l = s.indexOf("|");
                String s2;
                if(l == 0)
                {
                    s2 = "";
                    s = s.substring(1);
                } else
                {
                    s2 = s.substring(0, l);
                    s = s.substring(l + 1);
                }
                TextRenderer.drawString(clipgraphics, s2, 0, s2.length(), k, i, 0);
            }
            TextRenderer.drawString(clipgraphics, s, 0, s.length(), k, i, 0);
            i += renderer.lineHeight;
        }

        // The top indicator shows on any page after the first, and the bottom one while a later
        // page starts inside the text.
        if(pageIndex != 0 && scrollBar != null && scrollSlot >= 0)
        {
            scrollBar.setSequence(scrollSlot);
            scrollBar.draw(clipgraphics, scrollBarX, viewport.top);
        }
        if(pageStarts[pageIndex + 1] < text.length() && scrollBar != null && scrollSlotEnd >= 0)
        {
            scrollBar.setSequence(scrollSlotEnd);
            scrollBar.draw(clipgraphics, scrollBarX, viewport.top + viewport.height - scrollBar.getHeight());
        }
    }

    /**
     * Start index of each line on the current page, plus one end entry; -1 marks slots past the
     * text end and -2 slots past a '^'.
     */
    private int lineBreaks[];
    /**
     * Start index of each page, filled one ahead by layoutPage; entry 0 stays 0.
     */
    private int pageStarts[];
    public Rect drawRegion;
    private Rect widestRegion ;
    private String text;
    private int maxLines;
    private int pageIndex;
    private int alignMode;
    private int verticalAlign;
    /**
     * Unused line slots on a short page, which set the vertical alignment offset.
     */
    private int skippedLines;
    private int visibleLineCount;
    public boolean scrolling;
    private boolean initialScrolling;
    private boolean forceBreaks;
    /**
     * Highest line start that paint draws; it is the full text length unless scrolling.
     */
    private int limit;
    /**
     * End index of the current page's text, which limit jumps to on a page-turn request.
     */
    private int pageEnd;
    private SpriteAnimator scrollBar;
    private int scrollSlot;
    private int scrollSlotEnd;
    private int scrollBarX;
    private TextRenderer renderer;
    private Rect viewport = new Rect();
    /**
     * Set once the first page holds the whole text; paint then aligns against the full viewport
     * width.
     */
    private boolean fullyVisible;
}
