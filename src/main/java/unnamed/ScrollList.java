/*
 * List widget with an optional title and an optional footer text. Each item is stored as an int
 * triplet (type, command id, label or icon sequence) in itemData, and its box as an int quad (x,
 * y, width, height) in layout. setCapacity must come first so that the arrays exist. Then the
 * renderers, icons, listener and sizes are set, items are added with addItem, and layout() fills
 * in the boxes. The setters and addItem clear valid so that layout() runs again, while paint and
 * navigate do nothing until valid is true. tick drives the appear animation and the icon time, and
 * navigate reports selection changes to the listener through handleCommand.
 */
package unnamed;

/*
 * 类ScrollList - 带标题和底部文本的列表控件
 */
public final class ScrollList {

	public int capacity; // 最大容量
	public int itemCount; // 实际项数
	public int selectedIndex; // 当前选中项
	public int previousIndex; // 上一选中项
	public int pendingIndex; // 待确认项
	/**
	 * Set only at the end of a completed layout() and cleared by clear(); paintItems needs it
	 * along with valid.
	 */
	public boolean shown; // 是否显示
	public boolean valid; // 是否有效
	/**
	 * In mode 0 every item gets the same y and only the selected one is drawn; in mode 1 the items
	 * are stacked and all of them are drawn.
	 */
	public int mode; // 绘制模式
	public boolean wrapAround; // 是否循环选择
	public int[] itemData; // 项数据，每项3个int
	public int[] layout; // 布局数组，每项4个int
	public TextRenderer itemRenderer; // 文本渲染器
	public TextRenderer labelRenderer; // 标签渲染器
	public TextLayout titleView; // 标题布局
	public TextLayout footerView; // 底部布局
	public String titleText; // 标题文本
	public String footerText; // 底部文本
	public int elapsed; // 图标动画累计时间
	/**
	 * Counts down from 500 after each layout; while it is positive, the list is drawn slid upward
	 * and navigate ignores input.
	 */
	public int animTimer; // 出现动画计时器
	public int originX; // x坐标
	public int originY; // y坐标
	public int totalWidth; // 总宽度
	public int totalHeight; // 总高度
	public int width; // 宽度
	public int height; // 高度
	public int iconGap; // 图标间距
	public int itemSpacing; // 项间距
	public SpriteAnimator icons; // 图标动画
	public int markerIndex; // 图标标记索引
	public int cursorIndex; // 光标索引
	public int valueIndex; // 值图标索引
	public int valueStyleIndex; // 值样式索引
	public int valueWidth; // 值宽度
	public int prefixIndex; // 前缀索引
	public int markerWidth; // 标记宽度
	public int extraIndex; // 额外索引
	public int suffixIndex; // 后缀索引
	public int prefixHeight; // 前缀高度
	public int prefixWidth; // 前缀宽度
	public int suffixHeight; // 后缀高度
	public int suffixWidth; // 后缀宽度
	public int titleInsetLeft; // 标题左边距
	public int titleInsetRight; // 标题右边距
	public int footerInsetLeft; // 底部左边距
	public int footerInsetRight; // 底部右边距
	public int titleAlign; // 标题对齐
	public int footerAlign; // 底部对齐
	public boolean laidOut; // 是否已布局
	public int paddingLeft; // 左内边距
	public int paddingRight; // 右内边距
	public int paddingTop; // 上内边距
	public int paddingBottom; // 下内边距
	public TaxiGame listener; // 监听器
	/**
	 * When it is 0, the first layout centers the list on the listener's width and height and then
	 * lays out again.
	 */
	public int centered; // 为0时首次布局自动居中
	public Rect clipRect; // 裁剪区域

	/*
	 * 获取项宽度
	 */
	private int getItemWidth(int index) {
		if (index < 0 || index >= itemCount) {
			return 0;
		}

		// measure() refreshes the prefix width that layout() subtracts; its setSequence calls also
		// change the icons' current sequence, so callers must set the sequence again before they
		// draw.
		measure();

		// Slot 0 of the triplet is the type: 0 is measured as text from Engine.getString, 1 as an
		// icon sequence, and anything else has zero size.
		switch (itemData[index * 3 + 0]) {
		case 0: // 纯文本项
			if (itemRenderer != null && itemData[index * 3 + 2] >= 0) {
				return itemRenderer.measureText(Engine.getString(itemData[index * 3 + 2]));
			}
			return 0;

		case 1: // 图标动画项
			if (icons != null && itemData[index * 3 + 2] >= 0) {
				icons.setSequence(itemData[index * 3 + 2]);
				return icons.getWidth();
			}
			return 0;
		default:
			break;
		}
		return 0;
	}

	/*
	 * 获取项高度
	 */
	private int getItemHeight(int index) {
		if (index < 0 || index >= itemCount) {
			return 0;
		}
		measure();
		switch (itemData[index * 3 + 0]) {
		case 0: // 文本项的高度是字体行距
			if (itemRenderer != null) {
				return itemRenderer.lineHeight;
			}
			return 0;

		case 1: // 图标动画项的高度是图标高度
			if (icons != null && itemData[index * 3 + 2] >= 0) {
				icons.setSequence(itemData[index * 3 + 2]);
				return icons.getHeight();
			}
			return 0;
		default:
			break;
		}
		return 0;
	}

	public ScrollList() {
		capacity = 0;
		previousIndex = 0;
		selectedIndex = 0;
		layout = null;
		itemData = null;
		labelRenderer = null;
		itemRenderer = null;
		icons = null;
		valid = false;
		shown = false;
		mode = 0;
		wrapAround = false;
		itemSpacing = 5;
		iconGap = 5;
		totalHeight = 0;
		totalWidth = 0;
		originY = 0;
		originX = 0;
		height = 0;
		width = 0;
		cursorIndex = -1;
		markerIndex = -1;
		valueStyleIndex = -1;
		valueIndex = -1;
		extraIndex = -1;
		suffixIndex = -1;
		prefixIndex = -1;
		footerInsetRight = 0;
		footerInsetLeft = 0;
		titleInsetRight = 0;
		titleInsetLeft = 0;
		footerAlign = 0;
		titleAlign = 0;
		animTimer = 0;
		elapsed = 0;
		valueWidth = 0;
		footerText = null;
		titleText = null;
		footerView = null;
		titleView = null;
		paddingBottom = 0;
		paddingTop = 0;
		paddingRight = 0;
		paddingLeft = 0;
		listener = null;
		centered = 0;
		clipRect = new Rect();
		// Every counter and flag ends in its empty state here; the arrays stay null until
		// setCapacity.
		resetState();

	}

	/*
	 * 重置布局和尺寸
	 */
	private void resetState() {
		clipRect.setBounds(0, 0, 0, 0);
		clear();
		laidOut = false;

	}

	/*
	 * 清除选中/待确认状态
	 */
	public final void clear() {
		// -1 means no selection; layout() later sets selectedIndex back to 0.
		previousIndex = selectedIndex = -1;
		itemCount = 0;
		pendingIndex = -1;
		shown = false;
		valid = false;
	}

	/*
	 * 计算项布局位置
	 */
	public final void layout() {
		if (valid) {
			return;
		}
		// Without both renderers nothing is computed and valid stays false, so paint and navigate
		// stay inert.
		if (itemRenderer == null || labelRenderer == null) {
			return;
		}
		titleView = null;
		footerView = null;

		measure();
		int offsetY = 0;
		Rect titleRect = new Rect(0, 0, 0, 0);
		if (titleText != null) {
			titleRect.setBounds(originX + titleInsetLeft + paddingLeft, originY + paddingTop,
					width - titleInsetRight - paddingRight, height - paddingBottom);
			titleView = new TextLayout(itemRenderer, titleText, titleRect, titleAlign);
			titleRect = titleView.drawRegion;
			// Items start below the title, one itemSpacing under its drawn height.
			offsetY = titleRect.height + itemSpacing;
		}
		int footerTop = offsetY;
		boolean emptyList = true;
		for (int i = 0; i < itemCount; i++) {
			int itemH = getItemHeight(i);
			int itemW = getItemWidth(i);
			layout[i * 4 + 2] = itemW;
			layout[i * 4 + 3] = itemH;
			// In mode 0 every item shares one row just below the title, with no stacking.
			if (mode == 0) {
				layout[i * 4 + 1] = titleRect.height + itemSpacing;
			} else {
				layout[i * 4 + 1] = offsetY;
			}
			// Centers each item and then shifts it left by the prefix width; for a width of 200,
			// itemW 60 and prefixWidth 10, x = 100 - 30 - 10 = 60, and paintItems draws the text
			// at 60 + prefixWidth + iconGap.
			layout[i * 4 + 0] = (this.width >> 1) - (itemW >> 1) - prefixWidth;

			// Items with zero width or height keep their box but do not advance the stack, and
			// they do not count as content.
			if (itemH > 0 && itemW > 0) {
				emptyList = false;
				offsetY += itemH + itemSpacing;
			}
		}
		if (offsetY > 0) {
			// This removes the trailing gap twice; with itemSpacing 5 and two items of height 20,
			// offsetY goes 0, 25, 50 and then ends at 40.
			offsetY -= itemSpacing << 1;
		}
		if (footerText != null) {
			// The footer gets whatever is left of the height given through setSize, placed right
			// after the title.
			int remainingH = (height - offsetY) - itemSpacing;
			Rect footerRect = new Rect();
			footerRect.setBounds(originX + footerInsetLeft + paddingLeft, originY + footerTop,
					(width - footerInsetRight) - paddingRight, remainingH);
			footerView = new TextLayout(itemRenderer, footerText, footerRect, footerAlign);
			footerView.applyWidestRegion();
			// If the footer text does not fit on one page, it is built again, narrower by
			// valueWidth, together with the value icon indices.
			if (!footerView.isLastPage()) {
				footerRect.width -= valueWidth;
				footerView = new TextLayout(itemRenderer, footerText, footerRect, icons, valueIndex, valueStyleIndex, 0,
						footerAlign);
			}
			for (int i4 = 0; i4 < itemCount; i4++) {
				// Every item is moved below the footer, so the order from top to bottom is title,
				// footer, items.
				layout[i4 * 4 + 1] += footerView.drawRegion.height + itemSpacing;
			}
		}
		if (emptyList) {
			height = 0;
			if (footerView != null) {
				height += footerView.drawRegion.height;
			}
			if (titleView != null) {
				height += titleView.drawRegion.height + itemSpacing;
			}
		} else {
			// The height is taken from the last item's box; in the two-item example, 25 + 20 + 5 =
			// 50.
			height = layout[(itemCount - 1) * 4 + 1] + layout[(itemCount - 1) * 4 + 3] + itemSpacing;
		}
		totalWidth = width + paddingRight;
		totalHeight = height + paddingBottom;
		selectedIndex = 0;
		animTimer = 500;
		if (!laidOut) {
			// 首次布局：居中后重新布局
			if (centered == 0) {
				// laidOut is set before the recursive call, and valid is still false, so the
				// second pass runs the full layout once with the centered origin and then sets
				// valid.
				originX = (listener.getWidth() >> 1) - (totalWidth >> 1);
				originY = (listener.getHeight() >> 1) - (totalHeight >> 1);
				laidOut = true;
				layout();
				return;
			}
		}
		valid = true;
		shown = true;
	}

	/*
	 * 绘制列表项
	 */
	private void paintItems(ClipGraphics g, int offsetX, int offsetY) {
		// Skips drawing until a layout has completed and while the graphics object is missing.
		if (!shown || !valid || g == null) {
			return;
		}

		// 如果正在出现动画中，调整y坐标
		if (animTimer > 0) {
			// During the appear animation the whole frame is moved up by a value from
			// MenuList.interpolate over 0 to totalHeight, with animTimer out of 500.
			offsetY -= MenuList.interpolate(0, totalHeight, animTimer, 500, 0);
		}

		// 创建外层框架矩形
		Rect frameRect = new Rect(offsetX, offsetY, totalWidth, totalHeight);

		// 调用listener绘制背景框架
		try {
			// Exceptions thrown by the listener's frame drawing are swallowed, so the rest of the
			// list still draws.
			listener.drawFrame(g, frameRect);
		} catch (Exception e) {
			// 忽略异常
		}

		// 设置裁剪区域，限制绘制在列表区域内
		clipRect.setBounds(offsetX, offsetY, totalWidth, totalHeight);
		g.pushClip();
		g.intersectClip(clipRect);

		// 计算前缀图标的偏移量
		int iconOffset = 0;
		if (prefixWidth > 0) {
			iconOffset = prefixWidth + iconGap;
		}

		// 绘制标题和底部文本
		g.translate(offsetX - originX, offsetY - originY);

		if (titleView != null) {
			titleView.paint(g);
		}

		if (footerView != null) {
			footerView.paint(g);
		}

		g.translate(originX - offsetX, originY - offsetY);

		// 绘制列表项
		if (mode == 1) {
			// 绘制所有项
			for (int i = 0; i < itemCount; i++) {
				int labelIndex = itemData[i * 3 + 2];
				if (labelIndex < 0) {
					continue;
				}

				int drawX = offsetX + layout[i * 4 + 0] + iconOffset;
				int drawY = offsetY + layout[i * 4 + 1];

				if (i != selectedIndex) {
				}

				TextRenderer.drawText(g, Engine.getString(labelIndex), drawX, drawY, 0);
			}
		} else {
			// In mode 0 only the selected item is drawn; it relies on selectedIndex being valid,
			// which layout() ensures by setting it to 0.
			int labelIndex = itemData[selectedIndex * 3 + 2];
			if (labelIndex >= 0) {
				int drawX = offsetX + layout[selectedIndex * 4 + 0] + iconOffset;
				int drawY = offsetY + layout[selectedIndex * 4 + 1];

				TextRenderer.drawText(g, Engine.getString(labelIndex), drawX, drawY, 0);
			}
		}

		// 绘制前缀图标
		if (icons != null) {
			if (prefixIndex >= 0) {
				icons.setSequence(prefixIndex);
				// Both icons use the same elapsed time, which tick accumulates.
				icons.advance(elapsed);

				// 计算垂直居中的y偏移
				int yOffset = (prefixHeight - layout[selectedIndex * 4 + 3]) >> 1;

				icons.draw(g, offsetX + layout[selectedIndex * 4 + 0], offsetY + layout[selectedIndex * 4 + 1] - yOffset);
			}

			// 绘制后缀图标
			if (suffixIndex >= 0) {
				icons.setSequence(suffixIndex);
				icons.advance(elapsed);

				// 计算垂直居中的y偏移
				int yOffset = (suffixHeight - layout[selectedIndex * 4 + 3]) >> 1;

				// The suffix is aligned so that its right edge meets the right edge of the item's
				// box.
				icons.draw(g, offsetX + layout[selectedIndex * 4 + 0] + layout[selectedIndex * 4 + 2] - suffixWidth,
						offsetY + layout[selectedIndex * 4 + 1] - yOffset);
			}
		}

		// Restores the clip saved by pushClip; the translates above cancel each other, so this is
		// the only cleanup needed.
		g.popClip();
	}

	/*
	 * 绘制列表框和项目
	 */
	public final void paint(ClipGraphics g) {
		// 绘制列表框
		paintItems(g, originX, 4);

	}

	/*
	 * 添加一个列表项
	 */
	public final void addItem(int type, int id, int labelIndex) {
		// Items beyond the capacity are dropped without notice.
		if (itemCount >= capacity) {
			return;
		}

		// 设置项参数
		int base = itemCount * 3;
		itemData[base + 0] = type; // 项类型
		itemData[base + 1] = id; // 命令编号
		itemData[base + 2] = labelIndex; // 文本/图标序号

		// 增加项计数
		itemCount++;
		// 标记为需要重新布局
		valid = false;
	}

	/*
	 * 处理列表操作
	 */
	public final void navigate(int direction) {
		if (!valid) {
			return;
		}

		// 出现动画未结束时不响应
		if (animTimer > 0) {
			return;
		}

		switch (direction) {
		case 1: // 下一项
			previousIndex = selectedIndex;
			selectedIndex++;

			// Without wrapAround, moving past the end stays on the last item, so previousIndex
			// equals selectedIndex and code 3 is sent instead of 2.
			if (selectedIndex >= itemCount) {
				if (wrapAround) {
					selectedIndex = 0; // 循环回0
				} else {
					selectedIndex = itemCount - 1;
				}
			}

			try {
				if (selectedIndex == previousIndex) {
					// 选中项未变化
					listener.handleCommand(3, itemData[selectedIndex * 3 + 1], -1);
				} else {
					listener.handleCommand(2, itemData[selectedIndex * 3 + 1], -1);
				}
			} catch (Exception e) {
				// 忽略异常
			}
			break;

		case 2: // 上一项
			previousIndex = selectedIndex;
			selectedIndex--;

			if (selectedIndex < 0) {
				if (wrapAround) {
					selectedIndex = itemCount - 1; // 循环到最后一项
				} else {
					selectedIndex = 0;
				}
			}

			try {
				if (selectedIndex == previousIndex) {
					// 选中项未变化
					listener.handleCommand(3, itemData[selectedIndex * 3 + 1], -1);
				} else {
					listener.handleCommand(2, itemData[selectedIndex * 3 + 1], -1);
				}
			} catch (Exception e) {
				// 忽略异常
			}
			break;

		case 0: // 确认
			try {
				// An item without a label only pages through the footer until its last page; after
				// that, confirming sends code 0.
				if (selectedIndex >= 0 && itemData[selectedIndex * 3 + 2] < 0) {
					// 选中项无文本且底部文本未到末页时，先翻页
					if (footerView != null && !footerView.isLastPage()) {
						navigate(3);
						return;
					}
				}

				if (selectedIndex >= 0) {
					listener.handleCommand(0, itemData[selectedIndex * 3 + 1], -1);
				}
			} catch (Exception e) {
				// 忽略异常
			}
			break;

		case 3: // 底部文本下一页
			if (footerView != null) {
				footerView.nextPage();
			}
			break;

		case 4: // 底部文本上一页
			if (footerView != null) {
				footerView.previousPage();
			}
			break;

		case 5: // 执行待确认项的命令
			try {
				if (pendingIndex >= 0) {
					// This case passes pendingIndex itself as the id, not an itemData entry; a
					// negative value sends nothing.
					listener.handleCommand(0, pendingIndex, -1);
				}
			} catch (Exception e) {
				// 忽略异常
			}
			break;
		}

	}

	/*
	 * 推进动画时间
	 */
	public final void tick(int delta) {
		elapsed += delta;
		// 更新动画计时器
		if (animTimer > 0) {
			// A large delta can push the timer below zero; the check after this clamps it to
			// exactly 0.
			animTimer -= delta;
		}
		// 确保计时器不会小于0
		if (animTimer < 0) {
			animTimer = 0;
		}

	}

	/*
	 * 初始化列表 设置列表容量
	 */
	public final void setCapacity(int count) {
		// 清理已分配的资源
		if (itemData != null) {
			// The old item data is discarded, so items must be added again after resizing.
			itemData = null;
		}
		if (layout != null) {
			layout = null;
		}

		// 如果 count > 0，分配新的数组
		if (count > 0) {
			// itemData 分配 count * 3 个 int（每项3个参数）
			itemData = new int[count * 3];
			// layout 分配 count * 4 个 int（每项4个布局数据）
			layout = new int[count * 4];
			capacity = count;
		} else {
			// 如果 count <= 0，清空所有数据
			layout = null;
			itemData = null;
			capacity = 0;
		}
		valid = false;
	}

	/*
	 * 设置绘制模式 0=只绘制选中项，1=绘制全部项
	 */
	public final void setMode(int mode) {
		// 参数校验：只允许0和1，其他值都改为1
		if (mode < 0 || mode >= 2) {
			// Any value outside 0 and 1 is treated as mode 1, where all items are drawn.
			mode = 1;
		}

		// 如果模式发生变化，更新并标记为无效
		if (this.mode != mode) {
			this.mode = mode;
			valid = false;
		}

	}

	/*
	 * 设置列表在屏幕上的位置
	 * 存储列表的 x, y 坐标
	 */
	public final void setOrigin(int x, int y) {
		originX = x;
		originY = y;
	}

	/*
	 * 设置列表的宽度和高度
	 */
	public final void setSize(int w, int h) {
		width = w;
		height = h;
	}

	/*
	 * 设置图标间距和项间距
	 */
	public final void setSpacing(int h, int v) {
		iconGap = h;
		itemSpacing = v;
	}

	/*
	 * 设置列表的文本渲染器
	 */
	public final void setRenderers(TextRenderer text, TextRenderer label) {
		// 如果渲染器发生变化，标记为无效
		if (itemRenderer != text || labelRenderer != label) {
			valid = false;
		}

		itemRenderer = text;
		labelRenderer = label;

	}

	/*
	 * 设置列表事件监听器
	 */
	public final void setListener(TaxiGame listener) {
		// 如果监听器发生变化，标记为无效
		if (this.listener != listener) {
			this.listener = listener;
			valid = false;
		}
	}


	/*
	 * 设置图标动画（SpriteAnimator）
	 */
	public final void setIcons(SpriteAnimator icons) {
		// 如果发生变化，标记为无效
		if (this.icons != icons) {
			this.icons = icons;
			valid = false;
		}
	}

	/*
	 * 设置选中标记和光标
	 */
	public final void setMarkers(int markerIndex, int cursorIndex) {
		// 如果标记改变了，标记为无效
		if (this.markerIndex != markerIndex || this.cursorIndex != cursorIndex) {
			valid = false;
		}

		this.markerIndex = markerIndex;
		this.cursorIndex = cursorIndex;
	}

	/*
	 * 设置值图标
	 */
	public final void setValue(int valueIndex, int valueStyleIndex) {
		// 如果值发生变化，标记为无效
		if (this.valueIndex != valueIndex || this.valueStyleIndex != valueStyleIndex) {
			valid = false;
		}

		this.valueIndex = valueIndex;
		this.valueStyleIndex = valueStyleIndex;

		// 计算值的宽度
		if (valueIndex >= 0) {
			// A non-negative valueIndex requires setIcons to have been called before this, because
			// the width is read from icons.
			icons.setSequence(valueIndex);
			valueWidth = icons.getWidth();
		} else {
			valueWidth = 0;
		}
	}

	/*
	 * 设置前缀/后缀图标
	 */
	public final void setPrefix(int prefixIndex, int extraIndex, int suffixIndex) {
		// 如果任何一个索引改变了，标记为无效
		if (this.prefixIndex != prefixIndex || this.extraIndex != extraIndex || this.suffixIndex != suffixIndex) {
			valid = false;
		}

		this.prefixIndex = prefixIndex;
		this.extraIndex = extraIndex;
		this.suffixIndex = suffixIndex;
	}

	/*
	 * 设置标题的缩进
	 */
	public final void setTitleInsets(int left, int right) {
		// Unlike the index setters, the inset, origin, size and padding setters do not clear
		// valid, so they take effect only at the next layout() that runs.
		titleInsetLeft = left;
		titleInsetRight = right;
	}

	/*
	 * 设置底部文本的缩进
	 */
	public final void setFooterInsets(int left, int right) {
		footerInsetLeft = left;
		footerInsetRight = right;
	}

	/*
	 * 缓存前缀/标记/后缀图标的宽高信息
	 */
	private void measure() {
		prefixHeight = 0;
		prefixWidth = 0;
		suffixHeight = 0;
		suffixWidth = 0;
		markerWidth = 0;

		if (icons != null) {
			// 计算前缀的大小
			if (prefixIndex >= 0) {
				icons.setSequence(prefixIndex);
				prefixWidth = icons.getWidth();
				prefixHeight = icons.getHeight();
			}

			// 计算后缀的大小
			if (suffixIndex >= 0) {
				icons.setSequence(suffixIndex);
				suffixWidth = icons.getWidth();
				suffixHeight = icons.getHeight();
			}

			// 计算标记的宽度
			if (markerIndex >= 0) {
				icons.setSequence(markerIndex);
				markerWidth = icons.getWidth();
			}

			// The cursor's size is not stored; this call only leaves the icons on the cursor
			// sequence.
			if (cursorIndex >= 0) {
				icons.setSequence(cursorIndex);
			}
		}
	}

	/*
	 * 设置列表内边距
	 */
	public final void setPadding(int left, int right, int top, int bottom) {
		paddingLeft = left;
		paddingRight = right;
		paddingTop = top;
		paddingBottom = bottom;
	}

}
