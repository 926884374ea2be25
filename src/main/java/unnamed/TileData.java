/*
 * Reads one binary table from a DataInputStream in a fixed order. A four-byte header is followed
 * by ten per-frame short columns, then, if the group count is positive, six per-group columns and
 * each group's lists of ids, flags and x/y offsets. Each column holds every entry of one field
 * before the next field begins, so this read order must match the data exactly. Shorts go through
 * Engine.swapBytes when the header asks for it, and the stream is left open for the caller.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class TileData {
    public short[] srcX;
    public short[] srcY;
    public short[] width;
    public short[] height;
    public short[] offsetX;
    public short[] offsetY;
    public short[] frameWidth;
    public short[] frameHeight;
    public short[] frameAnchorX;
    public short[] frameAnchorY;
    public short[] groupWidth;
    public short[] groupHeight;
    public short[] groupAnchorX;
    public short[] groupAnchorY;
    public short[] groupSizes;
    public byte[] groupFlags;
    public short[][] groupIds;
    public byte[][] groupFrameFlags;
    public byte[][] groupOffsetX;
    public byte[][] groupOffsetY;
    public short frameTotal;
    public byte groupTotal;

    public TileData(DataInputStream dis) throws IOException {
        // Three header bytes are skipped. A fourth byte of 0 turns on swapping for every short
        // read below.
        dis.readByte();
        dis.readByte();
        dis.readByte();
        boolean needsSwap = dis.readByte() == 0;
        this.frameTotal = (short) dis.readByte();
        // Not masked, so header values 128 to 255 read as negative and no group arrays are
        // created.
        this.groupTotal = (byte) dis.readByte();
        // readByte sign-extends, so a count byte of 200 arrives as -56. Masking with 255 restores
        // 200, which allows up to 255 frames.
        if (this.frameTotal < 0) {
            this.frameTotal = (short) (this.frameTotal & 255);
        }
        this.srcX = new short[this.frameTotal];
        this.srcY = new short[this.frameTotal];
        this.width = new short[this.frameTotal];
        this.height = new short[this.frameTotal];
        this.offsetX = new short[this.frameTotal];
        this.offsetY = new short[this.frameTotal];
        this.frameWidth = new short[this.frameTotal];
        this.frameHeight = new short[this.frameTotal];
        this.frameAnchorX = new short[this.frameTotal];
        this.frameAnchorY = new short[this.frameTotal];
        // Each loop reads one whole column of frameTotal shorts.
        for (int i = 0; i < this.frameTotal; i++) {
            this.srcX[i] = dis.readShort();
        }
        for (int i2 = 0; i2 < this.frameTotal; i2++) {
            this.srcY[i2] = dis.readShort();
        }
        for (int i3 = 0; i3 < this.frameTotal; i3++) {
            this.width[i3] = dis.readShort();
        }
        for (int i4 = 0; i4 < this.frameTotal; i4++) {
            this.height[i4] = dis.readShort();
        }
        for (int i5 = 0; i5 < this.frameTotal; i5++) {
            this.offsetX[i5] = dis.readShort();
        }
        for (int i6 = 0; i6 < this.frameTotal; i6++) {
            this.offsetY[i6] = dis.readShort();
        }
        for (int i7 = 0; i7 < this.frameTotal; i7++) {
            this.frameWidth[i7] = dis.readShort();
        }
        for (int i8 = 0; i8 < this.frameTotal; i8++) {
            this.frameHeight[i8] = dis.readShort();
        }
        for (int i9 = 0; i9 < this.frameTotal; i9++) {
            this.frameAnchorX[i9] = dis.readShort();
        }
        for (int i10 = 0; i10 < this.frameTotal; i10++) {
            this.frameAnchorY[i10] = dis.readShort();
        }
        // Swapping waits until all ten columns are read, because they sit back to back in the
        // stream.
        if (needsSwap) {
            for (int i11 = 0; i11 < this.frameTotal; i11++) {
                this.srcX[i11] = Engine.swapBytes(this.srcX[i11]);
                this.srcY[i11] = Engine.swapBytes(this.srcY[i11]);
                this.width[i11] = Engine.swapBytes(this.width[i11]);
                this.height[i11] = Engine.swapBytes(this.height[i11]);
                this.offsetX[i11] = Engine.swapBytes(this.offsetX[i11]);
                this.offsetY[i11] = Engine.swapBytes(this.offsetY[i11]);
                this.frameWidth[i11] = Engine.swapBytes(this.frameWidth[i11]);
                this.frameHeight[i11] = Engine.swapBytes(this.frameHeight[i11]);
                this.frameAnchorX[i11] = Engine.swapBytes(this.frameAnchorX[i11]);
                this.frameAnchorY[i11] = Engine.swapBytes(this.frameAnchorY[i11]);
            }
        }
        // With a group count of 0 or less, every group field stays null and nothing more is read.
        if (this.groupTotal > 0) {
            this.groupWidth = new short[this.groupTotal];
            this.groupHeight = new short[this.groupTotal];
            this.groupAnchorX = new short[this.groupTotal];
            this.groupAnchorY = new short[this.groupTotal];
            this.groupSizes = new short[this.groupTotal];
            this.groupFlags = new byte[this.groupTotal];
            for (int i12 = 0; i12 < this.groupTotal; i12++) {
                this.groupWidth[i12] = dis.readShort();
            }
            for (int i13 = 0; i13 < this.groupTotal; i13++) {
                this.groupHeight[i13] = dis.readShort();
            }
            for (int i14 = 0; i14 < this.groupTotal; i14++) {
                this.groupAnchorX[i14] = dis.readShort();
            }
            for (int i15 = 0; i15 < this.groupTotal; i15++) {
                this.groupAnchorY[i15] = dis.readShort();
            }
            // Sizes are unsigned bytes from 0 to 255 and flags are signed bytes. Neither passes
            // through swapBytes.
            for (int i16 = 0; i16 < this.groupTotal; i16++) {
                this.groupSizes[i16] = (short) (dis.readByte() & 255);
            }
            for (int i17 = 0; i17 < this.groupTotal; i17++) {
                this.groupFlags[i17] = (byte) dis.readByte();
            }
            if (needsSwap) {
                for (int i18 = 0; i18 < this.groupTotal; i18++) {
                    this.groupWidth[i18] = Engine.swapBytes(this.groupWidth[i18]);
                    this.groupHeight[i18] = Engine.swapBytes(this.groupHeight[i18]);
                    this.groupAnchorX[i18] = Engine.swapBytes(this.groupAnchorX[i18]);
                    this.groupAnchorY[i18] = Engine.swapBytes(this.groupAnchorY[i18]);
                }
            }
            this.groupIds = new short[this.groupTotal][];
            this.groupFrameFlags = new byte[this.groupTotal][];
            this.groupOffsetX = new byte[this.groupTotal][];
            this.groupOffsetY = new byte[this.groupTotal][];
            // Each group's lists come one group after another, as four blocks of groupSize bytes:
            // ids, flags, x offsets, y offsets.
            for (int j = 0; j < this.groupTotal; j++) {
                short groupSize = this.groupSizes[j];
                this.groupIds[j] = new short[groupSize];
                this.groupFrameFlags[j] = new byte[groupSize];
                this.groupOffsetX[j] = new byte[groupSize];
                this.groupOffsetY[j] = new byte[groupSize];
                for (int k = 0; k < groupSize; k++) {
                    // Ids are unsigned, from 0 to 255. Flags and offsets stay signed, so offsets
                    // run from -128 to 127.
                    this.groupIds[j][k] = (short) (dis.readByte() & 255);
                }
                for (int k2 = 0; k2 < groupSize; k2++) {
                    this.groupFrameFlags[j][k2] = (byte) dis.readByte();
                }
                for (int k3 = 0; k3 < groupSize; k3++) {
                    this.groupOffsetX[j][k3] = (byte) dis.readByte();
                }
                for (int k4 = 0; k4 < groupSize; k4++) {
                    this.groupOffsetY[j][k4] = (byte) dis.readByte();
                }
            }
        }
    }
}
