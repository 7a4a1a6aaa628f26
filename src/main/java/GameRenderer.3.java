/*
 * Drives and draws a menu system described by the packed byte array packedData. changeScene looks
 * up a scene entry in the scene table, resets the cursor, scroll and per-scene counters, and then
 * calls enterScene. On each input tick, runScript runs the key actions of the selected item: it
 * updates flags and gameState, changes scene, moves the cursor and scrolls. drawNode walks node
 * records recursively and passes each box to drawItem. While a node is drawn it records the
 * selected item's script position in returnPos, so a draw pass must run before runScript can act
 * on that item. loadMenu and saveMenu store gameState in record stores.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameRenderer
{
	private static Image backImage;
	private static Graphics screenGraphics;

	private static Random random;
	/**
	 * Stored as byte 0 of the menu record and copied into gameState[2] when the menu is set up.
	 */
	public static int selectedIndex = -1;
	/**
	 * When it is 0 or more and currentTeam is 1, changeScene copies it once into selectedIndex and
	 * gameState[2], then sets it back to -1.
	 */
	public static int lastMenuIndex=-1;
	public static int loadMode=0;
	public static int dirtyFlag;
	public static int currentTeam;

	public static boolean active = false;

	public static int cursorX;
	/**
	 * Used only when the scene has no second scroll slot (counters2[7] < 0): keys 4 and 8 move it
	 * by cursorX, kept between 0 and goalMargin.
	 */
	public static int scrollOffset;
	public static int goalMargin;
	/**
	 * 256 ints that survive scene changes and are saved by saveMenu, 4 bytes each.
	 */
	public static int[] gameState;
	/**
	 * Per-scene counters, cleared for every scene change and then loaded by loadCounters.
	 */
	public static int[] flags;
	/**
	 * Selected item, kept in 0..itemCount-1 and wrapping at both ends.
	 */
	private static int currentIndex;
	private static int itemCount;
	/**
	 * True only while the node that matches currentIndex is being drawn, so that its alternate
	 * colour is used.
	 */
	private static boolean dirty;
	public static int captainFlag;
	private static byte[] digitBuffer;
	public static int inputMode;
	
	/**
	 * Start of the selected item's script entry, -1 right after a scene change; runScript skips
	 * scripts unless it is positive.
	 */
	private static int returnPos;
	/**
	 * Scene saved by actions 0 and 1 so that actions 2 and 3 can return to it.
	 */
	private static int lastKey;
	private static int cursorStep;
	
	private static StringBuffer textBuffer;
	private static StringBuffer labelBuffer;
	private static boolean alphaEnabled;
	
	/**
	 * Header, little-endian: bytes 2-3 give the scene table, 4-5 headerOffset, 6-7 chunkStart, 8-9
	 * chunkEnd.
	 */
	private static byte[] packedData;
	private static int dataPos;
	private static int readPos;
	private static int headerOffset;
	private static int chunkStart;
	private static int chunkEnd;
	/**
	 * Offset of the current scene entry, or -1 when captainFlag is past the scene count.
	 */
	private static int entryOffset;
	
	private static Image backgroundImage;
	private static int imageHeight;
	private static byte[] byteBuffer;
	/**
	 * Stack of up to 8 saved boxes for overlays; sectionCount is its depth.
	 */
	private static short[][] keyStates = new short[8][4];
	private static int sectionCount;
	public static int alertCode;
	/**
	 * Per-counter flags: the low 6 bits are the limit, 0x80 makes it wrap, 0x40 links it to a
	 * gameState slot.
	 */
	private static byte[] counterFlags;
	
	private static int[] pairBuffer = new int[2];
	public static Graphics activeGraphics;
	
	public static MenuCallback callback;
	
	/**
	 * Two 5-int slots, at 0 and 5: [0] position, [1] value looked up from the table, [2] maximum
	 * position (-1 means none), [3] a short read from the entry, [4] table start; drawNode uses
	 * [1] and [6] as the x and y scroll, and [8] as the visible height.
	 */
	private static int[] counters2 = new int[10];
	/**
	 * Scratch box: entries 0..3 are x, y, w, h; 4..7 receive a copy.
	 */
	public static short[] keyMap = new short[8];
	
	public static int[] keyHistory = new int[13];
	
	public static boolean highlightFlag = false;
	
	private static byte[][] matchPairs;
	private static byte lastKey2 = -1;
	private static int[][] colorTable;
	private static byte[][] sectionBytes;
	public static int[] colorValues;
	private static int[][] offsetTable;
	private static int[] bitmaskDefaults = { 0, 0, 0 };
	private static Sprite[] buttonSprites;
	public static int currentIndex2;

	/**
	 * Reads one node record (a flag byte, then four shorts for the box) and draws it, then its
	 * children in order, threading nodeIndex through the recursion and returning the index after
	 * the last node it read.
	 */
	private static int drawNode(int nodeIndex, int mode, int offX, int offY)
	{
		int extraColor = 255;
		short[] box = keyMap;
		
		int flagBits = readDataByte();
		for (int pos = 0; pos < 4; pos++)
		{
			box[pos] = (short)readDataShort();
		}
		
		// mode bit 0: position is relative to the scroll counters
		if ((mode&1)!=0)
		{
			mode = 0;
			box[0] -= (short)counters2[1];
			box[1] -= (short)counters2[6];

			// With list scrolling active, a node whose y falls outside 0..counters2[8] is hidden;
			// for example, with a height of 100 and y of 120 it gets mode 2.
			if ((counters2[7] > 0) && ((box[1] < 0) || (box[1] >= counters2[8])))
			{
				mode = 2;
			}
		}
		box[0] += (short)offX;
		box[1] += (short)offY;
		int lastX = box[0];
		short lastY = box[1];
		
		int colorIndex;
		int childCount;
		int drawFlags;
		// Types 0 and 1 are containers: a child count byte, then optional bytes selected by the
		// flags: 0x80 colour, 0x40 alternate colour used while selected, 0x20 a skipped byte that
		// makes the children scroll-relative, 0x08 an overlay colour.
		if ((flagBits & 3) < 2)
		{
			int altColor = 255;
			colorIndex = 255;
			childCount = readDataByte();
			if ((flagBits & 0x80) != 0)
			{
				colorIndex = readDataByte();
			}
			if ((flagBits & 0x40) != 0)
			{
				altColor = readDataByte();
			}
			if (dirty && altColor != 255)
			{
				colorIndex = altColor;
			}
			if ((flagBits & 0x20) != 0)
			{
				readDataByte();
				mode = 1;
			}
			if ((flagBits & 0x10) != 0)
			{
				lastX -= counters2[1];
			}
			if ((flagBits & 8) != 0)
			{
				extraColor = readDataByte();
			}
			System.arraycopy(box, 0, box, 4, 4);
			drawFlags = 0;
		}
		else
		{
			// type 3: draw another node from the header table at this position
			if ((flagBits & 3) == 3)
			{
				// Index into the 16-bit offset table at headerOffset.
				int framesToAnimate = readDataByte();
				loadBuffer();
				readRecords(true);
				if ((flagBits & 128)!=0)
				{
					// A scene with no items treats every such node as selected; otherwise only the
					// one whose index equals currentIndex is selected, and its script position is
					// kept for runScript.
					if ((itemCount == 0) || (currentIndex == nodeIndex))
					{
						dirty = true;
						returnPos = dataPos;
					}
					// Skips the 4-byte script header and the length-prefixed action bytes that
					// runScript parses.
					dataPos += 4;
					int len = readDataByte();
					dataPos += len;
					nodeIndex++;
				}
				int posBackup = dataPos;
				// Jumps to the referenced node; for example, index 2 reads its little-endian
				// offset from headerOffset+4 and +5.
				dataPos = (0xFF & packedData[headerOffset + framesToAnimate * 2 + 0])|((0xFF & packedData[headerOffset + framesToAnimate * 2 + 1])<<8);
				readDataByte();
				readRecords(dirty);
				drawNode(nodeIndex, mode, lastX, lastY);
				// The selection applies only to the referenced node, and the saved position lets
				// the caller go on with the next sibling.
				dirty = false;
				loadBuffer();
				dataPos = posBackup;
				return nodeIndex;
			}
			colorIndex = readDataByte();
			drawFlags = readDataByte();
			childCount = 0;
		}
		
		// mode bit 1: node is hidden
		if( (mode&2)!=0 )
		{
			colorIndex = 0x0FF;
			extraColor = 0x0FF;
		}
		if( colorIndex != 255 && (mode&2)==0 )
		{
			// byteBuffer holds a 16-bit offset for each colour index; for example, index 3 reads
			// bytes 6 and 7.
			int itemOffset = ( (byteBuffer[(colorIndex<<1)+0])&0x0FF )|( ( (byteBuffer[(colorIndex<<1)+1])&0x0FF )<<8);
			if( layoutButton(currentTeam, box, drawFlags >> 2) )
			{
				// Pins the box 18 px above the bottom of the screen and makes it 4 px taller; for
				// example, with a height of 320 and h of 20, y becomes 282 and h 24.
				if( currentTeam == 3 && (captainFlag==6 || captainFlag==7 || captainFlag==8 || captainFlag==9 || captainFlag==5 || captainFlag==10) )
				{
					box[1] = (short)(Platform.screenHeight-18-box[3]);
					box[3] += 4;
					if( (inputMode== 1 || inputMode== 2) && captainFlag==6 )
						box[1] += 9;
				}
				if( (inputMode== 1 || inputMode== 2) )
				{
					switch (captainFlag)
					{
					case 2:
						if ((byteBuffer[itemOffset]&0x0FF)==12)
						{
							// Integer scaling by 1.3: x = 100 becomes 130.
							box[0] = (short)(box[0]*1300/1000);
						}
						break;
					case 12:
						box[0] = (short)(box[0]*1150/1000);
						break;
					default:
						break;
					}
				}
				if( Device.screen == 7 )
				{
					drawItem( itemOffset, drawFlags != 2, box[0]-4, box[1]+36, box[2]+16, box[3], drawFlags & 3 );
				}else{
					drawItem( itemOffset, drawFlags != 2, box[0], box[1], box[2], box[3], drawFlags & 3 );
				}
			}
		}

		// The overlay box is pushed before the children and popped after them; when 8 boxes are
		// already saved, the overlay is dropped.
		if( extraColor != 255 && sectionCount < 8 )
		{
			System.arraycopy(box, 0, keyStates[sectionCount++],0,4);
		}else{
			extraColor = 255;
		}
		
		for( int child = 0; child < childCount; child++ )
		{
			nodeIndex = drawNode(nodeIndex, mode, lastX, lastY);
		}
		
		// the overlay is drawn after the children, with the saved box
		if( extraColor != 255 )
		{
			// Children push and pop in balance, so the top entry is this node's box.
			short[] bb = keyStates[--sectionCount];
			drawItem( ( (byteBuffer[(extraColor<<1)+0])&0x0FF )|( ( (byteBuffer[(extraColor<<1)+1])&0x0FF )<<8 ), drawFlags != 2, bb[0], bb[1], bb[2], bb[3], drawFlags & 3 );
		}

		return nodeIndex;
	}

	/**
	 * Reads the counter table: a length byte at entryOffset+7, divided by 6, gives the number of
	 * records of (index, flag byte, int); for example, 18 gives 3 records. With canControl true it
	 * only writes linked counters back to gameState; with false it loads them from gameState, or
	 * from the int for unlinked ones. dataPos is restored afterwards.
	 */
	private static void loadCounters(boolean canControl)
	{
		if (entryOffset < 0)
		{
			return;
		}
		
		int backupPos = dataPos;
		dataPos = entryOffset;
		dataPos += 7;
		int n = readDataByte() /6;
		
		for (int index=0; index<n; index++)
		{
			int mCountTypeArray_index = readDataByte();
			int mCountTypeArray_Value = readDataByte();
			counterFlags[mCountTypeArray_index] = (byte)mCountTypeArray_Value;
			int byt = readDataInt();
			// bit 0x40 links the counter to a game state slot
			if((mCountTypeArray_Value&0x40)!=0){
				if(canControl)
					gameState[byt] = flags[mCountTypeArray_index];
				else
					flags[mCountTypeArray_index] = gameState[byt];
			} else if(!canControl){
				flags[mCountTypeArray_index] = byt;
			}
		}
		dataPos = backupPos;
	}

	public static void setPointer(int p1, int p2)
	{
		if (Device.screen == 6 && GameLogic.gameState == 1 && (GameLogic.substate & 0x1001) !=0 && (p1 == 28) && (p2 == 28))
		{
			return;
		}
		pairBuffer[0] = p1;
		pairBuffer[1] = p2;
	}

	public static void changeScene(int newCaptainFlag)
	{
		// Re-entering scene 36 while not paused decrements gameState[185].
		if ((newCaptainFlag == captainFlag) && (newCaptainFlag == 36) && !Device.paused)
		{
			gameState[185] --;
		}
		
		handleEvent(currentTeam, captainFlag, newCaptainFlag);
		int caseBranchState = 0;
		
		if ((currentTeam == 1) && (newCaptainFlag == 2))
		{
			// The nested call does the whole switch to scene 18, so this call must stop here.
			if (gameState[205] == 0)
			{
				changeScene(18);
				return;
			}
			caseBranchState = 5;
			
			if(highlightFlag)
				recordMatchResult();
			
			if(callback.isPending())
			{
				gameState[208] = 171;
				caseBranchState ++;
				gameState[198] = 1;
			}
		}
		
		// State 6 is reached only when the callback is pending, and then scene 3 is entered in
		// place of 2.
		switch(caseBranchState)
		{
		case 6:
			newCaptainFlag = 3;
			break;
		default:
			break;
		}
		scrollOffset = 0;
		cursorX = 0;
		currentIndex = 0;
		dirty = false;
		returnPos = -1;
		captainFlag = newCaptainFlag;
		dirtyFlag = 1;
		headerOffset = (0xFF & packedData[4 ])|((0xFF & packedData[5])<<8);
		chunkStart = (0xFF & packedData[6])|((0xFF & packedData[7])<<8);
		chunkEnd = (0xFF & packedData[8])|((0xFF & packedData[9  ])<<8);
		readPos = packedData[2] & 0xFF;
		readPos |= (packedData[3] & 0xFF) << 8;
		
		// scene table: count byte followed by 16-bit entry offsets
		if (captainFlag < (packedData[readPos]&0x000000FF))
		{
			++readPos;
			// Entry layout: bytes 2-3 are the pointer pair, byte 6 is itemCount, byte 7 is the
			// length of a block that is skipped along with 2 more bytes, and then come two scroll
			// slot records.
			readPos = (0xFF & packedData[readPos + 0 + captainFlag * 2 ] )|( (0xFF & packedData[readPos + 1+ captainFlag * 2])<<8);
			entryOffset = readPos;
			readPos += 6;
			itemCount = readByte();
			int len = readByte();
			readPos += len;
			readPos += 2;
			if ((packedData[entryOffset+2]!=0) && (packedData[entryOffset+3]!=0))
			{
				setPointer(packedData[entryOffset+2], packedData[entryOffset+3]);
			}
			
			// A slot record is a length byte; when that is positive it is followed by a max byte,
			// a short and a table whose start is saved, and the len-3 remaining bytes are skipped.
			// A zero length leaves the max at -1, which turns stepAnimation off for that slot.
			for (int i0=0,j0=0; i0 < 2; i0++,j0+=5)
			{
				counters2[j0+0] = 0;
				counters2[j0+1] = 0;
				counters2[j0+2] = -1;
				if ((len = readByte())>0)
				{	
					counters2[j0+2] = readByte();
					counters2[j0+3] = readShort();
					counters2[j0+4] = readPos;
					readPos += len - 3;
				}
			}
		}
		else{
			entryOffset =-1;
		}
		// Counters missing from the scene's table must start at 0.
		for (int i1 = 0; i1 < 256; i1++)
		{
			flags[i1] = 0;
			counterFlags[i1] = 0;
		}

		loadCounters(false);
		if ((lastMenuIndex >= 0)  && (currentTeam == 1))
		{
			gameState[2] = selectedIndex = lastMenuIndex;
			lastMenuIndex = -1;
		}
		enterScene(currentTeam, captainFlag);
		dirtyFlag = 1;
	}

	/**
	 * Handles one tick of the keys bitmask for the selected item and returns the keys minus those
	 * its entries consumed.
	 */
	private static int runScript(int keys)
	{
		if (returnPos > 0)
		{
			readPos = returnPos;
			int writePos = 0;
			int targetCaptainFlag = 0;
			int trigCaptainFlag = -1;
			int trigKeysFlag = 0;
			// The top byte of this header is an event code (255 means none); bits 12-17 and 18-23
			// hold cursor steps.
			int dx = readInt();
			int cf = dx >>24;
			cf &= 255;
			int len = readByte();
			// each entry: action in the low nibble, key bit in bits 4-6, then its argument
			while(len>0)
			{
				int entryKey = readByte();
				int entryArg = readByte();
				len -= 2;
				int gvb=0;
				// Bit 0x80 adds a flag index and an alternate argument, which is used when that
				// flag is 0.
				if ((entryKey & 128) != 0)
				{
					int byt = readByte();
					gvb = readByte();
					len -= 2;
					if (flags[byt] == 0)
					{
						entryArg = gvb;
					}
				}
				int case_ = entryKey & 15;
				// Bits 4-6 choose the key bit; for example, entryKey 0x24 is action 4 on key 4.
				int ky = (1 << (((entryKey) >> 4) & 7));
				// The extra gameState index byte is read before the key test, so the stream stays
				// aligned even when this entry is skipped.
				if (((case_ ==7) || (case_ ==9)) || (case_ ==8)) { gvb = readByte(); len--; }
				if((keys&ky)==0){ continue; }else{
					switch (case_)
					{
					case 0:
						loadCounters(true);
						// fall through
					case 1:
						lastKey = captainFlag;
						trigCaptainFlag = entryArg;
						break;
					case 2:
						loadCounters(true);
						// fall through
					case 3:
						trigCaptainFlag = lastKey;
						break;
					// Counts up to the 6-bit limit; with a limit of 5, going from 4 to 5 either
					// wraps to 0 (0x80 set) or stays at 4.
					case 4:
						flags[entryArg]++;
						if (flags[entryArg] >= (counterFlags[entryArg] & 0x3f))
						{
							if ((counterFlags[entryArg] & 0x80) == 0)
							{
								flags[entryArg] = (counterFlags[entryArg] & 0x3f) - 1;
							}
							else
							{
								flags[entryArg] -= counterFlags[entryArg] & 0x3f;
							}
						}
						break;
					// Going below 0 either stays at 0 or, when wrapping, goes to limit-1.
					case 5:
						flags[entryArg]-- ;
						if (flags[entryArg] < 0)
						{
							if ((counterFlags[entryArg] & 0x80) == 0)
							{
								flags[entryArg] = 0;
							}
							else
							{
								flags[entryArg] = (counterFlags[entryArg] & 0x3f) - 1;
							}
						}
						break;
					// Defers runCommand until after the loop; the method then returns early and
					// skips cursor and scroll handling.
					case 6:
						writePos = 1;
						targetCaptainFlag = entryArg;
						loadCounters(true);
						break;
					case 7:
					case 8:
					case 9:
						gameState[gvb] = entryArg;
						break;
					default:
						break;
					}
				trigKeysFlag |= ky;
				}
			}
			if (cf != 255)
			{
				keys = processEvent(currentTeam, keys, cf);
			}
			// Matched keys are removed so that the caller does not act on them again.
			keys &= ~trigKeysFlag;
			if (trigCaptainFlag >= 0)
			{
				changeScene(trigCaptainFlag);
			}
			if (writePos != 0)
			{
				runCommand(currentTeam, targetCaptainFlag);
				return keys;
			}
			if (itemCount != 0)
			{
				// signed 6-bit cursor steps packed in the entry header
				if ((keys & 1) != 0)
					currentIndex = currentIndex + (dx << 14 >> 26);
				if ((keys & 2) != 0)
					currentIndex = currentIndex + (dx << 8 >> 26);
				// Wraps: key 4 at index 0 selects itemCount-1.
				if ((keys & 4) != 0)
				{
					if (currentIndex > 0)
						currentIndex = currentIndex - 1;
					else
						currentIndex = itemCount - 1;
					cursorStep = 0;
				}
				if ((keys & 8) != 0)
				{
					if (currentIndex < itemCount - 1)
						currentIndex = currentIndex + 1;
					else
						currentIndex = 0;
					cursorStep = 0;
				}
				if (counters2[7] > 0)
				{
					// scroll so that the selected item stays visible
					int index2 = (0xFF & packedData[counters2[9]+currentIndex*2+0] ) 
						| ((0xFF & packedData[counters2[9]+currentIndex*2+1] )<<8);
					while ((index2 < counters2[6]) && (counters2[5] > 0))
					{
						counters2[5] --;
						counters2[6] = (0xFF & packedData[counters2[9]+counters2[5]*2+0] ) 
							| ((0xFF & packedData[counters2[9]+counters2[5]*2+1] )<<8);
					}
					while ((index2 > counters2[6] + counters2[8]) && (counters2[5] < counters2[7]))
					{
						counters2[5]++;
						counters2[6] = (0xFF & packedData[counters2[9] + counters2[5] * 2 + 0])
							| ((0xFF & packedData[counters2[9] + counters2[5] * 2 + 1]) << 8);
					}
				}
			}
		}
		if (counters2[7] < 0)
		{
			if ((keys & 4) != 0)
			{
				if (scrollOffset > 0)
				{
					scrollOffset -= cursorX;
					SoundManager.idleTime = 0;
				}
				if (scrollOffset < 0)
				{
					scrollOffset = 0;
				}
			}
			if ((keys & 8) != 0 && scrollOffset + cursorX < goalMargin)
			{
				scrollOffset += cursorX;
				SoundManager.idleTime = 0;
			}
		}
		stepAnimation(keys, 1, 0);
		// Keys 4 and 8 scroll slot 5 only when there are no items, since otherwise they move the
		// cursor.
		if (itemCount == 0)
		{
			stepAnimation(keys, 4, 5);
		}
		setResultFlags();
		return keys;
	}

	/**
	 * key moves the position down and the next bit up, within 0..max, and the position then picks
	 * a 16-bit value; for example, with a table at 500 and position 3, bytes 506 and 507 are read.
	 */
	private static void stepAnimation(int keys, int key, int slot)
	{
		if (counters2[slot + 2] <= 0)
			return;
		if ((keys & key) != 0)
		{
			counters2[slot + 0]--;
			if (counters2[slot + 0] < 0)
			{
				counters2[slot + 0] = 0;
			}
		}
		if ((keys & (key + key)) != 0)
		{
			counters2[slot + 0]++;
			if (counters2[slot + 0] > counters2[slot + 2])
			{
				counters2[slot + 0] = counters2[slot + 2];
			}
		}
		counters2[slot + 1] = counters2[slot + 4] + counters2[slot + 0] * 2;
		counters2[slot + 1] = (0xFF &
				packedData[counters2[slot + 1] + 0])
				| ((0xFF
						& packedData[counters2[slot + 1] + 1]) << 8);
	}

	/**
	 * Record "menu"+which: 2 header bytes, then 256 big-endian ints. Header bytes are used only
	 * for 1 and 3. Returns 1 if the record is missing or reading it throws, including a record
	 * that is too short.
	 */
	private static int loadMenu(int which)
	{
		int oom = 0;
		try
		{
			int i;
			if (which == 2) which = 1;
			byte[] buff = ResourceLoader.loadRecord("menu" + which);
			if (buff != null)
			{
				if (which == 1 || which ==3)
				{
					selectedIndex = buff[0];
					
					loadMode = buff[1];
				}

				for (i = 0; i < 256; ++i)
				{
					int j = 4 * i + 2;

					gameState[i] = ((buff[j+0]&0xFF)<<24) | ((buff[j+1]&0xFF)<<16) | ((buff[j+2]&0xFF)<<8) | (buff[j+3]&0xFF);
				}
			}
			else
			{
				oom = 1;
			}
		}
		catch (Exception e)
		{
			oom = 1;
		}
		
		return oom;
		
	}

	/**
	 * Writes the layout that loadMenu reads, 1030 bytes, under currentTeam, and returns 1 when the
	 * save fails.
	 */
	private static int saveMenu()
	{
		int oom = 0;
		int i;
		byte[] menu = new byte[2 + 256 * 4];
		menu[0] = (byte) selectedIndex;
		menu[1] = (byte) (SoundManager.isEnabled() ? 1 : 0);
		menu[1] = (byte) loadMode;

		for (i = 0; i < 256; ++i)
		{
			int j = 2 + 4 * i;
			menu[j + 0] = (byte) ((gameState[i]>>24) & 0xff);
			menu[j + 1] = (byte) ((gameState[i]>>16) & 0xff);
			menu[j + 2] = (byte) ((gameState[i]>> 8)&0xff);
			menu[j + 3] = (byte) ((gameState[i]   & 0xff));
		}

		if (!ResourceLoader.saveRecord("menu" + currentTeam, menu, 2 + 256 * 4))
		{
			oom = 1;
		}
		return oom;
	}

	/**
	 * Clears 240x320 and, on screens 3 and 5 only, draws a bar: at the bottom by default, on the
	 * left for orientation 1, on the right for 2.
	 */
	public static void drawProgressBar(Graphics g, int cur, int total)
	{
		int barPos;

		g.setColor(0x34373C);
		g.setClip(0,0,240,320);
		g.fillRect(0,0,240,320);

		g.setGrayScale(0xFF);
		if (Device.screen == 3 || Device.screen == 5)
		{
			if( Device.screen == 5 )
				setPointer(28,28);
			if( Platform.orientation != 1 && Platform.orientation != 2 )
			{
				barPos = 308;
				g.drawRect(59, 310, 123, 5);
			}else if( Platform.orientation == 1 )
			{
				barPos = 7;
				g.drawRect(5,79,5,163);
			}else{
				barPos = 228;
				g.drawRect(230,79,5,163);
			}
			if (cur > 0)
			{
				// Clamped fill: cur 50 of total 100 gives 60 px across or 80 px up.
				if (cur > total)
					cur = total;
				g.setColor(0xCB0900);
				if( Platform.orientation != 1 && Platform.orientation != 2 )
				{
					g.fillRect(60, barPos+3, 120 * cur / total, 4);
				}
				else
				{
					int len = 160 * cur / total;
					if( Platform.orientation == 1 )
						g.fillRect(barPos-1, 80, 4, len);
					else
						g.fillRect(barPos+3, 240 - len + 2, 4, len);
				}
			}
			// The image is placed next to the bar, on the side that faces the middle of the
			// screen.
			if (backgroundImage != null)
			{
				if( Platform.orientation == 1 || Platform.orientation == 2 )
				{
					if( Platform.orientation == 1 )
					{
						g.drawImage(backgroundImage, barPos + imageHeight+5+1, 160, Graphics.RIGHT | Graphics.VCENTER);
						return;
					}
					g.drawImage(backgroundImage, barPos - imageHeight, 160, Graphics.LEFT | Graphics.VCENTER);
					return;
				}
				g.drawImage(backgroundImage, 120, barPos - imageHeight, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * times chooses a stage: 1 does full setup and saving, 2 reloads, 3 loads menu3. Any throwable
	 * sets Device.skipRequested, and oom is returned unchanged.
	 */
	private static int setupMenu(int times, int oom)
	{
		try
		{
			switch (times)
			{
				case 1:
				{
					try
					{
						java.lang.String ver;
						// Splits "a.b.c"; for example, "1.2.3" gives 1, 2 and 3.
						if( (ver = ((MIDlet)Device.instance).getAppProperty("MIDlet-Version")) != null )
						{
							int i0 = ver.indexOf('.', 0);
							bitmaskDefaults[0] = Integer.parseInt(ver.substring(0, i0) );
							int i1 = ver.indexOf('.', i0+1);
							bitmaskDefaults[1] = Integer.parseInt( ver.substring(i0+1,i1) );
							i1++;
							bitmaskDefaults[2] = Integer.parseInt( ver.substring(i1, ver.length()) );
						}
					}catch(Exception e1)
					{
						// version stays 0.0.0 when it cannot be read
					}
					try
					{
						matchPairs = new byte[11][2];
						colorTable = new int[2][10];
						sectionBytes = new byte[2][39];
						offsetTable = new int[11][2];
					} catch (Exception e1) {
					}
					buttonSprites = new Sprite[6];
					buttonSprites[0] = Sprite.load("/mlb01.spr");
					buttonSprites[1] = Sprite.load("/mlb02.spr");
					
					buttonSprites[2] = Sprite.load("/mlb03.spr");
					buttonSprites[3] = Sprite.load("/mlb04.spr");
					
					buttonSprites[4] = Sprite.load("/mlb05.spr");
					buttonSprites[5] = Sprite.load("/mlb06.spr");
					
					gameState[0]=0;
					gameState[1]=0;
					gameState[3]=1;
					gameState[236]=0;
					gameState[237]=0;
					gameState[195]=0;
					gameState[4]=1;

					// loadMenu below can overwrite this with the saved value.
					gameState[2]=selectedIndex;

					loadMenu(1);
					// The loaded value is replaced by the current sound state: 0 when enabled.
					if( SoundManager.isEnabled() ) gameState[0]=0;
					else gameState[0]=1;
					
					if( lastKey2 == 1 ) gameState[1]=0;
					else if( lastKey2 == 0 ) gameState[1]=1;
					
					if( active )
					{
						gameState[239] = MathUtil.min(gameState[239]+1, 7);
						active = false;
						gameState[240] = keyHistory[12];
						alertCode = 15;
					}
					
					// Saved at once so that the setup above is kept in the record.
					saveMenu();
					
					if( gameState[205] == 1 )
					{
						if(DebugLog.enabled) DebugLog.log("Change bg image, My Team has been set!");
						loadTeamImage();
					}
					break;
				}
				case 2:
					loadMenu(1);
					break;
				case 3:
					loadMenu(3);
					// This stage stores the sound state the other way round: 1 when enabled.
					if( SoundManager.isEnabled() ) gameState[0]=1;
					else gameState[0]=0;
					
					if( lastKey2 == 0 ) gameState[16]=1;
					else gameState[16]=0;
					break;
				default:	break;
			}
		}catch(Exception  e ){ Device.skipRequested = 1; }
		catch(OutOfMemoryError e ){ Device.skipRequested = 1; }
		catch(Error e ){ Device.skipRequested = 1; }
		return oom;
	}
}
