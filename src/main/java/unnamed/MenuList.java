/*
 * Lays out, draws and drives a key-driven menu whose items are kept in two flat int arrays: seven
 * ints of content per item in itemData and five ints of geometry per item in layoutData. Callers
 * size the arrays with setCapacity, set fonts, icons and limits through the setters, add items
 * with addItem, and then call layout(), which fills layoutData for paint() to draw from. Any
 * setter that changes geometry clears laidOut, so the next layout() recomputes everything.
 * handleKey moves the selection, steps option values and reports each event to the listener as a
 * numeric command, while tick() advances the timers behind the slide-in and item-switch
 * animations.
 */
package unnamed;

import java.io.IOException;

public final class MenuList {
	/**
	 * Set by layout() and cleared by reset() and setTransition(); paintItems draws nothing unless
	 * both this and laidOut are true.
	 */
	private boolean drawReady;
	/**
	 * Visible height of the list in pixels after clamping to the min and max height; in mode 2 it
	 * is the height of a single row.
	 */
	private int viewSize;
	/**
	 * Horizontal placement of label-only rows: 0 centres them, 1 puts them at the left edge
	 * (stepped by itemStep in mode 1), and 2 puts them at the right edge; other values leave x at
	 * 0.
	 */
	private int alignment;
	/**
	 * True only between a completed layout() and the next change that invalidates geometry; most
	 * public queries return a sentinel while it is false.
	 */
	private boolean laidOut;
	/**
	 * Number of records used in itemData; addItem never lets it exceed itemCapacity.
	 */
	private int itemCount;
	private int itemCapacity;
	/**
	 * Reused clip rectangle for the list area; paintItems also reads it to place the scroll
	 * arrows.
	 */
	private Rect viewport;

	/**
	 * Sets defaults and then calls initState, whose reset() overrides the index fields with -1, so
	 * a new list starts with no selection.
	 */
	public MenuList() {
		itemCount = 0;
		itemCapacity = 0;
		previousIndex = 0;
		selectedIndex = 0;
		layoutData = null;
		itemData = null;
		secondaryMetrics = null;
		metrics = null;
		icons = null;
		alignment = 0;
		laidOut = false;
		drawReady = false;
		mode = 2;
		wrap = false;
		locked = false;
		circular = true;
		scrollable = false;
		edgeGap = 5;
		itemGap = 5;
		padding = 5;
		edgeGap = 0;
		scrollIndex = 0;
		scrollOffset = 0;
		maxScrollOffset = 0;
		viewSize = 0;
		contentWidth = 0;
		originY = 0;
		originX = 0;
		minHeight = 0;
		minWidth = 0;
		maxHeight = 0;
		maxWidth = 0;
		itemStep = 0;
		rightIcon = -1;
		leftIcon = -1;
		scrollDownIcon = -1;
		scrollUpIcon = -1;
		centerIcon = -1;
		endIcon = -1;
		startIcon = -1;
		viewport = new Rect();
		elapsed = 0;
		animTimer = 0;
		listener = null;
		initState();
	}

	/**
	 * Clears the viewport and drops all items; the setters must run afterwards to configure the
	 * list again.
	 */
	private void initState() {
		viewport.setBounds(0, 0, 0, 0);
		reset();
	}

	/**
	 * Empties the list without freeing the arrays, so items can be added again up to the current
	 * capacity.
	 */
	public final void reset() {
		previousIndex = -1;
		selectedIndex = -1;
		itemCount = 0;
		pendingIndex = -1;
		drawReady = false;
		laidOut = false;
	}

	/**
	 * Returns early while the list is still laid out or either font is missing, so a later call
	 * retries once the fonts are set. Pass one measures the rows and stacks them vertically, then
	 * the widths and heights are clamped. Pass two decides scrolling, and pass three places each
	 * row horizontally.
	 */
	public final void layout() {
		if (laidOut) {
			return;
		}
		if (metrics == null || secondaryMetrics == null) {
			return;
		}
		measureIcons();
		// Running top of the next row; after the loop it includes one trailing itemGap, which is
		// removed below.
		int accumulatedHeight = 0;
		int maxRowWidth = 0;
		int maxRowHeight = 0;
		for (int i = 0; i < itemCount; i++) {
			int rowHeight = measureHeight(i);
			int rowWidth = measureWidth(i);
			if (rowWidth > maxRowWidth) {
				maxRowWidth = rowWidth;
			}
			if (rowHeight > maxRowHeight) {
				maxRowHeight = rowHeight;
			}
			layoutData[i * 5 + 3] = rowWidth;
			layoutData[i * 5 + 4] = rowHeight;
			// Mode 2 shows one item at a time, so every row shares y 0 instead of being stacked.
			if (mode == 2) {
				layoutData[i * 5 + 1] = 0;
			} else {
				layoutData[i * 5 + 1] = accumulatedHeight;
			}
			layoutData[i * 5 + 0] = 0;
			accumulatedHeight += rowHeight + itemGap;
		}
		if (accumulatedHeight > 0) {
			accumulatedHeight -= itemGap;
		}
		contentWidth = maxRowWidth;
		if (mode == 2) {
			// padding << 3 is eight paddings, for example 5 << 3 = 40 extra pixels, which leaves
			// room for the side arrows around the single visible item.
			contentWidth += padding << 3;
		}
		if (contentWidth > maxWidth) {
			contentWidth = maxWidth;
		}
		if (contentWidth < minWidth) {
			contentWidth = minWidth;
		}
		if (mode == 2) {
			viewSize = maxRowHeight;
		} else {
			viewSize = accumulatedHeight;
		}
		if (viewSize > maxHeight) {
			viewSize = maxHeight;
		}
		if (viewSize < minHeight) {
			viewSize = minHeight;
		}
		int scrollArrowWidth = 0;
		// Only stacked modes scroll, and only when the clamped height cannot hold every row.
		if (mode != 2 && viewSize < accumulatedHeight) {
			scrollable = true;
			if (icons != null) {
				if (scrollUpIcon >= 0) {
					icons.setSequence(scrollUpIcon);
					scrollArrowWidth = icons.getWidth();
				}
				if (scrollDownIcon >= 0) {
					icons.setSequence(scrollDownIcon);
					if (icons.getWidth() > scrollArrowWidth) {
						scrollArrowWidth = icons.getWidth();
					}
				}
			}
			// The arrow column is taken from the width while rows are placed, so right-aligned
			// text does not sit under the arrows; it is added back after placement.
			contentWidth -= scrollArrowWidth;
		} else {
			scrollable = false;
		}
		if (scrollable) {
			for (int i = 0; i < itemCount; i++) {
				int rowTop = layoutData[i * 5 + 1];
				int rowBottom = rowTop + layoutData[i * 5 + 4];
				// Finds the row that the max height cuts through and ends the view one gap above
				// that row's top, so no partly shown row is drawn.
				if (maxHeight <= rowBottom && maxHeight >= rowTop) {
					viewSize = maxHeight = layoutData[i * 5 + 1] - itemGap;
					break;
				}
			}
		}
		for (int i = 0; i < itemCount; i++) {
			layoutData[i * 5 + 2] = -1;
			if (mode == 2) {
				// Subtraction binds tighter than >>, so this centres the row: contentWidth 100 and
				// width 60 give x = 20.
				layoutData[i * 5 + 0] = contentWidth - layoutData[i * 5 + 3] >> 1;
			} else {
				switch (itemData[i * 7 + 0]) {
					case 1:
					case 2:
						if (alignment == 0) {
							if (mode == 1) {
								// Mode 1 shifts each row right by i * itemStep, which makes a
								// staircase; row 3 with itemStep 4 moves 12 pixels.
								layoutData[i * 5 + 0] = (contentWidth - layoutData[i * 5 + 3] >> 1) + i * itemStep;
							} else {
								layoutData[i * 5 + 0] = contentWidth - layoutData[i * 5 + 3] >> 1;
							}
						} else if (alignment == 1) {
							if (mode == 1) {
								layoutData[i * 5 + 0] = i * itemStep;
							} else {
								layoutData[i * 5 + 0] = 0;
							}
						} else if (alignment == 2) {
							layoutData[i * 5 + 0] = contentWidth - layoutData[i * 5 + 3];
						}
						break;
					case 3:
					case 4:
					case 5:
						// Option rows fill the full width. Their option text x is set so the
						// current option string ends flush with the right side, just inside the
						// left and right arrow icons and two paddings.
						layoutData[i * 5 + 3] = contentWidth;
						layoutData[i * 5 + 0] = 0;
						layoutData[i * 5 + 2] = contentWidth
								- metrics.stringWidth(
										Engine.getString(itemData[i * 7 + 3] + itemData[i * 7 + 5]))
								- (leftIconWidth + rightIconWidth + padding * 2);
						break;
					default:
						break;
				}
			}
		}
		// A fresh layout scrolls back to the top and selects the first row, so any earlier
		// selectId or key movement is lost.
		scrollOffset = 0;
		scrollIndex = 0;
		if (scrollable) {
			contentWidth += scrollArrowWidth;
		}
		if (scrollable) {
			maxScrollOffset = accumulatedHeight - viewSize;
		}
		selectedIndex = 0;
		// Transition 5 in a stacked mode starts the 750 ms slide-in that paintItems plays row by
		// row.
		if (animated && transition == 5 && mode != 2) {
			animTimer = 750;
			animating = true;
		}
		laidOut = true;
		drawReady = true;
	}

	/**
	 * Row width is label + edgeGap + widest option + icon space. For types 4 and 5 the left/right
	 * option arrows are included as well, while type 3 counts only the start/end icons. Types 1
	 * and 2 measure the label and the arrows only, and type 0 and unknown types take no space.
	 */
	private int measureWidth(int index) {
		if (index < 0 || index >= itemCount) {
			return 0;
		}
		measureIcons();
		int width = 0;
		int optionIconsWidth = 0;
		switch (itemData[index * 7 + 0]) {
			case 0:
				return 0;
			case 1:
			case 2:
				int iconWidth = leftIconWidth + rightIconWidth + padding * 2;
				if (metrics != null) {
					width = metrics.stringWidth(Engine.getString(itemData[index * 7 + 2]));
				}
				return width + iconWidth;
			case 3:
				break;
			case 4:
			case 5:
				optionIconsWidth = leftIconWidth + rightIconWidth + padding * 2;
				break;
			default:
				return 0;
		}
		// Start and end icons plus two paddings frame every option row, whichever type it is.
		int iconsWidth = optionIconsWidth + (startIconWidth + endIconWidth + padding * 2);
		if (metrics != null) {
			int labelWidth = metrics.stringWidth(Engine.getString(itemData[index * 7 + 2]));
			int optionWidth = metrics.stringWidth(Engine.getString(itemData[index * 7 + 3]));
			// Option strings are consecutive resource ids starting at the first option id. Every
			// variant but the baseline first option gets an extra edgeGap, so the widest string
			// with its gap wins.
			for (int i = 0; i < itemData[index * 7 + 4]; i++) {
				int variantWidth = metrics.stringWidth(
						Engine.getString(itemData[index * 7 + 3] + i)) + edgeGap;
				if (optionWidth < variantWidth) {
					optionWidth = variantWidth;
				}
			}
			width = labelWidth + edgeGap + optionWidth;
		}
		return width + iconsWidth;
	}

	/**
	 * Every visible item type is one line high in the primary font; type 0 rows collapse to zero
	 * height.
	 */
	private int measureHeight(int index) {
		if (index < 0 || index >= itemCount) {
			return 0;
		}
		measureIcons();
		switch (itemData[index * 7 + 0]) {
			case 0:
				return 0;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				int height = 0;
				if (metrics != null) {
					height = metrics.height;
				}
				return height;
			default:
				return 0;
		}
	}

	/**
	 * Draws inside a clip pushed to the viewport and pops it at the end, so nothing spills outside
	 * the list. Stacked modes draw every row from scrollIndex on and then decorate the selected
	 * row with icons. Mode 2 draws only the current item, with a vertical wipe while switching.
	 */
	private void paintItems(ClipGraphics g, int originX, int originY) {
		if (!drawReady || !laidOut) {
			return;
		}
		if (itemCount <= 0) {
			return;
		}
		viewport.setBounds(0, originY, g.width, viewSize);
		g.pushClip();
		g.intersectClip(viewport);
		if (scrollable) {
			// Shifting the origin up by the scroll offset moves rows above the view out of the
			// clip.
			originY -= scrollOffset;
		}
		// The pause menu draws in font type 1, and everything else uses type 0.
		boolean isPause = TaxiGame.inPauseMenu;
		int startIconW = startIconWidth > 0 ? startIconWidth + padding : 0;
		int leftIconW = leftIconWidth > 0 ? leftIconWidth + padding : 0;
		int primaryBase = originX;
		int rightIconBase = originX;
		switch (mode) {
			case 0:
			case 1:
				int selLabelBase = primaryBase;
				int selRightBase = rightIconBase;
				// Animation time so far is 750 - animTimer. Labels slide in from the left and
				// option text from the right, each by up to half the screen width.
				for (int i = scrollIndex; i < itemCount; i++) {
					if (animating) {
						// Each row slides in during its own 375 ms window, staggered by row index
						int segStart = i * 375 / itemCount;
						int segEnd = segStart + 375;
						int delta;
						if (750 - animTimer < segStart) {
							delta = g.width >> 1;
						} else if (750 - animTimer > segEnd) {
							delta = 0;
						} else {
							delta = interpolate(
									g.width >> 1, 0, 750 - animTimer - segStart, 375, 1);
						}
						primaryBase = originX - delta;
						rightIconBase = originX + delta;
					}
					int fontType = isPause ? 1 : 0;
					if (i == selectedIndex) {
						TextRenderer.drawString(g,
								Engine.getString(itemData[i * 7 + 2]),
								primaryBase + layoutData[i * 5 + 0] + startIconW,
								originY + layoutData[i * 5 + 1],
								fontType);
						// The bases of the selected row are remembered so its icons are drawn at
						// the same slide offset as its text.
						selLabelBase = primaryBase;
						selRightBase = rightIconBase;
					} else {
						TextRenderer.drawString(g,
								Engine.getString(itemData[i * 7 + 2]),
								primaryBase + layoutData[i * 5 + 0] + startIconW,
								originY + layoutData[i * 5 + 1],
								fontType);
					}
					if (layoutData[i * 5 + 2] != -1) {
						TextRenderer.drawString(g,
								Engine.getString(itemData[i * 7 + 3] + itemData[i * 7 + 5]),
								rightIconBase + layoutData[i * 5 + 2] + leftIconW,
								originY + layoutData[i * 5 + 1],
								fontType);
					}
				}
				if (icons != null) {

					if (startIcon >= 0) {
						icons.setSequence(startIcon);
						icons.advance(elapsed);
						// Centres the icon vertically on the row: a 16 px icon on a 12 px row is
						// lifted by 2 px.
						int topAdjust = (startIconHeight - layoutData[selectedIndex * 5 + 4]) >> 1;
						icons.draw(g,
								selLabelBase + layoutData[selectedIndex * 5 + 0],
								originY + layoutData[selectedIndex * 5 + 1] - topAdjust);
					}
					if (endIcon >= 0) {
						icons.setSequence(endIcon);
						icons.advance(elapsed);
						int topAdjust = (endIconHeight - layoutData[selectedIndex * 5 + 4]) >> 1;
						icons.draw(g,
								selLabelBase + layoutData[selectedIndex * 5 + 0]
										+ layoutData[selectedIndex * 5 + 3] - endIconWidth,
								originY + layoutData[selectedIndex * 5 + 1] - topAdjust);
					}
					// Left/right arrows are shown only when the selected item has at least one
					// option.
					boolean needsLeft = itemData[selectedIndex * 7 + 4] > 0;
					if (needsLeft) {
						if (leftIcon >= 0) {
							icons.setSequence(leftIcon);
							int topAdjust = (leftIconHeight - layoutData[selectedIndex * 5 + 4]) >> 1;
							icons.draw(g,
									selRightBase + layoutData[selectedIndex * 5 + 2],
									originY + layoutData[selectedIndex * 5 + 1] - topAdjust);
						}
						if (rightIcon >= 0) {
							icons.setSequence(rightIcon);
							int topAdjust = (rightIconHeight - layoutData[selectedIndex * 5 + 4]) >> 1;
							icons.draw(g,
									selRightBase + layoutData[selectedIndex * 5 + 0]
											+ layoutData[selectedIndex * 5 + 3] - rightIconWidth,
									originY + layoutData[selectedIndex * 5 + 1] - topAdjust);
						}
					}
				}
				break;
			case 2:

				// animTimer counts down from 250. The clip shrinks toward the vertical centre
				// until 125, where it is fully closed, and then reopens. For example, viewSize 20
				// at animTimer 200 gives halfPhase 50, so the clip moves down 4 px and is 12 px
				// tall.
				if (animTimer > 0) {
					g.pushClip();
					Rect clipRect = new Rect();
					int halfPhase;
					if ((halfPhase = animTimer) > 125) {
						halfPhase = 250 - animTimer;
					}
					int phaseRatio = (viewSize * halfPhase) / 125;
					clipRect.setBounds(
							originX, originY + (phaseRatio >> 1), contentWidth, viewSize - phaseRatio);
					g.applyClip(clipRect);
				}
				if (animating && animTimer > 0) {
					// The outgoing item is drawn while the clip closes and the new one while it
					// reopens, so the swap is hidden at the midpoint.
					if (animTimer < 125) {
						TextRenderer.drawString(g,
								Engine.getString(itemData[selectedIndex * 7 + 2]),
								originX + layoutData[selectedIndex * 5 + 0] + leftIconW,
								originY + layoutData[selectedIndex * 5 + 1],
								0);
					} else {
						TextRenderer.drawString(g,
								Engine.getString(itemData[previousIndex * 7 + 2]),
								originX + layoutData[previousIndex * 5 + 0] + leftIconW,
								originY + layoutData[previousIndex * 5 + 1],
								0);
					}
				} else {
					TextRenderer.drawString(g,
							Engine.getString(itemData[selectedIndex * 7 + 2]),
							originX + layoutData[selectedIndex * 5 + 0] + leftIconW,
							originY + layoutData[selectedIndex * 5 + 1],
							0);
				}
				if (animTimer > 0) {
					g.popClip();
				}
				if (icons != null) {
					// Without wrap, the left arrow is hidden on the first item and the right arrow
					// on the last.
					if (selectedIndex > 0 || wrap) {
						if (leftIcon >= 0) {
							icons.setSequence(leftIcon);
							int topAdjust = (icons.getHeight() - layoutData[selectedIndex * 5 + 4]) >> 1;
							icons.draw(g,
									originX + layoutData[selectedIndex * 5 + 0],
									originY + layoutData[selectedIndex * 5 + 1] - topAdjust);
						}
					}
					if (selectedIndex >= itemCount - 1 && !wrap) {
						break;
					}
					if (rightIcon >= 0) {
						icons.setSequence(rightIcon);
						int topAdjust = (icons.getHeight() - layoutData[selectedIndex * 5 + 4]) >> 1;
						icons.draw(g,
								originX + layoutData[selectedIndex * 5 + 0]
										+ layoutData[selectedIndex * 5 + 3] - rightIconWidth,
								originY + layoutData[selectedIndex * 5 + 1] - topAdjust);
					}
				}
				break;
		}
		if (scrollable) {
			if (icons != null) {
				// The up arrow appears only when rows are hidden above, and the down arrow only
				// while scrolling can continue, both at the right edge of the viewport.
				if (scrollUpIcon >= 0 && scrollOffset > 0) {
					icons.setSequence(scrollUpIcon);
					icons.draw(g,
							(viewport.left + viewport.width) - icons.getWidth(),
							viewport.top);
				}
				if (scrollDownIcon >= 0 && scrollOffset < maxScrollOffset) {
					icons.setSequence(scrollDownIcon);
					icons.draw(g,
							(viewport.left + viewport.width) - icons.getWidth(),
							(viewport.top + viewport.height) - icons.getHeight());
				}
			}
		}
		g.popClip();
	}

	public final void paint(ClipGraphics g) {
		// The origin is the list centre, so half the content width and half the view height are
		// taken off to get the top-left corner.
		paintItems(g, originX - (contentWidth >> 1), originY - (viewSize >> 1));
	}

	/**
	 * Stores one item record and forces a re-layout. When the list is full the item is dropped
	 * silently, so setCapacity must have room first. The value argument is the id that is reported
	 * to the listener.
	 */
	public final void addItem(int type, int value, int labelRes, int leftRes, int count, int index) {
		if (itemCount >= itemCapacity) {
			return;
		}
		int entry = itemCount * 7;
		itemData[entry + 0] = type;
		itemData[entry + 1] = value;
		itemData[entry + 2] = labelRes;
		itemData[entry + 3] = leftRes;
		itemData[entry + 4] = count;
		itemData[entry + 5] = index;
		itemData[entry + 6] = 0;
		itemCount++;
		laidOut = false;
	}

	/**
	 * Returns the id of the selected item, or -1 before layout.
	 */
	public final int getSelectedId() {
		if (!laidOut) {
			return -1;
		}
		return itemData[selectedIndex * 7 + 1];
	}

	/**
	 * Key 0 activates the item, 1 and 2 move the selection forward and back, 3 and 4 step the
	 * option value, and 5 reports pendingIndex. Every key is ignored before layout, and all except
	 * 5 are ignored on an empty list.
	 */
	public final void handleKey(int key) throws IOException {
		if (!laidOut) {
			return;
		}
		if (itemCount <= 0 && key != 5) {
			return;
		}
		switch (key) {
			case 0:
				// Type 2 items send command 0 with their id and selected option. Type 4 items step
				// their option as key 3 does, and any other item sends command 1 with its id.
				if (itemData[selectedIndex * 7 + 0] == 2 && listener != null) {
					listener.handleCommand(0,
							itemData[selectedIndex * 7 + 1],
							itemData[selectedIndex * 7 + 5]);
					return;
				}
				if (itemData[selectedIndex * 7 + 0] == 4 && listener != null) {
					handleKey(3);
					return;
				}
				if (listener != null) {
					listener.handleCommand(1,
							itemData[selectedIndex * 7 + 1],
							-1);
					return;
				}
				return;
			case 1:
				previousIndex = selectedIndex;
				selectedIndex++;
				// Past the end, the selection goes back to the first item when wrap is set and
				// otherwise stays on the last. Command 2 reports a real move, and command 3
				// reports a press that changed nothing.
				if (selectedIndex >= itemCount) {
					if (wrap) {
						selectedIndex = 0;
					} else {
						selectedIndex = itemCount - 1;
					}
				}
				if (selectedIndex != previousIndex && listener != null) {
					listener.handleCommand(2,
							itemData[selectedIndex * 7 + 1],
							-1);
				} else if (listener != null) {
					listener.handleCommand(3,
							itemData[selectedIndex * 7 + 1],
							-1);
				}
				adjustScroll();
				// In mode 2 with transition 5, a real move starts the 250 ms wipe drawn by
				// paintItems.
				if (transition == 5 && mode == 2 && selectedIndex != previousIndex) {
					animTimer = 250;
					animating = true;
				}
				return;
			case 2:
				previousIndex = selectedIndex;
				selectedIndex--;
				if (selectedIndex < 0) {
					if (wrap) {
						selectedIndex = itemCount - 1;
					} else {
						selectedIndex = 0;
					}
				}
				if (selectedIndex != previousIndex && listener != null) {
					listener.handleCommand(2,
							itemData[selectedIndex * 7 + 1],
							-1);
				} else if (listener != null) {
					listener.handleCommand(3,
							itemData[selectedIndex * 7 + 1],
							-1);
				}
				adjustScroll();
				if (transition == 5 && mode == 2 && selectedIndex != previousIndex) {
					animTimer = 250;
					animating = true;
				}
				return;
			case 3:
				// Only types 4 and 5 have steppable values, and locking freezes them.
				if (!locked && (itemData[selectedIndex * 7 + 0] == 4 || itemData[selectedIndex * 7 + 0] == 5)) {
					stepValue(selectedIndex, 3);
					return;
				}
				return;
			case 4:
				if (!locked && (itemData[selectedIndex * 7 + 0] == 4 || itemData[selectedIndex * 7 + 0] == 5)) {
					stepValue(selectedIndex, 4);
					return;
				}
				return;
			case 5:
				// This works even with no items; the pending index is sent as the id with command
				// 0.
				if (pendingIndex >= 0) {
					listener.handleCommand(0, pendingIndex, -1);
				}
				return;
		}
	}

	/**
	 * Direction 4 steps back and any other value steps forward. With circular set the index wraps
	 * across the option count; otherwise it clamps at both ends.
	 */
	private void stepValue(int index, int direction) throws IOException {
		if (index < 0) {
			return;
		}
		int next = itemData[index * 7 + 5];
		if (direction == 4) {
			next--;
		} else {
			next++;
		}
		if (circular) {
			if (next < 0) {
				next = itemData[index * 7 + 4] - 1;
			} else if (next >= itemData[index * 7 + 4]) {
				next = 0;
			}
		} else if (next < 0) {
			next = 0;
		} else if (next >= itemData[index * 7 + 4]) {
			next = itemData[index * 7 + 4] - 1;
		}
		if (itemData[index * 7 + 5] != next) {
			// The option x moves by the change in text width so the text stays right-aligned:
			// going from a 30 px string to a 24 px one moves it 6 px right. Command 4 reports a
			// change, and command 5 reports a step that was blocked at a limit.
			int prevWidth = metrics.stringWidth(
					Engine.getString(itemData[selectedIndex * 7 + 3]
							+ itemData[selectedIndex * 7 + 5]));
			int nextWidth = metrics.stringWidth(
					Engine.getString(itemData[selectedIndex * 7 + 3]
							+ next));
			int delta = prevWidth - nextWidth;
			layoutData[selectedIndex * 5 + 2] += delta;
			itemData[index * 7 + 5] = next;
			if (listener != null) {
				listener.handleCommand(4,
						itemData[selectedIndex * 7 + 1],
						itemData[selectedIndex * 7 + 5]);
			}
		} else if (listener != null) {
			listener.handleCommand(5,
					itemData[selectedIndex * 7 + 1],
					itemData[selectedIndex * 7 + 5]);
		}
	}

	/**
	 * elapsed always grows, because it drives the icon frame animation. animTimer runs only while
	 * an animation is active, and it is clamped to 0 when the animation ends.
	 */
	public final void tick(int delta) {
		elapsed += delta;
		if (!animating || !animated || !laidOut) {
			animating = false;
			return;
		}
		animTimer -= delta;
		if (animTimer >= 0) {
			return;
		}
		animTimer = 0;
		animating = false;
	}

	/**
	 * Allocates new zeroed arrays sized for capacity items, so records added before the call are
	 * not carried over; a capacity of zero or less removes both arrays.
	 */
	public final void setCapacity(int capacity) {
		if (capacity > 0) {
			itemData = new int[capacity * 7];
			layoutData = new int[capacity * 5];
			itemCapacity = capacity;
		} else {
			layoutData = null;
			itemData = null;
			itemCapacity = 0;
		}
		laidOut = false;
	}

	/**
	 * Values outside 0 to 2 fall back to mode 2; only an actual change forces a re-layout.
	 */
	public final void setMode(int requestedMode) {
		if (requestedMode < 0 || requestedMode >= 3) {
			requestedMode = 2;
		}
		if (mode != requestedMode) {
			mode = requestedMode;
			laidOut = false;
		}
	}

	public final void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	public final void setMaxSize(int width, int height) {
		maxWidth = width;
		maxHeight = height;
	}

	public final void setMinSize(int width, int height) {
		minWidth = width;
		minHeight = height;
	}

	/**
	 * padding frames icons and text, gap separates stacked rows, and the third value separates the
	 * label from the option text.
	 */
	public final void setSpacing(int pad, int gap, int perpendicularGap) {
		padding = pad;
		itemGap = gap;
		edgeGap = perpendicularGap;
	}

	/**
	 * Both fonts must be set before layout() will run.
	 */
	public final void setMetrics(TextRenderer primary, TextRenderer secondary) {
		if (metrics == primary && secondaryMetrics == secondary) {
		} else {
			laidOut = false;
		}
		metrics = primary;
		secondaryMetrics = secondary;
	}

	public final void setListener(TaxiGame l) {
		if (listener == l) {
			return;
		}
		listener = l;
		laidOut = false;
	}

	/**
	 * wrap governs moving the selection past the ends, and circular governs stepping option values
	 * past the ends.
	 */
	public final void setWrap(boolean wrap, boolean circular) {
		this.wrap = wrap;
		this.circular = circular;
	}

	public final void setIcons(SpriteAnimator f) {
		if (icons == f) {
			return;
		}
		icons = f;
		laidOut = false;
	}

	public final void setLeftIcons(int leftSeq, int rightSeq) {
		if (leftIcon == leftSeq && rightIcon == rightSeq) {
		} else {
			laidOut = false;
		}
		leftIcon = leftSeq;
		rightIcon = rightSeq;
	}

	public final void setScrollIcons(int upSeq, int downSeq) {
		if (scrollUpIcon == upSeq && scrollDownIcon == downSeq) {
		} else {
			laidOut = false;
		}
		scrollUpIcon = upSeq;
		scrollDownIcon = downSeq;
	}

	public final void setStartIcons(int startSeq, int centerSeq, int endSeq) {
		if (startIcon == startSeq && centerIcon == centerSeq && endIcon == endSeq) {
		} else {
			laidOut = false;
		}
		startIcon = startSeq;
		centerIcon = centerSeq;
		endIcon = endSeq;
	}

	public final void setLocked(boolean locked) {
		if (this.locked == locked) {
			return;
		}
		this.locked = locked;
		laidOut = false;
	}

	/**
	 * Clears the timers and both ready flags. Nothing is drawn until the next layout(), which is
	 * where a type 5 transition with animate set starts its slide-in.
	 */
	public final void setTransition(int type, int duration, int delay, boolean animate) {
		transition = type;
		animated = animate;
		animTimer = 0;
		drawReady = false;
		laidOut = false;
		elapsed = 0;
	}

	/**
	 * Linear scan by item id; always false before layout.
	 */
	public final boolean containsId(int id) {
		if (!laidOut) {
			return false;
		}
		int i = 0;
		for (;;) {
			if (i >= itemCount) {
				return false;
			}
			if (itemData[i * 7 + 1] == id) {
				break;
			}
			i++;
		}
		return true;
	}

	/**
	 * Does nothing before layout. With duplicate ids the last match is selected, and an id that is
	 * not found leaves the selection unchanged.
	 */
	public final void selectId(int id) {
		if (!laidOut) {
			return;
		}
		for (int i = 0; i < itemCount; i++) {
			if (itemData[i * 7 + 1] == id) {
				selectedIndex = i;
			}
		}
	}

	/**
	 * Scrolls just enough to show the selected row. For example, a row at y 60 with height 12 in
	 * an 40 px view at offset 0 sets the offset to 32, which is then clamped to
	 * 0..maxScrollOffset.
	 */
	private void adjustScroll() {
		if (!scrollable) {
			return;
		}
		if (layoutData[selectedIndex * 5 + 1] < scrollOffset) {
			scrollIndex = selectedIndex;
			scrollOffset = layoutData[selectedIndex * 5 + 1];
		}
		if (layoutData[selectedIndex * 5 + 1] + layoutData[selectedIndex * 5 + 4] > viewSize + scrollOffset) {
			scrollOffset = (layoutData[selectedIndex * 5 + 1] + layoutData[selectedIndex * 5 + 4]) - viewSize;
		}
		if (scrollOffset < 0) {
			scrollOffset = 0;
			return;
		}
		if (scrollOffset > maxScrollOffset) {
			scrollOffset = maxScrollOffset;
		}
	}

	/**
	 * All sizes are reset first so a missing sprite set or a negative sequence contributes zero.
	 * Each lookup switches the shared animator's current sequence.
	 */
	private void measureIcons() {
		rightIconHeight = 0;
		leftIconWidth = 0;
		rightIconWidth = 0;
		endIconHeight = 0;
		leftIconHeight = 0;
		endIconWidth = 0;
		startIconWidth = 0;
		startIconHeight = 0;
		if (icons != null) {
			if (startIcon >= 0) {
				icons.setSequence(startIcon);
				startIconWidth = icons.getWidth();
				startIconHeight = icons.getHeight();
			}
			if (endIcon >= 0) {
				icons.setSequence(endIcon);
				endIconWidth = icons.getWidth();
				endIconHeight = icons.getHeight();
			}
			if (leftIcon >= 0) {
				icons.setSequence(leftIcon);
				leftIconWidth = icons.getWidth();
				leftIconHeight = icons.getHeight();
			}
			if (rightIcon >= 0) {
				icons.setSequence(rightIcon);
				rightIconWidth = icons.getWidth();
				rightIconHeight = icons.getHeight();
			}
		}
	}

	/**
	 * Maps t in 0..duration onto startVal..endVal, and duration must not be zero. Easing 1 eases
	 * out, so with duration 375 and t 100 the effective t is 242. Easing 0 is its mirror, easing
	 * in. Easings 2 and 3 overshoot the end by 10% of the range in the first three fifths and
	 * settle back in the remaining two. Any other easing is linear.
	 */
	public static int interpolate(int startVal, int endVal, int t, int duration, int easing) {
		switch (easing) {
			case 0:
				t = duration - duration * (duration - t) * 5 / (((duration - t) + (duration >> 2)) << 2);
				break;
			case 1:
				t = (duration * t * 5) / ((t + (duration >> 2)) << 2);
				break;
			case 2:

				if (t >= duration * 3 / 5) {
					int overshoot = endVal + (endVal - startVal) * 10 / 100;
					return interpolate(overshoot, endVal, t - duration * 3 / 5, duration * 2 / 5, 1);
				}
				int overshoot2 = endVal + (endVal - startVal) * 10 / 100;
				return interpolate(startVal, overshoot2, t, duration * 3 / 5, 0);
			case 3:
				if (t >= duration * 3 / 5) {
					int overshoot3 = endVal + (endVal - startVal) * 10 / 100;
					return interpolate(overshoot3, endVal, t - duration * 3 / 5, duration * 2 / 5, 0);
				}
				int overshoot4 = endVal + (endVal - startVal) * 10 / 100;
				return interpolate(startVal, overshoot4, t, duration * 3 / 5, 1);
		}
		return (startVal * (duration - t) + endVal * t) / duration;
	}

	/**
	 * Returns -1 before layout, so callers can tell that the size is not yet known.
	 */
	public final int getViewSize() {
		if (!laidOut) {
			return -1;
		}
		return viewSize;
	}

	public TaxiGame listener;

	// Seven ints per item: type, id, label string, first option string, option count, selected option, unused
	private int[] itemData;
	// Five ints per item: x, y, option x (-1 if none), width, height
	private int[] layoutData;

	/**
	 * Milliseconds accumulated by tick(), passed to the icon animator so the start and end icons
	 * animate.
	 */
	private int elapsed;

	private int selectedIndex;
	private int previousIndex;
	/**
	 * Id sent with command 0 when key 5 is pressed; a negative value disables that key.
	 */
	public int pendingIndex;

	/**
	 * Mode 0 and mode 1 stack rows vertically (mode 1 also indents them), and mode 2 shows one
	 * item at a time.
	 */
	public int mode;
	private boolean scrollable;
	/**
	 * First row drawn; it is only moved when scrolling up to the selection.
	 */
	private int scrollIndex;

	private int scrollOffset;
	/**
	 * Largest scrollOffset, the total row height minus the view height; set only for scrolling
	 * lists.
	 */
	private int maxScrollOffset;
	private boolean wrap;
	private boolean circular;
	private boolean locked;

	private SpriteAnimator icons;
	private TextRenderer metrics;
	private TextRenderer secondaryMetrics;

	private int originX;
	private int originY;
	private int maxWidth;
	private int maxHeight;
	private int minWidth;
	private int minHeight;

	/**
	 * Width of the list after clamping, which paint uses to centre it horizontally.
	 */
	private int contentWidth;

	private int padding;
	private int itemGap;
	private int edgeGap;
	private int startIconWidth;
	private int endIconWidth;
	private int leftIconWidth;
	private int rightIconWidth;
	private int startIconHeight;
	private int endIconHeight;
	private int leftIconHeight;
	private int rightIconHeight;
	private int leftIcon;
	private int rightIcon;
	private int scrollUpIcon;
	private int scrollDownIcon;
	private int startIcon;
	private int endIcon;
	private int centerIcon;
	/**
	 * Per-row horizontal step used in mode 1 with alignment 0 or 1.
	 */
	private int itemStep;
	private int transition;
	private boolean animated = false;
	private boolean animating = false;
	/**
	 * Counts down from 750 for the slide-in or from 250 for the item switch, in tick() time units.
	 */
	private int animTimer = 0;
}
