/*
 * Places and animates a sprite cut from an image and an optional sheet of frames and timed
 * sequences. A sequence of -1 means a still frame chosen by frameIndex. advance turns elapsed
 * ticks into a sequence frame, and only when that frame changes does it refresh frameIndex, the
 * two cached rectangles and the flip flags. draw reuses the cached clipRect unless asked to draw
 * elsewhere. Transform bits: 1 flips vertically, 2 flips horizontally, 4 plays in reverse, and 8
 * hides the sprite.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteAnimator {
	public Image image;
	public TileData sheet;
	public Rect drawRect;
	public Rect clipRect;
	public Rect frameRect;
	public int transform;
	public int sequence;
	public int sequenceFrame;
	public int frameIndex;
	public int startTime;
	public int x;
	public int y;
	public int flags;
	public int tick;

	/**
	 * Starts as a still frame at 0,0, with the rectangles and flags computed at once so getWidth
	 * and draw work before any sequence is set.
	 */
	public SpriteAnimator(final Image image, final TileData tileData) {
		this.drawRect = new Rect();
		this.frameRect = new Rect();
		this.clipRect = new Rect();
		this.image = image;
		this.sheet = tileData;
		this.sequence = -1;
		this.updateFrameRect();
		this.updateClipRect();
		this.updateFlags();
	}

	public final int getWidth() {
		return this.frameRect.width;
	}

	public final int getHeight() {
		return this.frameRect.height;
	}

	/**
	 * Without a sheet, the bounds are the whole image. Otherwise a still frame uses its own anchor
	 * and size, and a sequence uses the group's. Flips mirror the anchor: width 20 with anchor 3
	 * becomes 16.
	 */
	private void placeFrame(final Rect rect, final int posX, final int posY) {
		if (this.sheet == null) {
			rect.setBounds(posX, posY, this.image.getWidth(), this.image.getHeight());
			return;
		}
		int anchorX;
		int anchorY;
		short width;
		short height;
		if (this.sequence == -1) {
			anchorX = this.sheet.frameAnchorX[this.frameIndex];
			anchorY = this.sheet.frameAnchorY[this.frameIndex];
			width = this.sheet.frameWidth[this.frameIndex];
			height = this.sheet.frameHeight[this.frameIndex];
		} else {
			anchorX = this.sheet.groupAnchorX[this.sequence];
			anchorY = this.sheet.groupAnchorY[this.sequence];
			width = this.sheet.groupWidth[this.sequence];
			height = this.sheet.groupHeight[this.sequence];
		}
		if ((this.transform & 0x2) != 0x0) {
			anchorX = width - 1 - anchorX;
		}
		if ((this.transform & 0x1) != 0x0) {
			anchorY = height - 1 - anchorY;
		}
		rect.setBounds(posX - anchorX, posY - anchorY, width, height);
	}

	/**
	 * The anchor is taken relative to the frame's trimmed area. Inside a sequence, the frame's own
	 * flip bits mirror it first and the group offsets then shift it. The sprite transform flips it
	 * last.
	 */
	private void placeClip(final Rect rect, final int posX, final int posY) {
		if (this.sheet == null) {
			rect.setBounds(posX, posY, this.image.getWidth(), this.image.getHeight());
			return;
		}
		int anchorX = this.sheet.frameAnchorX[this.frameIndex] - this.sheet.offsetX[this.frameIndex];
		int anchorY = this.sheet.frameAnchorY[this.frameIndex] - this.sheet.offsetY[this.frameIndex];
		final short width = this.sheet.width[this.frameIndex];
		final short height = this.sheet.height[this.frameIndex];
		if (this.sequence != -1) {
			if ((this.sheet.groupFrameFlags[this.sequence][this.sequenceFrame] & 0x2) != 0x0) {
				anchorX = width - 1 - anchorX;
			}
			if ((this.sheet.groupFrameFlags[this.sequence][this.sequenceFrame] & 0x1) != 0x0) {
				anchorY = height - 1 - anchorY;
			}
			anchorX -= this.sheet.groupOffsetX[this.sequence][this.sequenceFrame];
			anchorY -= this.sheet.groupOffsetY[this.sequence][this.sequenceFrame];
		}
		if ((this.transform & 0x2) != 0x0) {
			anchorX = width - 1 - anchorX;
		}
		if ((this.transform & 0x1) != 0x0) {
			anchorY = height - 1 - anchorY;
		}
		rect.setBounds(posX - anchorX, posY - anchorY, width, height);
	}

	/**
	 * An out-of-range sequence becomes a still frame. sequenceFrame takes the current frameIndex
	 * so updateFrameIndex keeps that frame.
	 */
	private void startSequence(int sequence, final int startTime) {
		if (sequence < 0 || sequence >= this.sheet.groupTotal) {
			sequence = -1;
		}
		if (sequence == -1) {
			this.sequence = sequence;
			this.sequenceFrame = this.frameIndex;
			this.startTime = startTime;
			this.updateFrameRect();
			this.updateClipRect();
			this.updateFlags();
			return;
		}
		this.sequenceFrame = 0;
		this.startTime = startTime;
		this.sequence = sequence;
		// advance refreshes state only on a frame change, so the updates after it are needed when
		// the computed frame happens to equal 0.
		this.advance(this.tick);
		this.updateFrameIndex();
		this.updateFrameRect();
		this.updateClipRect();
		this.updateFlags();
	}

	public final void setSequence(final int sequence) {
		this.startSequence(sequence, 0);
	}

	public final boolean advance(final int tick) {
		if (this.sequence == -1) {
			return false;
		}
		final int previousFrame = this.sequenceFrame;
		this.tick = tick;
		// the low six bits of the group flags give frames per second, bit 6 marks a looping sequence
		int frame = (this.tick - this.startTime) * (this.sheet.groupFlags[this.sequence] & 0x3F) / 1000;
		if ((this.transform & 0x4) != 0x0) {
			frame = this.sheet.groupSizes[this.sequence] - frame - 1;
		}
		if ((this.sheet.groupFlags[this.sequence] & 0x40) != 0x0) {
			final int frameCount = this.sheet.groupSizes[this.sequence];
			if (frame < 0) {
				// Wraps negative frames backward. With 4 frames, -1 gives 3 and -2 gives 2.
				this.sequenceFrame = (frame + 1) % frameCount + frameCount - 1;
			} else {
				this.sequenceFrame = frame % frameCount;
			}
		} else if (frame < 0) {
			this.sequenceFrame = 0;
		} else if (frame >= this.sheet.groupSizes[this.sequence]) {
			this.sequenceFrame = this.sheet.groupSizes[this.sequence] - 1;
		} else {
			this.sequenceFrame = frame;
		}
		if (previousFrame != this.sequenceFrame) {
			this.updateFrameIndex();
			this.updateFrameRect();
			this.updateClipRect();
			this.updateFlags();
			return true;
		}
		return false;
	}

	public final boolean draw(final ClipGraphics clipGraphics, final int drawX, final int drawY) {
		// Transform bit 8 hides the sprite.
		if ((this.transform & 0x8) != 0x0) {
			return false;
		}
		// drawRect is a scratch copy, so shifting it here never disturbs the cached clipRect.
		this.drawRect.copyFrom(this.clipRect);
		if (drawX != this.x || drawY != this.y) {
			this.placeClip(this.drawRect, drawX, drawY);
		}
		boolean drawn;
		if (this.sheet == null) {
			if (this.flags == 0) {
				drawn = clipGraphics.drawImage(this.image, this.drawRect.left, this.drawRect.top);
			} else {
				drawn = clipGraphics.drawImageFlipped(this.image, this.drawRect.left, this.drawRect.top, this.flags);
			}
		} else {
			// Frame flag 4 skips drawing that frame of the sequence.
			if (this.sequence != -1 && (this.sheet.groupFrameFlags[this.sequence][this.sequenceFrame] & 0x4) != 0x0) {
				return false;
			}
			if (this.sequence != -1) {
				this.drawRect.left -= this.sheet.groupAnchorX[this.sequence];
				this.drawRect.top -= this.sheet.groupAnchorY[this.sequence];
			}
			if (this.flags == 0) {
				drawn = clipGraphics.drawImageRegion(this.image, this.drawRect.left, this.drawRect.top, this.drawRect.width, this.drawRect.height, this.sheet.srcX[this.frameIndex], this.sheet.srcY[this.frameIndex]);
			} else {
				drawn = clipGraphics.drawImageRegionFlipped(this.image, this.drawRect.left, this.drawRect.top, this.drawRect.width, this.drawRect.height, this.sheet.srcX[this.frameIndex], this.sheet.srcY[this.frameIndex], this.flags);
			}
		}
		return drawn;
	}

	private void updateFrameRect() {
		this.placeFrame(this.frameRect, this.x, this.y);
	}

	private void updateClipRect() {
		this.placeClip(this.clipRect, this.x, this.y);
	}

	private void updateFrameIndex() {
		if (this.sequence == -1) {
			this.frameIndex = this.sequenceFrame;
			return;
		}
		this.frameIndex = this.sheet.groupIds[this.sequence][this.sequenceFrame];
	}

	/**
	 * The top bit means a horizontal flip and 0x40000000 a vertical flip. Inside a sequence, the
	 * transform and the frame's own flip are combined by XOR, so two flips cancel.
	 */
	private void updateFlags() {
		this.flags = 0;
		if (this.sheet == null || this.sequence == -1) {
			if ((this.transform & 0x2) != 0x0) {
				this.flags |= Integer.MIN_VALUE;
			}
			if ((this.transform & 0x1) != 0x0) {
				this.flags |= 0x40000000;
			}
		} else {
			final byte frameFlags = this.sheet.groupFrameFlags[this.sequence][this.sequenceFrame];
			final boolean flipX = (this.transform & 0x2) != 0x0;
			final int frameFlipX = (frameFlags & 0x2) != 0x0 ? 1 : 0;
			if (((flipX ? 1 : 0) ^ frameFlipX) != 0x0) {
				this.flags |= Integer.MIN_VALUE;
			}
			final boolean flipY = (this.transform & 0x1) != 0x0;
			final int frameFlipY = ((frameFlags & 0x1) != 0x0) ? 1 : 0;
			if (((flipY ? 1 : 0) ^ frameFlipY) != 0x0) {
				this.flags |= 0x40000000;
			}
		}
	}
}
