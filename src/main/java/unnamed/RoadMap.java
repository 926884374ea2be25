/*
 * Holds a 128-by-128 grid of packed tile shorts (low 7 bits a shape type, bits 7–8 a quarter-turn
 * rotation, bits 9–14 a base height level, bit 15 a flag set at load for some types) and a table
 * of placed entries, both filled by load from one little-endian byte array. heightAt turns a 16.16
 * world position, one cell being 65536, into a surface height from the tile's shape, and canStep
 * compares two such heights against threshold to decide whether a cell can be entered from a
 * neighbour. computeDistances spreads step counts outward from a source through those steps,
 * possibly across several calls, and nextStepTowardSource walks back down them. The track methods
 * follow a rotated direction from cell to cell and give in-cell positions per lane. castVisibility
 * marches rays through the grid into the 32-by-32 visibleRows window and lists the reached cells.
 */
package unnamed;

public final class RoadMap
{
	/**
	 * One short per cell, indexed x + (y << 7) with x and y in 0..127.
	 */
	private short[] tiles;
	
	public int[] visibleRows;// 每行可见格子的位掩码
	
	private short[] distances;// 到达源点或道具的距离
	
	/**
	 * Two cell lists; slot 0 of each holds the count and slots 1..8191 the cells, and a count of
	 * 32767 marks a list that overflowed.
	 */
	private int[][] frontier;// 扩展的边缘点（用于计算距离）
	
	public int sourceCell;// 源点格子编号（-1 表示使用条目中的起点，-2 表示尚未计算）
	
	private int frontierSide;// 边缘点利用双缓冲扩展（0<--1<--0）
	
	public boolean dirty;// 距离计算尚未完成
	
	/**
	 * Compared in canStep against a height difference in 16.16 units; resetThreshold sets it to
	 * 8192, an eighth of a cell.
	 */
	public int threshold;// 可通行的高度差阈值
	
	/**
	 * Length of entries after load, and the bound used by getEntry and by the -1 source seeding.
	 */
	public int entryCount;
	
	public FrameInfo entries[] = null;// 条目信息（前15个为车）
	
	private void clearEntries()
	{
		entryCount = 0;
		entries = null;
	}
	
	public RoadMap()
	{
		tiles = new short[16384];
		visibleRows = new int[32];
		distances = new short[16384];
		frontier = new int[2][8192];
		sourceCell = -2;
		dirty = false;
		clearEntries();
		resetThreshold();
	}
	
	/**
	 * Reads the little-endian 32-bit value at an int index, so index 3 covers bytes 12..15.
	 */
	private static int readInt(int index, byte[] data)
	{
		index <<= 2;
		return 0 
		| (data[index + 0] & 255) << 0 
		| (data[index + 1] & 255) << 8
		| (data[index + 2] & 255) << 16
		| (data[index + 3] & 255) << 24;
	}
	
	/**
	 * Reads the little-endian 16-bit value at a short index; the high byte's sign survives the
	 * cast to short.
	 */
	private static short readShort(int index, byte[] data)
	{
		index <<= 1;
		return (short) (0
		| (data[index + 0] & 255) << 0 
		| (data[index + 1] & 255) << 8);
	}
	
	/**
	 * Tiles start at byte 16, and 16384 shorts later the entry section begins at int index 8196
	 * (byte 32784); data shorter than that plus every record makes the reads throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public final void load(byte data[])
	{
		for(int i = 0; i < 16384; i++)
		{
			tiles[i] = readShort(i + 8, data);
			// Types 18–25 and 29–31 get bit 15, which canStep refuses to step from and
			// castVisibility never treats as a blocking rise; type 27 becomes 26 with rotation and
			// height bits kept.
			switch ((tiles[i] & 127))
			{
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 29:
			case 30:
			case 31:
				tiles[i] |= 0x8000;
				break;
			
			case 27:
				tiles[i] &= ~0x7f;
				tiles[i] |= 0x1a;
				break;
			
			default:
				break;
			}
		}
		// The count sits right after the tiles; each record is 19 ints and the int at record
		// offset 3 is its type. This pass only counts records whose type is not 4.
		int cursor = 8196;
		entryCount = readInt(cursor++, data);
		int nonCarCount = 0;
		for(int t = 0; t < entryCount; t++)
		{
			if(readInt(cursor + 3, data) != 4)
				nonCarCount++;
			cursor += 19;
		}
		
		// The file records are wrapped by 15 leading and 4 trailing slots, so 3 records of other
		// types give entryCount 22 and fill slots 15..17.
		if((entryCount = 15 + nonCarCount + 4) > 0)
		{
			// Rewinds to the first record; the while below skips type-4 records, so slot j takes
			// the next record of any other type.
			cursor = 8197;
			entries = new FrameInfo[entryCount];
			int stringIndex = 0;
			for(int j = 15; j < 15 + nonCarCount; j++)
			{
				entries[j] = new FrameInfo();
				while(readInt(cursor + 3, data) == 4)
					cursor += 19;
				
				entries[j].originX = readInt(cursor, data);
				entries[j].originY = readInt(cursor + 1, data);
				entries[j].type = readInt(cursor + 3, data);
				entries[j].index = j;
				entries[j].id = readInt(cursor + 6, data);
				// The label is the 32 bytes at record int offset 7, decoded with the platform
				// default charset; records of type 2 instead take strings 197, 198 and so on from
				// Engine.getString in file order.
				entries[j].label = new String(data, (cursor + 7) << 2, 32);
				if(entries[j].type == 2)
				{
					entries[j].label = Engine.getString(197 + stringIndex);
					stringIndex++;
				}
				entries[j].kind = readInt(cursor + 15, data);
				cursor += 19;
			}
			
			// Slots 0..14 are placeholders of type 4 parked at originX -262144, four cells left of
			// the map; type-4 records in the file are never copied.
			for(int k = 0; k < 15; k++)
			{
				entries[k] = new FrameInfo();
				entries[k].originX = -262144;
				entries[k].originY = 0;
				entries[k].type = 4;
				entries[k].index = k;
				entries[k].id = 0;
				entries[k].label = new StringBuffer("车 ").append(k).toString();
				entries[k].kind = 0;
			}
			
			// The last four slots are the same kind of placeholder but with type -1.
			for(int l = entryCount - 4; l < entryCount; l++)
			{
				entries[l] = new FrameInfo();
				entries[l].originX = -262144;
				entries[l].originY = 0;
				entries[l].type = -1;
				entries[l].index = l;
				entries[l].id = 0;
				entries[l].label = new StringBuffer("车 ").append(l).toString();
				entries[l].kind = 0;
			}
			
		} else
		{
			entries = null;
		}
		resetThreshold();
	}
	
	private int tileFlagsAt(int x, int y)
	{
		return getTile(x + (y << 7));
	}
	
	/**
	 * Any index outside 0..16383 reads as 0, the empty tile, so callers can probe past the map
	 * edge.
	 */
	public final int getTile(int index)
	{
		if(index < 0 || index >= 16384)
			return 0;
		if(tiles == null)
			return 0;
		else
			return tiles[index];
	}
	
	public final void setTile(int index, int value)
	{
		if(index < 0 || index >= 16384)
			return;
		if(tiles == null)
		{
			return;
		} else
		{
			tiles[index] = (short)value;
			return;
		}
	}
	
	/**
	 * Positions off the map, on an empty tile or of an unlisted type return 536870912, far above
	 * any real surface, so canStep and the ray test treat them as walls.
	 */
	public final int heightAt(int x, int y)
	{
		if(x < 0 || y < 0 || x > 8388608 || y > 8388608)
			return 536870912;
		// mx and my are offsets from the cell centre in -32768..32767; the rotation switch turns
		// them into lx and ly in roughly 0..65536 in the tile's own unrotated frame.
		int mx = (x & 0xffff) - 32768;
		int my = (y & 0xffff) - 32768;
		int block;
		if((block = tileFlagsAt(x >> 16, y >> 16)) == 0)
			return 536870912;
		int type = (block >> 0) & 0x7f;
		// Each height level is 16384, so a tile at level 5 sits at 81920, one and a quarter cells.
		int height = ((block >> 9) & 0x3f) << 14;
		int lx;
		int ly;
		// 按格子的旋转方向换算到格内局部坐标
		switch((block >> 7) & 0x3)
		{
		case 1:
			lx = my + 32768;
			ly = -mx + 32768;
			break;
		case 2:
			lx = -mx + 32768;
			ly = -my + 32768;
			break;
		case 3:
			lx = -my + 32768;
			ly = mx + 32768;
			break;
		default:
			lx = mx + 32768;
			ly = my + 32768;
			break;
		}
		switch(type)
		{
		case 0:
		case 77:
			return height;
		
		case 1:
		case 7:
		case 8:
		case 9:
			return height;
		
		case 2:
			if(lx > 16384)
				return height;
			return height + 900;
		
		case 3:
		case 4:
		case 28:
			return height + 900;
		
		// These types leave the switch for the shared slope at the end, which rises by a quarter
		// of ly and adds a 900 lip where lx is at most 16384; types 11 and 13 mirror lx first so
		// the lip lands on the other side.
		case 5:
		case 10:
		case 12:
		case 35:
			break;
		
		case 6:
			if(lx <= 16384 && ly <= 16384)
				return height + 900;
			else
				return height;
		
		case 11:
		case 13:
			lx = 65536 - lx;
			break;
		
		// Types 15 and 17 mirror lx and fall through to 14 and 16, which keep the same lip but
		// rise by half of ly, twice the shared slope.
		case 15:
		case 17:
			lx = 65536 - lx;
		case 14:
		case 16:
			return height + Engine.fixedMul(32768, ly) + ((lx > 16384) ? 0 : 900);
		
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
			return height + 196608;
		
		// Dome: mx is reused for the squared distance from the centre, with no lift beyond 32768;
		// taking fixedMul and fixedDiv as 16.16 operations, at the centre mx is 0, the product is
		// 4096 and dividing by one half gives a lift of 8192.
		case 26:
		case 27:
			mx = Engine.fixedMul(lx - 32768, lx - 32768) + Engine.fixedMul(ly - 32768, ly - 32768);
			if(mx > 32768)
				return height;
			else
				return height + Engine.fixedDiv(Engine.fixedMul(8192, 32768 - mx), 32768);
		
		// Below lx 8192 only the lip applies, past 49152 the surface is a full cell up, and
		// between them the height follows a linear expression in lx.
		case 29:
			if(lx < 8192)
				return height + 900;
			if(lx > 49152)
				return height + 65536 + 900;
			else
				return height + (Engine.fixedMul(40960, (lx - 8192) << 1) + 32768) + 900;
		
		// Type 31 mirrors lx and shares type 30's test: the strip near low lx and the regions
		// under the ly-dependent lines keep +900, and the rest rises a full cell.
		case 31:
			lx = 65536 - lx;
		case 30:
			if(lx <= 16384)
				height += 900;
			else
			if(ly >= 16384 && ly <= 49152 && lx - 16384 <= (ly - 16384) >> 1)
				height += 900;
			else
			if(ly >= 49152 && lx - 32768 < (ly - 65536) + 16384)
				height += 900;
			else
				height += 65536 + 900;
			return height;
		
		case 32:
			return height;
		
		case 33:
			return height - Engine.fixedMul(4096, ly);
		
		case 34:
			return height - 4096;
		
		case 36:
		case 37:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
			return height + 16384;
		
		case 38:
		case 52:
		case 53:
		case 54:
			return height + 16384 + 8192;
		
		case 39:
		case 40:
		case 55:
		case 56:
		case 57:
		case 58:
		case 59:
		case 60:
			return height + 32768;
		
		case 41:
		case 61:
		case 62:
		case 63:
			return height + 32768 + 8192;
		
		case 42:
		case 43:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
			return height + 32768 + 16384;
		
		case 44:
		case 70:
		case 71:
		case 72:
			return height + 65536;
		
		case 45:
		case 73:
		case 74:
		case 75:
			return height + 65536 + 65536 + 16384 + 8192;
		
		case 76:
			if(lx > 49152)
				return height + 900;
			if(lx >= 35635 && lx <= 47513)
				if(ly >= 11468 && ly <= 47513)
					height += Engine.fixedMul(ly - 11468, 19958);
				else
				if(ly >= 47513 && ly <= 20971)
					height += 9011;
			return height;
		
		case 78:
			return height + Engine.fixedMul(32768, ly);
		
		// Ring pieces: 80 and 82 shift lx and 81 and 82 shift ly by a cell, so the squared
		// distance is measured from a point one cell away; the band between radius one quarter
		// (squared 4096) and 1.75 (squared 200704) is flat, and everything else gets the 900 lip.
		case 79:
		case 80:
		case 81:
		case 82:
			if(type == 80 || type == 82)
				lx += 65536;
			if(type == 81 || type == 82)
				ly += 65536;
			int result;
			if((result = Engine.fixedMul(lx, lx) + Engine.fixedMul(ly, ly)) < 4096 || result > 200704)
				return height + 900;
			else
				return height;
		
		default:
			return 536870912;
		}
		return height + Engine.fixedMul(16384, ly) + ((lx > 16384) ? 0 : 900);
	}
	
	public final FrameInfo getEntry(int index)
	{
		if(index >= 0 && index < entryCount)
			return entries[index];
		return null;
	}
	
	/**
	 * Cells outside the grid read as 32767, the same as an unreached cell, so relaxCell never
	 * takes a distance from beyond the edge.
	 */
	public final short getDistance(int x, int y)
	{
		if(x >= 0 && x < 128 && y >= 0 && y < 128)
			return distances[x + (y << 7)];
		return 32767;
	}
	
	private void setDistance(int x, int y, int value)
	{
		if(x >= 0 && x < 128 && y >= 0 && y < 128)
		{
			distances[x + (y << 7)] = (short)value;
			return;
		}
	}
	
	// 判断能否从格子(x, y)走到格子(toX, toY)：起点须可通行，且高度差不超过阈值
	private boolean canStep(int x, int y, int toX, int toY)
	{
		int flags;
		if(((flags = getTile(x + (y << 7))) & 0x8000) == 0 && flags != 0)
		{
			if(getTile(toX + (toY << 7)) == 0)
				return false;
			// Heights are sampled a sixteenth of a cell either side of the shared border: for
			// columns 3 and 4 the midpoint is 4 << 16 = 262144 and the samples fall at 258048 and
			// 266240.
			int fromCenterX = (x << 16) + 32768;
			int fromCenterY = (y << 16) + 32768;
			int toCenterX = (toX << 16) + 32768;
			int toCenterY = (toY << 16) + 32768;
			int midX = fromCenterX + toCenterX >> 1;
			int midY = fromCenterY + toCenterY >> 1;
			int nearFromX = (midX << 3) - midX + fromCenterX >> 3;
			int nearFromY = (midY << 3) - midY + fromCenterY >> 3;
			int toHeight = heightAt((midX << 3) - midX + toCenterX >> 3, (midY << 3) - midY + toCenterY >> 3);
			// The step fails only when the from side is at least threshold above the target side,
			// so a climb of any size passes while a drop of 8192 or more does not.
			if(heightAt(nearFromX, nearFromY) < toHeight + threshold)
				return true;
			return false;
		}
		return false;
	}
	
	/**
	 * Sets the cell to one more than the first neighbour, in +x, -x, +y, -y order, that is at
	 * least two lower and from which canStep allows moving into this cell; empty cells are never
	 * changed, and the return value says whether the cell changed.
	 */
	private boolean relaxCell(int x, int y)
	{
		if(tileFlagsAt(x, y) == 0)
			return false;
		if(getDistance(x + 1, y) < getDistance(x, y) - 1 && canStep(x + 1, y, x, y))
		{
			setDistance(x, y, getDistance(x + 1, y) + 1);
			return true;
		}
		if(getDistance(x - 1, y) < getDistance(x, y) - 1 && canStep(x - 1, y, x, y))
		{
			setDistance(x, y, getDistance(x - 1, y) + 1);
			return true;
		}
		if(getDistance(x, y + 1) < getDistance(x, y) - 1 && canStep(x, y + 1, x, y))
		{
			setDistance(x, y, getDistance(x, y + 1) + 1);
			return true;
		}
		if(getDistance(x, y - 1) < getDistance(x, y) - 1 && canStep(x, y - 1, x, y))
		{
			setDistance(x, y, getDistance(x, y - 1) + 1);
			return true;
		}
		return false;
	}
	
	/**
	 * A call with the current source only resumes unfinished work, while a new source discards all
	 * distances and reseeds. With maxPasses above zero it stops after that many passes and leaves
	 * dirty set, so work can be spread over calls; zero or less runs until a pass changes nothing.
	 */
	public final void computeDistances(int source, int maxPasses)
	{
		if(distances == null)
			return;
		if(sourceCell == source && !dirty)
			return;
		if(sourceCell != source)
		{
			sourceCell = source;
			dirty = true;
			for(int i = 0; i < 16384; i++)
				distances[i] = 32767;
			if(source == -1)
			{
				for(int i = 0; i < entryCount; i++)
				{
					if(entries[i].type == 1)
					{
						// (originY >> 9 & 0x3f80) is the cell row already shifted left by 7:
						// originY 360448, 5.5 cells, gives 704, masked to 640 = 5 << 7.
						int cell = (entries[i].originX >> 16) + (entries[i].originY >> 9 & 0x3f80);
						distances[cell] = 0;
					}
				}
			} else
			{
				distances[source] = 0;
			}
			// The overflow mark on list 1 makes the first pass, which reads list 1, scan the whole
			// grid.
			frontier[0][0] = 0;
			frontier[1][0] = 32767;
			frontierSide = 0;
		}
		int passes = 0;
		boolean changed;
		do
		{
			changed = false;
			// 上一轮边缘点溢出时全图扫描
			if(frontier[1 - frontierSide][0] == 32767)
			{
				for(int x = 0; x < 128; x++)
				{
					for(int y = 0; y < 128; y++)
					{
						if(relaxCell(x, y))
						{
							changed = true;
							// Appends while fewer than 8191 cells are stored; the next change sets
							// the overflow mark, which makes the following pass a full scan.
							if(frontier[frontierSide][0] < 8191)
							{
								frontier[frontierSide][0]++;
								frontier[frontierSide][frontier[frontierSide][0]] = x + (y << 7);
							} else
							{
								frontier[frontierSide][0] = 32767;
							}
						}
					}
				}
			} else
			{
				for(int k = 0; k < frontier[1 - frontierSide][0]; k++)
				{
					// Decodes the stored index; the four moves below step x to x-1, then x+1, then
					// back to x with y-1, then y+1, covering each orthogonal neighbour.
					int x = frontier[1 - frontierSide][k + 1] & 0x7f;
					int y = frontier[1 - frontierSide][k + 1] >> 7;
					for(int dir = 0; dir < 4; dir++)
					{
						if(dir == 0)
							x--;
						else if(dir == 1)
							x += 2;
						else if(dir == 2)
						{
							x--;
							y--;
						}
						else
							y += 2;
						if(relaxCell(x, y))
						{
							changed = true;
							if(frontier[frontierSide][0] < 8191)
							{
								frontier[frontierSide][0]++;
								frontier[frontierSide][frontier[frontierSide][0]] = x + (y << 7);
							} else
							{
								frontier[frontierSide][0] = 32767;
							}
						}
					}
				}
			}
			// Swapping and emptying the new write list happens before the maxPasses check, so a
			// resumed call starts from a consistent pair of lists.
			frontierSide = 1 - frontierSide;
			frontier[frontierSide][0] = 0;
			passes++;
			if(maxPasses > 0 && passes >= maxPasses)
				return;
		} while(changed);
		// Cleared only after a pass changed nothing, so the early return at the top skips work
		// only after convergence.
		dirty = false;
	}
	
	public final void resetDistances()
	{
		for(int i = 0; i < 16384; i++)
			distances[i] = 32767;
		// -2 is neither a cell index nor -1, so the next computeDistances with either reseeds.
		sourceCell = -2;
	}
	
	/**
	 * Tries the diagonals first, each allowed only when both orthogonal cells beside it also pass
	 * canStep, then the four orthogonals; the first neighbour with a smaller distance wins rather
	 * than the smallest, and the cell itself comes back when none is lower, as at the source.
	 */
	public final int nextStepTowardSource(int cell)
	{
		int x = cell & 0x7f;
		int y = cell >> 7;
		short current = getDistance(x, y);
		boolean[] open;
		(open = new boolean[9])[0] = canStep(x - 1, y - 1, x, y);
		open[1] = canStep(x, y - 1, x, y);
		open[2] = canStep(x + 1, y - 1, x, y);
		open[3] = canStep(x - 1, y, x, y);
		open[4] = canStep(x, y, x, y);
		open[5] = canStep(x + 1, y, x, y);
		open[6] = canStep(x - 1, y + 1, x, y);
		open[7] = canStep(x, y + 1, x, y);
		open[8] = canStep(x + 1, y + 1, x, y);
		if(getDistance(x - 1, y - 1) < current && open[0] && open[1] && open[3])
			return x - 1 + (y - 1 << 7);
		if(getDistance(x + 1, y - 1) < current && open[2] && open[1] && open[5])
			return x + 1 + (y - 1 << 7);
		if(getDistance(x - 1, y + 1) < current && open[6] && open[3] && open[7])
			return x - 1 + (y + 1 << 7);
		if(getDistance(x + 1, y + 1) < current && open[8] && open[5] && open[7])
			return x + 1 + (y + 1 << 7);
		if(getDistance(x - 1, y) < current && open[3])
			return x - 1 + (y << 7);
		if(getDistance(x + 1, y) < current && open[5])
			return x + 1 + (y << 7);
		if(getDistance(x, y - 1) < current && open[1])
			return x + (y - 1 << 7);
		if(getDistance(x, y + 1) < current && open[7])
			return x + (y + 1 << 7);
		return cell;
	}
	
	/**
	 * Each track type has a base direction 0..7, turned back by two per quarter-turn of rotation
	 * and mapped to one of eight neighbour offsets with y in steps of 128. Type 2 (direction 4)
	 * with rotation 1 gives 2, the cell at x+1; with rotation 3 it gives -2 + 8 = 6, the cell at
	 * x-1. Other types return cell unchanged.
	 */
	public final int nextTrackCell(int cell)
	{
		int flags = getTile(cell);
		int direction = -1;
		switch(flags >> 0 & 0x7f)
		{
		case 2:
		case 10:
		case 12:
		case 14:
		case 16:
			direction = 4;
			break;
		case 6:
			direction = 4;
			break;
		case 7:
			direction = 4;
			break;
		case 8:
			direction = 5;
			break;
		case 9:
			direction = 0;
			break;
		case 11:
		case 13:
		case 15:
		case 17:
		case 76:
			direction = 0;
			break;
		case 77:
		case 78:
			direction = 6;
			break;
		case 79:
			direction = 4;
			break;
		case 80:
			direction = 0;
			break;
		case 81:
			direction = 6;
			break;
		case 82:
			direction = 6;
			break;
		default:
			break;
		}
		if(direction == -1)
			return cell;
		int rotated;
		if((rotated = direction - ((flags >> 7 & 3) << 1)) < 0)
			rotated += 8;
		int next;
		switch(rotated)
		{
		case 0:
			next = cell + 128;
			break;
		case 1:
			next = cell + 128 + 1;
			break;
		case 2:
			next = cell + 1;
			break;
		case 3:
			next = cell - 128 + 1;
			break;
		case 4:
			next = cell - 128;
			break;
		case 5:
			next = cell - 128 - 1;
			break;
		case 6:
			next = cell - 1;
			break;
		default:
			next = cell + 128 - 1;
			break;
		}
		return next;
	}
	
	public final boolean isTrackAt(int x, int y)
	{
		if(x >= 0 && y >= 0 && x <= 8388608 && y <= 8388608)
			return isTrackCell((x >> 16) + (y >> 16 << 7));
		return false;
	}
	
	/**
	 * An empty tile, which includes any index off the grid, is never track.
	 */
	public final boolean isTrackCell(int cell)
	{
		int flags;
		if((flags = getTile(cell)) == 0)
			return false;
		switch(flags >> 0 & 0x7f)
		{
		case 2:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 76:
		case 79:
		case 80:
		case 81:
		case 82:
			return true;
		default:
			return false;
		}
	}
	
	// state[0] 为当前格子，state[1] 为格内步数
	public final int advanceOnTrack(int[] state, int lane)
	{
		// Most types move on every call, types 80 and 81 every second call, and types 6 and 79
		// every fifth call using steps 0..4; a cell of any other type keeps state[0] while
		// state[1] keeps growing.
		int flags = getTile(state[0]);
		state[1]++;
		switch(flags >> 0 & 0x7f)
		{
		case 2:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 76:
			if(state[1] > 0)
			{
				state[0] = nextTrackCell(state[0]);
				state[1] = 0;
			}
			break;
		case 6:
		case 79:
			if(state[1] > 4)
			{
				state[0] = nextTrackCell(state[0]);
				state[1] = 0;
			}
			break;
		case 77:
		case 78:
			if(state[1] > 0)
			{
				state[0] = nextTrackCell(state[0]);
				state[1] = 0;
			}
			break;
		case 80:
		case 81:
			if(state[1] > 1)
			{
				state[0] = nextTrackCell(state[0]);
				state[1] = 0;
			}
			break;
		case 82:
			if(state[1] > 0)
			{
				state[0] = nextTrackCell(state[0]);
				state[1] = 0;
			}
			break;
		default:
			break;
		}
		return trackPosition(state[0], lane, state[1]);
	}
	
	// 返回格内位置，高16位为 y，低16位为 x
	private int trackPosition(int cell, int lane, int step)
	{
		// Lane 0 and any other lane value pick two parallel offsets; coordinates are in 0..65536
		// within the cell and are turned by the tile's rotation at the end.
		int flags;
		int px;
		int py;
		switch((flags = getTile(cell)) >> 0 & 0x7f)
		{
		case 2:
		case 7:
		case 8:
		case 9:
		case 10:
		case 12:
		case 14:
		case 16:
			if(lane == 0)
				px = 57344;
			else
				px = 40960;
			py = 32768;
			break;
		// Curves sample one point per step on quarter circles about the local corner (0, 0),
		// radius about 57344 for lane 0 and 40960 otherwise; step 2 is (40547, 40547) and (28962,
		// 28962).
		case 6:
		case 79:
			if(lane == 0)
			{
				if(step == 0)
				{
					px = 4096;
					py = 57344;
					break;
				}
				if(step == 1)
				{
					px = 23819;
					py = 52153;
					break;
				}
				if(step == 2)
				{
					px = 40547;
					py = 40547;
					break;
				}
				if(step == 3)
				{
					px = 52153;
					py = 23819;
					break;
				}
				px = 57344;
				py = 4096;
				break;
			}
			if(step == 0)
			{
				px = 4096;
				py = 40960;
				break;
			}
			if(step == 1)
			{
				px = 17013;
				py = 37252;
				break;
			}
			if(step == 2)
			{
				px = 28962;
				py = 28962;
				break;
			}
			if(step == 3)
			{
				px = 37252;
				py = 17013;
				break;
			}
			px = 40960;
			py = 4096;
			break;
		case 11:
		case 13:
		case 15:
		case 17:
		case 76:
			if(lane == 0)
				px = 8192;
			else
				px = 24576;
			py = 32768;
			break;
		case 77:
		case 78:
			px = 32768;
			if(lane == 0)
			{
				py = 8192;
				break;
			}
			py = 24576;
			break;
		case 80:
			if(lane == 0)
			{
				if(step == 0)
				{
					px = 8192;
					py = 5266;
					break;
				}
				px = 1517;
				py = 30624;
				break;
			}
			if(step == 0)
			{
				px = 24576;
				py = 6436;
				break;
			}
			px = 16418;
			py = 37429;
			break;
		case 81:
			if(lane == 0)
			{
				if(step == 0)
				{
					px = 5266;
					py = 8192;
					break;
				}
				px = 30624;
				py = 1517;
				break;
			}
			if(step == 0)
			{
				px = 6436;
				py = 24576;
				break;
			}
			px = 37429;
			py = 16418;
			break;
		case 82:
			if(lane == 0)
			{
				py = 52131;
				px = 52131;
				break;
			}
			py = 63716;
			px = 63716;
			break;
		default:
			py = 32768;
			px = 32768;
			break;
		}
		// Rotation 1 turns (px 57344, py 32768) into x 32768, y 57344.
		switch(flags >> 7 & 3)
		{
		case 1:
			return px << 16 | 65536 - py;
		case 2:
			return 65536 - py << 16 | 65536 - px;
		case 3:
			return 65536 - px << 16 | py;
		default:
			return py << 16 | px;
		}
	}
	
	private void markVisible(int x, int y)
	{
		if(y >= 0 && y < 32)
			visibleRows[y] |= 1 << x;
	}
	
	public final void resetThreshold()
	{
		threshold = 8192;
	}
	
	/**
	 * Marks one adjacent window cell in direction (direction + 2 × rotation) mod 8, where 0 is
	 * y+1, 2 is x-1, 4 is y-1 and 6 is x+1 with odd values the diagonals between; neighbours
	 * outside the 32-by-32 window are dropped.
	 */
	private void markNeighbor(int x, int y, int direction, int rotation)
	{
		switch(direction + (rotation << 1) & 7)
		{
		case 0:
			if(y < 31)
			{
				markVisible(x, y + 1);
				return;
			}
			break;
		case 1:
			if(y < 31 && x > 0)
			{
				markVisible(x - 1, y + 1);
				return;
			}
			break;
		case 2:
			if(x > 0)
			{
				markVisible(x - 1, y);
				return;
			}
			break;
		case 3:
			if(y > 0 && x > 0)
			{
				markVisible(x - 1, y - 1);
				return;
			}
			break;
		case 4:
			if(y > 0)
			{
				markVisible(x, y - 1);
				return;
			}
			break;
		case 5:
			if(y > 0 && x < 31)
			{
				markVisible(x + 1, y - 1);
				return;
			}
			break;
		case 6:
			if(x < 31)
			{
				markVisible(x + 1, y);
				return;
			}
			break;
		case 7:
			if(y < 31 && x < 31)
				markVisible(x + 1, y + 1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Pieces 80, 81 and 82 also mark one adjacent cell, at base direction 2, 4 and 3 turned by the
	 * tile's rotation.
	 */
	private void markCell(int cell, int offsetX, int offsetY)
	{
		int x = (cell & 0x7f) + offsetX;
		int y = (cell >> 7) + offsetY;
		markVisible(x, y);
		int flags;
		int rotation = (flags = getTile(cell)) >> 7 & 3;
		switch(flags & 0x7f)
		{
		case 80:
			markNeighbor(x, y, 2, rotation);
			return;
		case 81:
			markNeighbor(x, y, 4, rotation);
			return;
		case 82:
			markNeighbor(x, y, 3, rotation);
			break;
		default:
			break;
		}
	}
	
	// 从(startX, startY)向视角范围内投射101条射线，收集可见格子
	public final void castVisibility(int startX, int startY, int angle, int fov, int range, NodeSlots out)
	{
		for(int row = 0; row < 32; row++)
			visibleRows[row] = 0;
		// angleStep is fov divided by 100, the spacing between the 101 rays.
		int angleStep = Engine.fixedDiv(fov, 100 << 16);
		int rayAngle = angle - (fov >> 1);
		// The offsets put the viewer's cell at window (16, 16): a viewer in column 40 gets offsetX
		// -24, so map columns 24..55 fill the window.
		int offsetX = -(startX >> 16) + 16;
		int offsetY = -(startY >> 16) + 16;
		// The viewer's cell and its three neighbours toward lower x and y are always marked.
		markCell(15 - offsetX + (15 - offsetY << 7), offsetX, offsetY);
		markCell(16 - offsetX + (15 - offsetY << 7), offsetX, offsetY);
		markCell(15 - offsetX + (16 - offsetY << 7), offsetX, offsetY);
		markCell(16 - offsetX + (16 - offsetY << 7), offsetX, offsetY);
		int xCrossX = 0;
		int xCrossY = 0;
		int yCrossX = 0;
		int yCrossY = 0;
		int xDistStep = 0;
		int yDistStep = 0;
		int xStepX = 0;
		int xStepY = 0;
		int yStepX = 0;
		int yStepY = 0;
		int cell = 0;
		int nearHeight = 0;
		int farHeight = 0;
		// xCross is the ray's next crossing of a vertical grid line and yCross of a horizontal
		// one; xDist and yDist are the ray lengths to them, growing by 1/|cos| and 1/|sin| cells
		// per line.
		for(int ray = 0; ray <= 100; ray++)
		{
			int cos = Engine.cos(rayAngle += angleStep);
			int sin = Engine.sin(rayAngle);
			int endX = startX + Engine.fixedMul(range, cos);
			int endY = startY + Engine.fixedMul(range, sin);
			int yDist = 0;
			int xDist = 0;
			int xFlags;
			// Bits 1, 2 and 4 mean x falling, fixed and rising, and 8, 0x10 and 0x20 mean y
			// rising, fixed and falling.
			if(endX == startX)
			{
				xFlags = 2;
			} else
			{
				if(endX > startX)
					xFlags = 4;
				else
					xFlags = 1;
				int inverseDx = Engine.fixedDiv(65536, endX - startX);
				// Off a grid line the first crossing is the next line ahead: startX at 2.25 cells
				// rounds up to 3 going right and down to 2 going left, and the crossing's y
				// follows from the slope.
				if((startX & 0xffff) != 0)
				{
					xCrossX = startX + (endX > startX ? 65536 : 0) & ~0xffff;
					xCrossY = startY + Engine.fixedMul(Engine.fixedMul(xCrossX - startX, endY - startY), inverseDx);
				} else
				{
					xCrossX = startX;
					xCrossY = startY;
				}
				if(endX > startX)
				{
					xStepX = 65536;
					xStepY = Engine.fixedMul(endY - startY, inverseDx);
				} else
				{
					xStepX = -65536;
					xStepY = Engine.fixedMul(endY - startY, -inverseDx);
				}
				if(cos < 0)
					cos = -cos;
				// Clamping |cos| to at least 50 keeps the per-line distance bounded for nearly
				// vertical rays.
				if(cos < 50)
					cos = 50;
				xDistStep = Engine.fixedDiv(65536, cos);
				if(endX > startX)
					xDist = Engine.fixedMul(65536 - (startX & 0xffff), xDistStep);
				else
					xDist = Engine.fixedMul(startX & 0xffff, xDistStep);
			}
			byte directions;
			if(startY == endY)
			{
				directions = (byte)(xFlags | 0x10);
			} else
			{
				if(endY > startY)
					directions = (byte)(xFlags | 8);
				else
					directions = (byte)(xFlags | 0x20);
				int inverseDy = Engine.fixedDiv(65536, endY - startY);
				if((startY & 0xffff) != 0)
				{
					yCrossY = startY + (endY > startY ? 65536 : 0) & ~0xffff;
					yCrossX = startX + Engine.fixedMul(Engine.fixedMul(yCrossY - startY, endX - startX), inverseDy);
				} else
				{
					yCrossX = startX;
					yCrossY = startY;
				}
				if(endY > startY)
				{
					yStepY = 65536;
					yStepX = Engine.fixedMul(endX - startX, inverseDy);
				} else
				{
					yStepY = -65536;
					yStepX = Engine.fixedMul(endX - startX, -inverseDy);
				}
				if(sin < 0)
					sin = -sin;
				if(sin < 50)
					sin = 50;
				yDistStep = Engine.fixedDiv(65536, sin);
				if(endY > startY)
					yDist = Engine.fixedMul(65536 - (startY & 0xffff), yDistStep);
				else
					yDist = Engine.fixedMul(startY & 0xffff, yDistStep);
			}
			boolean blocked = false;
			do
			{
				// Takes the horizontal line when it is nearer and y moves, and always when x is
				// fixed.
				if(xDist > yDist && (directions & 0x10) == 0 || (directions & 2) != 0)
				{
					if(!blocked)
					{
						if((directions & 8) != 0)
						{
							// Reaching the map edge ends this ray without marking anything more.
							if(yCrossY >= 8388608 || yCrossX <= 0 || yCrossX >= 8388608)
								break;
							// The crossing lies exactly on a line, so adding 32768 before dropping
							// the fraction selects the row beyond it, already shifted left by 7 by
							// >> 9 & 0x3f80.
							cell = (yCrossX >> 16 & 0x7f) + (yCrossY + 32768 >> 9 & 0x3f80);
							nearHeight = heightAt(yCrossX, yCrossY - 4096);
							farHeight = heightAt(yCrossX, yCrossY + 4096);
						} else if((directions & 0x20) != 0)
						{
							if(yCrossY <= 0 || yCrossX <= 0 || yCrossX >= 8388608)
								break;
							cell = (yCrossX >> 16 & 0x7f) + (yCrossY - 32768 >> 9 & 0x3f80);
							nearHeight = heightAt(yCrossX, yCrossY + 4096);
							farHeight = heightAt(yCrossX, yCrossY - 4096);
						}
						int flags = getTile(cell);
						// A rise of more than half a cell into a tile without bit 15, or an empty
						// tile, stops the ray, but that cell is still marked.
						if(farHeight - nearHeight > 32768 && (flags & 0x8000) == 0 || flags == 0)
							blocked = true;
						markCell(cell, offsetX, offsetY);
						yCrossX += yStepX;
						yCrossY += yStepY;
						yDist += yDistStep;
					}
				} else
				{
					if((directions & 4) != 0)
					{
						if(xCrossX >= 8388608 || xCrossY <= 0 || xCrossY >= 8388608)
							break;
						cell = (xCrossX + 32768 >> 16 & 0x7f) + (xCrossY >> 9 & 0x3f80);
						nearHeight = heightAt(xCrossX - 4096, xCrossY);
						farHeight = heightAt(xCrossX + 4096, xCrossY);
					} else if((directions & 1) != 0)
					{
						if(xCrossX <= 0 || xCrossY <= 0 || xCrossY >= 8388608)
							break;
						cell = (xCrossX - 32768 >> 16 & 0x7f) + (xCrossY >> 9 & 0x3f80);
						nearHeight = heightAt(xCrossX + 4096, xCrossY);
						farHeight = heightAt(xCrossX - 4096, xCrossY);
					}
					int flags = getTile(cell);
					if(farHeight - nearHeight > 32768 && (flags & 0x8000) == 0 || flags == 0)
						blocked = true;
					markCell(cell, offsetX, offsetY);
					xCrossX += xStepX;
					xCrossY += xStepY;
					xDist += xDistStep;
				}
				// The ray also stops once either accumulated distance passes range.
				if(xDist > range || yDist > range)
					blocked = true;
			} while(!blocked);
		}
		// Window rows below minY and columns below minX would map to negative map coordinates and
		// are skipped; cells are listed from row 31 and column 31 downward.
		int count = 0;
		int minX = 0;
		int minY = 0;
		if(offsetX > 0)
			minX = offsetX;
		if(offsetY > 0)
			minY = offsetY;
		for(int row = 31; row >= minY; row--)
		{
			if(visibleRows[row] != 0)
			{
				for(int col = 31; col >= minX; col--)
				{
					if((visibleRows[row] & 1 << col) != 0)
						out.keys[count++] = col - offsetX | row - offsetY << 7;
				}
			}
		}
		out.count = count;
	}
}
