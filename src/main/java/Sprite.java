/*
 * Loads sprite images and draws their cells, either from a .spr chunk table plus PNG sheets or
 * from plain PNG images, and can recolor the images by patching each PNG's PLTE chunk once per
 * palette row. The static load methods create an instance and call setupSheet or setupIndexed,
 * which set columns, size and rows. Sheet loading then runs parseSpr, which finds the chunks, and
 * buildIndex, which maps each cell to its first frame entry. loadImages fills frames[row][column]
 * last. drawCell and the size getters then read data, chunkOffsets, chunkStrides and frameOrder
 * together.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	/**
	 * The index of each tag is its slot in chunkOffsets and chunkStrides. A tag ending in 'b' that
	 * is absent is retried with 's' as its second letter, which switches that chunk's entries from
	 * 2 to 4 bytes.
	 */
	private static final char[][] chunkTags = { {'H','D'}, {'F','R'}, {'F','M'}, {'F','b'}, {'S','b'}, {'D','b'}, {'O','b'}, {'f','H'}, {'f','A'}, {'f','U'}};
	/**
	 * Static scratch buffer for building resource names, shared by every load; each use resets its
	 * length first.
	 */
	private static StringBuffer nameBuffer = new StringBuffer(32);

	/**
	 * Indexed [row][column]; rows are palette variants, and drawCell picks the column from the low
	 * bits of each frame's stored width and height.
	 */
	public Image frames[][] = null;
	
	private byte data[] = null;
	private short frameOrder[] = null;
	private int chunkOffsets[] = null;
	private byte chunkStrides[] = null;
	/**
	 * Per-cell widths, filled by buildIndex only when chunk 7 exists; getCellWidth returns these
	 * instead of recomputing.
	 */
	private short cached[] = null;
	private int columns = 0;
	private int size = 0;
	private int rows = 0;
	/**
	 * Set only for font.png and fft.png sheets; it makes drawCell and the getters skip the .spr
	 * path, and packCell requires it.
	 */
	private Object rffData = null;

	/**
	 * Clears every array and image reference; columns, rows and size keep their values.
	 */
	public final void release() {
		if (frames != null) {
			for (int r = 0; r < rows; ++r) {
				for (int c = 0; c < columns; ++c) {
					frames[r][c] = null;
				}
				
				frames[r] = null;
			}
		}
		
		frames = null;
		data = null;
		frameOrder = null;
		chunkOffsets = null;
		chunkStrides = null;
		cached = null;
		rffData = null;
	}

	/**
	 * Returns null when setupSheet reports failure, for example when the .spr bytes or an image
	 * cannot be loaded.
	 */
	public static Sprite load(String filename) {
		Sprite sprite = new Sprite();
		
		if (!setupSheet(filename, sprite, null, 0, 0, 0, false)) {
			sprite = null;
		}
		
		return sprite;
	}
	
	/**
	 * Each of the rows images gets rgbCount colors taken from palettes, starting at offset;
	 * alternateOffset reads the per-row step from the palette data instead.
	 */
	public static Sprite loadSheet(String filename, byte palettes[], int offset, int rgbCount, int rows, boolean alternateOffset) {
		Sprite sprite = new Sprite();
		
		if (!setupSheet(filename, sprite, palettes, offset, rgbCount, rows, alternateOffset)) {
			sprite = null;
		}
		
		return sprite;
	}
	
	/**
	 * indexes holds PNG bytes already in memory; filename is used to look up their size.
	 */
	public static Sprite loadIndexed(String filename, byte indexes[], byte palettesAnim[], int offset, int rgbCount, int rows, boolean alternateStride) {
		Sprite sprite = new Sprite();
		
		if (!setupIndexed(filename, sprite, indexes, palettesAnim, offset, rgbCount, rows, alternateStride)) {
			sprite = null;
		}
		
		return sprite;
	}

	/**
	 * Returns the width of the box covering every frame of the cell, or -1 when the cell is out of
	 * range or columns is 0. Each frame spans from its x offset to the offset plus half its stored
	 * width, since the low bit of the stored width selects the image column. Example: offsets 0
	 * and 5 with stored widths 20 and 12 give spans 0..10 and 5..11, so the width is 11. Sprites
	 * without .spr data return the width of frames[0][0].
	 */
	public final int getCellWidth(int cell) {
		int width = -1;
		
		if (cell >= 0 && cell < size && columns > 0) {
			if (data != null && rffData == null) {
				if (cached != null) {
					width = cached[cell];
				} else {
					// The low five bits of the cell's byte in chunk 1 are its frame count, so a
					// cell has at most 31 frames.
					int numFrames = data[chunkOffsets[1] + cell + 0] & 0x1F;
					int pos = chunkOffsets[5] + (frameOrder[cell] * chunkStrides[5]);
					int offsetPos = chunkOffsets[6] + (frameOrder[cell] * chunkStrides[6]);
					int minOffX = 0;
					int maxOffX = 0;
					int offX = 0;

					int w;
					for (int fr = 0; fr < numFrames; ++fr) {
						if (chunkStrides[5] == 4) {
							w = (data[pos + 0] & 255) | ((data[pos + 1] & 255) << 8);
							w >>= 1;
							
							// Without chunk 6 every offset stays 0, so the width is simply the
							// widest frame.
							if (chunkOffsets[6] > 0) {
								// The high byte is not masked, so the 16-bit offset is signed; the
								// single-byte form below is signed as well.
								offX = (data[offsetPos + 0] & 255) | (data[offsetPos + 1] << 8);
							}
						} else {
							w = data[pos + 0] & 255;
							w >>= 1;
							
							if (chunkOffsets[6] > 0) {
								offX = data[offsetPos + 0];
							}
						}

						// fr == 0 seeds both bounds from the first frame, so the initial zeros
						// never widen the box.
						if (fr == 0 || offX < minOffX) {
							minOffX = offX;
						}

						if (fr == 0 || (offX + w) > maxOffX) {
							maxOffX = offX + w;
						}

						pos += chunkStrides[5];
						offsetPos += chunkStrides[6];
					}

					width = maxOffX - minOffX;
				}
			} else {
				width = frames[0][0].getWidth();
			}
		}
		
		return width;
	}

	/**
	 * Same bounding-box rule as getCellWidth applied to the y components, bytes 2 and 3 or byte 1
	 * of each entry; it returns -1 for an out-of-range cell and uses no width cache.
	 */
	public final int getCellHeight(int cell) {
		int height = -1;
		
		if (cell >= 0 && cell < size && columns > 0) {
			if (data != null && rffData == null) {
				int numFrames = data[chunkOffsets[1] + cell + 0] & 0x1F;
				int pos = chunkOffsets[5] + (frameOrder[cell] * chunkStrides[5]);
				int offsetPos = chunkOffsets[6] + (frameOrder[cell] * chunkStrides[6]);
				int minOffY = 0;
				int maxOffY = 0;
				int offY = 0;

				int h;
				for (int fr = 0; fr < numFrames; ++fr) {
					if (chunkStrides[4] == 4) {
						h = (data[pos + 2] & 255) | ((data[pos + 3] & 255) << 8);
						h >>= 1;
						
						if (chunkOffsets[6] > 0) {
							offY = (data[offsetPos + 2] & 255) | (data[offsetPos + 3] << 8);
						}
					} else {
						h = data[pos + 1] & 255;
						h >>= 1;
						
						if (chunkOffsets[6] > 0) {
							offY = data[offsetPos + 1];
						}
					}

					if (fr == 0 || offY < minOffY) {
						minOffY = offY;
					}

					if (fr == 0 || (offY + h) > maxOffY) {
						maxOffY = offY + h;
					}

					pos += chunkStrides[5];
					offsetPos += chunkStrides[6];
				}

				height = maxOffY - minOffY;
			} else {
				height = frames[0][0].getHeight();
			}
		}
		
		return height;
	}

	/**
	 * For .spr sprites it draws every frame of the cell as a region of frames[row][imageMatrix];
	 * the transform argument is replaced by one derived from the cell's mirror bit and the screen
	 * layout. An out-of-range cell or row draws nothing. Other sprites draw frames[0][0] at x, y
	 * whatever the cell, row or anchor.
	 */
	public final void drawCell(Graphics g, int x, int y, int cell, int row, int anchor, int transform) {
		int destX = 0;
		int destY = 0;
		
		if (data != null && rffData == null) {
			if (cell >= 0 && cell < size && row >= 0 && row < rows) {
				// Anchoring uses the bounding box; for example, a width of 11 with HCENTER at x
				// 100 gives x 95.
				if ((anchor & Graphics.HCENTER) != 0) {
					x -= getCellWidth(cell) >> 1;
				} else if ((anchor & Graphics.RIGHT) != 0) {
					x -= getCellWidth(cell);
				}

				if ((anchor & Graphics.VCENTER) != 0) {
					y -= getCellHeight(cell) >> 1;
				} else if ((anchor & Graphics.BOTTOM) != 0) {
					y -= getCellHeight(cell);
				}
				
				int numFrames = data[chunkOffsets[1] + cell + 0] & 0x1F;
				
				// The byte is signed, so shifting right by 7 gives -1 when bit 7 is set, and
				// masking with 1 turns that into 1. The next statement picks the MIDP transform: 2
				// (mirror) or 0, or on the rotated layouts (orientation 1 or 2 with screen 5, 6 or
				// 7) 7 or 4 when mirrored and 5 or 6 when not.
				boolean mirrored = ((data[chunkOffsets[1] + cell + 0] >> 7) & 1) == 1;
				// rotated screen layouts draw every region with a rotated transform
				transform = (mirrored) ? (((Platform.orientation == 1 || Platform.orientation == 2) && (Device.screen == 6 || Device.screen == 7 || Device.screen == 5)) ? ((Platform.orientation == 1) ? 7 : 4) : 2) : (((Platform.orientation == 1 || Platform.orientation == 2) && (Device.screen == 6 || Device.screen == 7 || Device.screen == 5)) ? ((Platform.orientation == 1) ? 5 : 6) : 0);
				
				int offX = 0;
				int offY = 0;
				
				// The cell offset is per cell, unsigned, and 0 without chunk 3; it is subtracted
				// from the unmirrored position and added to the mirrored x.
				if (chunkOffsets[3] > 0) {
					int cellPos = chunkOffsets[3] + (cell * chunkStrides[3]);

					if (chunkStrides[3] == 4) {
						offX = (data[cellPos + 0] & 255) | ((data[cellPos + 1] & 255) << 8);
						offY = (data[cellPos + 2] & 255) | ((data[cellPos + 3] & 255) << 8);
					} else {
						offX = data[cellPos + 0] & 255;
						offY = data[cellPos + 1] & 255;
					}
				}

				// frameOrder gives the cell's first frame entry; its other frames follow one
				// stride apart, and merged cells share entries.
				int frameCtr = frameOrder[cell];
				int imageMatrix, srcX, srcY, w, h;
				
				int sourcePos = chunkOffsets[4] + (frameCtr * chunkStrides[4]);
				int sizePos = chunkOffsets[5] + (frameCtr * chunkStrides[5]);
				int offsetPos = chunkOffsets[6] + (frameCtr * chunkStrides[6]);
				int offMirrorX = 0;
				int offMirrorY = 0;

				// The two loops differ only in field width, 16-bit here and 8-bit below, so any
				// placement change must be made in both.
				if (chunkStrides[4] == 4) {
					for (int f = 0; f < numFrames; ++f) {
						srcX = (data[sourcePos + 0] & 255) | ((data[sourcePos + 1] & 255) << 8);
						srcY = (data[sourcePos + 2] & 255) | ((data[sourcePos + 3] & 255) << 8);

						w = (data[sizePos + 0] & 255) | ((data[sizePos + 1] & 255) << 8);
						h = (data[sizePos + 2] & 255) | ((data[sizePos + 3] & 255) << 8);

						if (chunkOffsets[6] > 0) {
							offMirrorX = (data[offsetPos + 0] & 255) | (data[offsetPos + 1] << 8);
							offMirrorY = (data[offsetPos + 2] & 255) | (data[offsetPos + 3] << 8);
						}

						// The width bit selects column 2 and the height bit column 1. Example:
						// stored 41 by 20 gives column 2 and a 20 by 10 region.
						imageMatrix = ((w & 1) << 1) | (h & 1);
						w >>= 1;
						h >>= 1;

						// Mirroring places the frame to the left of x by its width and offset,
						// flipping it about x; the cell offset is then added on x and not applied
						// on y.
						if (mirrored) {
							if ((Platform.orientation == 1 || Platform.orientation == 2) && (Device.screen == 6 || Device.screen == 7 || Device.screen == 5)) {
								if (Platform.orientation == 1) {
									// Rotated layouts swap axes: destX comes from y and destY from
									// x, reflected against 240 for orientation 1 or 320 for
									// orientation 2. Example: orientation 1, unmirrored, y 50,
									// zero offsets and height 10 give destX 180.
									destX = 240 - (y + offMirrorY) - h;
									destY = x - w - offMirrorX + offX;
								} else {
									destX = y + offMirrorY;
									destY = 320 - (x - w - offMirrorX + offX) - w;
								}
							} else {
								destX = x - w - offMirrorX + offX;
								destY = y + offMirrorY;
							}
						} else {
							if ((Platform.orientation == 1 || Platform.orientation == 2) && (Device.screen == 6 || Device.screen == 7 || Device.screen == 5)) {
								if (Platform.orientation == 1) {
									destX = 240 - (y + offMirrorY - offY) - h;
									destY = x + offMirrorX - offX;
								} else {
									destX = y + offMirrorY - offY;
									destY = (320  - (x + offMirrorX - offX)) - w;
								}
							} else {
								destX = x + offMirrorX - offX;
								destY = y + offMirrorY - offY;
							}
						}

						g.drawRegion(frames[row][imageMatrix], srcX, srcY, w, h, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
						sourcePos += chunkStrides[4];
						sizePos += chunkStrides[5];
						offsetPos += chunkStrides[6];
					}
				} else {
					for (int f = 0; f < numFrames; ++f) {
						srcX = data[sourcePos + 0] & 255;
						srcY = data[sourcePos + 1] & 255;
						w = data[sizePos + 0] & 255;
						h = data[sizePos + 1] & 255;

						if (chunkOffsets[6] > 0) {
							offMirrorX = data[offsetPos + 0];
							offMirrorY = data[offsetPos + 1];
						}

						// Same column selection as the 16-bit loop, from the low bits of the
						// byte-sized width and height.
						imageMatrix = ((w & 1) << 1) | (h & 1);

						w >>= 1;
						h >>= 1;

						if (mirrored) {
							if ((Platform.orientation == 1 || Platform.orientation == 2) && (Device.screen == 6 || Device.screen == 7 || Device.screen == 5)) {
								if (Platform.orientation == 1) {
									destX = 240 - (y + offMirrorY) - h;
									destY = x - w - offMirrorX + offX;
								} else {
									destX = y + offMirrorY;
									destY = 320 - (x - w - offMirrorX + offX) - w;
								}
							} else {
								destX = x - w - offMirrorX + offX;
								destY = y + offMirrorY;
							}
						} else {
							if ((Platform.orientation == 1 || Platform.orientation == 2) && (Device.screen == 6 || Device.screen == 7 || Device.screen == 5)) {
								if (Platform.orientation == 1) {
									destX = 240 - (y + offMirrorY - offY) - h;
									destY = x + offMirrorX - offX;
								} else {
									destX = y + offMirrorY - offY;
									destY = (320 - (x + offMirrorX - offX)) - w;
								}
							} else {
								destX = x + offMirrorX - offX;
								destY = y + offMirrorY - offY;
							}
						}

						g.drawRegion(frames[row][imageMatrix], srcX, srcY, w, h, transform, destX, destY, Graphics.TOP | Graphics.LEFT);
						sourcePos += chunkStrides[4];
						sizePos += chunkStrides[5];
						offsetPos += chunkStrides[6];
					}
				}
			}
		} else if (frames != null && frames[0] != null) {
			// drawImage is used for no transform, drawRegion over the whole image otherwise.
			if (transform == 0) {
				g.drawImage(frames[0][0], x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawRegion(frames[0][0], 0, 0, frames[0][0].getWidth(), frames[0][0].getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Only for sprites that have rffData; here cell indexes a row and must be below rows. It hands
	 * Packer the rff data, that row's image and the transform that drawCell uses for an unmirrored
	 * cell, and returns what Packer.build produces, or null otherwise.
	 */
	public final Object packCell(int cell) {
		if (cell >= 0 && cell < rows && rffData != null) {
			Packer.add(rffData);
			Packer.add(frames[cell][0]);
			Packer.add((Platform.orientation == 1 || Platform.orientation == 2) && (Device.screen == 6 || Device.screen == 7 || Device.screen == 5) ? ((Platform.orientation == 1) ? 5 : 6) : 0);
			return Packer.build();
		} else {
			return null;
		}
	}

	/**
	 * Each .spr chunk is a two-byte tag, a 16-bit little-endian length and the data, after a
	 * 4-byte file header. It returns the position of the data, or -1. Example: a chunk at 4 with
	 * length 10 is skipped to the next header at 18.
	 */
	private static int findChunk(byte buffer[], char b0, char b1) {
		int pos = 4;

		while (pos < buffer.length) {
			if (buffer[pos] == (byte) b0 && buffer[pos + 1] == (byte) b1) {
				return pos += 4;
			}

			int length = (buffer[pos + 2] & 255) | ((buffer[pos + 3] & 255) << 8);

			pos += length + 4;
		}

		return -1;
	}

	/**
	 * Unsigned little-endian 16-bit read from the sprite's data.
	 */
	private static int readShort(Sprite sprite, int pos) {
		return (sprite.data[pos + 0] & 255) | ((sprite.data[pos + 1] & 255) << 8);
	}

	/**
	 * Always one cell and one column; rows comes from the argument only when palettes are given.
	 */
	private static boolean setupIndexed(String filename, Sprite sprite, byte indexes[], byte palettes[], int rgbOffset, int rgbCount, int rows, boolean animPaletteByRow) {
		sprite.size = sprite.columns = 1;
		sprite.rows = 1;
		
		if (palettes != null) {
			sprite.rows = rows;
		}
		
		return loadImages(filename, sprite, indexes, palettes, rgbOffset, rgbCount, rows, animPaletteByRow);
	}

	/**
	 * Names ending in font.png or fft.png load the matching .rff bytes into data and register them
	 * with Packer. .spr names are parsed and indexed, and any other name is treated as a single
	 * image. loadImages runs only after one of these succeeds.
	 */
	private static boolean setupSheet(String filename, Sprite sprite, byte palettes[], int rgbOffset, int rgbCount, int rows, boolean animIndex) {
		boolean success = false;

		if (!filename.endsWith("font.png") && !filename.endsWith("fft.png")) {
			if (filename.endsWith(".spr")) {
				if (parseSpr(filename, sprite)) {
					buildIndex(sprite);
					success = true;
				}
			} else {
				sprite.size = sprite.columns = 1;
				success = true;
			}
		} else {
			nameBuffer.setLength(0);
			nameBuffer.append(filename);
			// Dropping the last 4 characters replaces the extension, so a/font.png reads
			// a/font.rff.
			nameBuffer.setLength(filename.length() - 4);
			nameBuffer.append(".rff");
			sprite.data = ResourceLoader.loadBytes(nameBuffer.toString());
			sprite.rffData = Packer.add(null, sprite.data);
			sprite.size = sprite.columns = 1;
			success = true;
		}

		sprite.rows = 1;
		
		if (palettes != null) {
			sprite.rows = rows;
		}

		if (success) {
			success = loadImages(filename, sprite, null, palettes, rgbOffset, rgbCount, rows, animIndex);
		}
		return success;
	}
	
	/**
	 * Walks PNG chunks after the 8-byte signature: a 4-byte big-endian length, a 4-byte type, the
	 * data and a 4-byte CRC. It returns the start of PLTE's data, or -1 when none is found before
	 * len. Example: IHDR at 8 with length 13 leads to the next chunk at 33.
	 */
	public static int findPaletteChunk(byte file[], int len) {
		int pos = 8;
		
		while (pos < len) {
			int length = file[pos + 0] & 255; 
			length <<= 8;
			length += file[pos + 1] & 255;
			length <<= 8;
			length += file[pos + 2] & 255;
			length <<= 8;
			length += file[pos + 3] & 255;

			if (file[pos + 4] == (byte) 'P' && file[pos + 5] == (byte) 'L' && file[pos + 6] == (byte) 'T' && file[pos + 7] == (byte) 'E') {
				return pos += 8;
			}
			
			pos += length + 8 + 4;
		}
		
		return -1;
	}
	
	// recomputes the CRC-32 of the PNG chunk whose data starts at chunkLen
	public static int writeCrc(byte file[], int chunkLen) {
		// position is the start of the type field, and the CRC covers the type plus the data, so
		// size2 is the length plus 4. Example: 6 data bytes give size2 10, and the CRC is written
		// big-endian at position + 10.
		int position = chunkLen - 4;
		int size2 = file[position - 4] & 255;
		size2 <<= 8;
		size2 += file[position - 3] & 255;
		size2 <<= 8;
		size2 += file[position - 2] & 255;
		size2 <<= 8;
		size2 += file[position - 1] & 255;
		size2 += 4;
		
		// Bitwise CRC-32 without a table, starting from all ones and inverted at the end.
		int crc = -1;
		int c = 0;

		for (int n = 0; n < size2; ++n) {
			c = crc ^ file[n + position];
			c &= 255;

			for (int k = 0; k < 8; ++k) {
				c = ((c & 1) != 0) ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
			}

			crc = c ^ (crc >>> 8);
		}

		crc = -1 ^ crc;

		file[position + size2 + 0] = (byte) ((crc >> 24) & 255);
		file[position + size2 + 1] = (byte) ((crc >> 16) & 255);
		file[position + size2 + 2] = (byte) ((crc >> 8) & 255);
		file[position + size2 + 3] = (byte) ((crc >> 0) & 255);
		
		return crc;
	}

	/**
	 * Builds the image name and fills frames column by column in one of three ways: a plain image
	 * load, the in-memory PNG bytes, or one patched PNG copy per palette row. Any exception
	 * returns false and can leave frames partly filled.
	 */
	private static boolean loadImages(String filename, Sprite sprite, byte indexes[], byte palettes[], int rgbOffset, int rgbCount, int rows, boolean animIndex) {
		boolean success = true;
		int strPos = 0;
		
		if (indexes == null) {
			nameBuffer.setLength(0);
			nameBuffer.append(filename);
			nameBuffer.setLength(filename.length() - 4);

			if (sprite.columns > 1) {
				nameBuffer.append("_0");
				// strPos points at the column digit; for example, hero.spr with 3 columns loads
				// hero_0.png, hero_1.png and hero_2.png. Since the digit is '0' + f, only columns
				// 0 to 9 get digits.
				strPos = nameBuffer.length() - 1;
			}

			nameBuffer.append(".png");
		} else {
			nameBuffer.setLength(0);
			nameBuffer.append(filename);
		}

		sprite.frames = new Image[sprite.rows][sprite.columns];

		try {
			for (int f = 0; f < sprite.columns; ++f) {
				if (sprite.columns > 1 && indexes == null) {
					nameBuffer.setCharAt(strPos, (char)('0' + f));
				}

				if (palettes == null && indexes == null) {
					sprite.frames[0][f] = ResourceLoader.loadImage(nameBuffer.toString());
				} else if (indexes != null && palettes == null) {
					sprite.frames[0][f] = Image.createImage(indexes, 0, ResourceLoader.getResourceSize(filename));
				} else {
					// The resource size limits the PLTE search and is also the length passed to
					// createImage.
					int offsetImage = ResourceLoader.getResourceSize(nameBuffer.toString());
					byte png[];
					
					if (indexes == null) {
						png = ResourceLoader.loadBytes(nameBuffer.toString());
					} else {
						png = indexes;
					}

					if (png != null) {
						int paletteChunk = findPaletteChunk(png, offsetImage);
						byte buffer[] = new byte[png.length];

						System.arraycopy(png, 0, buffer, 0, png.length);
						
						int strideRGB = 0;
						
						// Without animIndex, rows are consecutive blocks of rgbCount colors; for
						// example, 16 colors step 48 bytes, so row 2 starts 96 bytes after
						// rgbOffset. With it, the step is read little-endian from palettes[4] and
						// palettes[5].
						if (animIndex == false) {
							strideRGB = rgbCount * 3;
						} else {
							strideRGB = (palettes[4] & 255) | ((palettes[5] & 255) << 8);
						}
						
						int indexRGB = rgbOffset;

						for (int i = 0; i < rows; ++i) {
							// Each row gets a fresh copy, so its palette patch and CRC belong to
							// that image alone.
							byte bufferx[] = new byte[buffer.length];

							System.arraycopy(buffer, 0, bufferx, 0, buffer.length);

							// When there is no PLTE chunk, the row's image is made from the
							// unchanged bytes.
							if (paletteChunk > 0) {
								for (int t = 0; t < rgbCount * 3; ++t) {
									bufferx[paletteChunk + t] = palettes[indexRGB + t];
								}
								writeCrc(bufferx, paletteChunk);
							}

							sprite.frames[i][f] = Image.createImage(bufferx, 0, offsetImage);
							sprite.frames[i][f].getWidth();
							
							indexRGB += strideRGB;
						}
					}
				}
			}
		} catch (Exception e) {
			success = false;
		}

		return success;
	}

	/**
	 * Returns true whenever the bytes load, even when chunks are missing and their offsets are -1.
	 * Strides default to 2 bytes and become 4 when the 's' variant of a tag was found.
	 */
	private static boolean parseSpr(String filename, Sprite sprite) {
		boolean success = false;
		sprite.data = ResourceLoader.loadBytes(filename);

		if (sprite.data != null) {
			sprite.chunkOffsets = new int[10];
			sprite.chunkStrides = new byte[10];

			for (int i = 0; i < 10; ++i) {
				sprite.chunkOffsets[i] = findChunk(sprite.data, chunkTags[i][0], chunkTags[i][1]);
				sprite.chunkStrides[i] = 2;

				if (chunkTags[i][1] == 'b' && sprite.chunkOffsets[i] == -1) {
					sprite.chunkOffsets[i] = findChunk(sprite.data, chunkTags[i][0], 's');
					sprite.chunkStrides[i] = 4;
				}
			}
			success = true;

			// Without chunk 0, columns stays 0, and the getters then return -1.
			if (sprite.chunkOffsets[0] > 0) {
				sprite.columns = (sprite.data[(sprite.chunkOffsets[0] + 4)] & 255); // columns
			}
		}
		return success;
	}

	/**
	 * Chunk 0 starts with the cell count and merge count, and chunk 2 holds 4-byte pairs of source
	 * and target cell. The first pass gives unmerged cells consecutive frame starts and expects
	 * pairs in ascending source order; the second copies each target's start to its source.
	 * Example: counts 3, 2, 4 with pair (1, 0) give starts 0, skipped, 3, and then cell 1 gets 0.
	 */
	private static void buildIndex(Sprite sprite) {
		int cellCount = readShort(sprite, sprite.chunkOffsets[0] + 0); // cellCount
		int mergeCount = readShort(sprite, sprite.chunkOffsets[0] + 2); // mergeCount
		sprite.size = cellCount;
		sprite.frameOrder = new short[cellCount];

		int frameCount = 0;
		boolean merged = false;
		int pos = sprite.chunkOffsets[1];
		int mergePos = sprite.chunkOffsets[2];

		for (int i = 0; i < cellCount; ++i) {
			merged = false;

			if (mergeCount > 0 && readShort(sprite, mergePos) == i) {
				merged = true;
				mergePos += 4;
			}

			if (!merged) {
				sprite.frameOrder[i] = (short)frameCount;
				frameCount += sprite.data[pos] & 31;
			}
			++pos;
		}
		
		mergePos = sprite.chunkOffsets[2];

		for (int i = 0; i < mergeCount; ++i) {
			int cellSrc = readShort(sprite, mergePos + 0);
			int cellDst = readShort(sprite, mergePos + 2);
			sprite.frameOrder[cellSrc] = sprite.frameOrder[cellDst];
			mergePos += 4;
		}

		// The width cache is built last because getCellWidth needs a complete frameOrder, and
		// cached is still null during the loop, so every width is computed.
		if (sprite.chunkOffsets[7] > 0) {
			short widths[] = new short[cellCount];

			for (int i = 0; i < cellCount; ++i) {
				widths[i] = (short)sprite.getCellWidth(i);
			}

			sprite.cached = widths;
		}
	}

}
