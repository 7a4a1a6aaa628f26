/*
 * Draws a scrolling pitch view and chooses how the camera behaves. Load methods fill static fields
 * with sprites, images and map data, and each must run before its matching draw method. Each
 * frame, drawPitchTiles repaints only the 16-pixel tiles that scrolled into a wrapping back buffer
 * and copies it to the screen. Corner flags, ad boards and goal nets are then drawn at world
 * positions minus cameraX/cameraY. Orientations 1 and 2 turn the output a quarter turn. updateAll
 * runs the camera steps in a fixed order, starting with updatePlayState, which maps game state to
 * cameraMode and to the array that checkpointTimes tracks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Platform {
   /**
    * Visible height used for culling and clipping in the unrotated orientation; rotated drawing
    * uses the full 240x320 instead.
    */
   private static int clipHeight;
   private static int stageIndex;
   public static boolean enabled;
   /**
    * World coordinates of the view's top-left corner; every draw subtracts them from world
    * positions.
    */
   public static int cameraX;
   public static int cameraY;
   private static int bufferSize;
   private static int carWorldX;
   private static int carWorldY;
   private static int frameCounter;
   private static int[] fieldRowData;
   private static int hudSlotD;
   private static int hudState;
   private static int scrollOffsetZ;
   private static int scrollStep;
   public static int orientation;
   public static int screenWidth;
   public static int screenHeight;
   private static Sprite carSpriteA;
   private static int cornerFlagWidth;
   private static int carBaseY;
   private static Sprite cornerShadowSprite;
   private static int[][] cornerPositions;
   private static Sprite adBoardSprite;
   /**
    * Wrapping tile cache 16 pixels larger than the view on each axis, so one spare tile row and
    * column can hold tiles about to scroll in.
    */
   private static Image backBuffer;
   private static Graphics backGraphics;
   /**
    * Scroll position the back buffer was last drawn for; initBackBuffer sets it to
    * Integer.MAX_VALUE so the first drawPitchTiles sees a huge jump and redraws everything.
    */
   private static int lastCameraX;
   private static int lastCameraY;
   private static Image skyImage;
   private static short[] dataShorts;
   private static Sprite hudSprite;
   /**
    * Eight x,y offset pairs into the grass sheet; drawTile uses pairs 0 to 3 for sloped tiles and
    * pairs 4 to 7 for flat ones.
    */
   private static byte[] resourceBytes;
   private static int grassFrameA;
   private static int grassFrameB;
   private static byte[] paletteBytes;
   private static int holdTimer;
   /**
    * Map height in tiles, read from byte 3 of the map data; holdTimer holds the map width from
    * byte 2.
    */
   private static int mapHeightTiles;
   private static Image hudImage;
   private static int[] crowdPalette;
   private static Sprite netShadowSprite;
   private static Sprite gaugeSprite;
   private static int gaugeX;
   private static int gaugeY;
   private static int[] netPositions;
   private static Sprite fenceSprite;
   private static Sprite auxSprite;
   private static int frameIndex;
   private static int[][] frameTable;
   private static int[] sectorLengths;
   public static int frameGroup;
   public static boolean pauseFlag;
   private static int countdown;
   private static int hudRowFive;
   private static int centerStep;
   private static boolean forceTracking;
   private static int chargeDuration;
   private static int cameraMode;
   private static int[] checkpointTimes;
   private static int barStartY;
   private static int barTargetY;
   private static int aimStep;
   private static boolean clampTarget;
   private static boolean crashed;
   private static boolean curveFlag;
   private static boolean drawTrails;
   /**
    * Output of setTargetFromWorld; each call overwrites it, so callers copy both values before the
    * next call.
    */
   public static int[] cameraTarget = new int[2];
   public static int colorScheme;
   private static short[] eventLog;
   private static int gearIdx;

   // Orientations 1 and 2 draw the arc rotated by a quarter turn either way.
   private static void drawArcRotated(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
      if (orientation != 1 && orientation != 2) {
         if (x + width >= cameraX && x <= cameraX + 240 && y + width >= cameraY && y <= cameraY + clipHeight) {
            graphics.drawArc(x - cameraX, y - cameraY, width, height, startAngle, arcAngle);
         }
      } else if (orientation == 1) {
         // Subtracting 90 within 0..359 matches the quarter-turn swap of x/y and width/height
         // below; for example startAngle 0 becomes 270.
         startAngle = (startAngle + 360 - 90) % 360;
         graphics.drawArc(240 - (y - cameraY) - height, x - cameraX, height, width, startAngle, arcAngle);
      } else {
         startAngle = (startAngle + 360 - 270) % 360;
         graphics.drawArc(y - cameraY, 320 - (x - cameraX) - width, height, width, startAngle, arcAngle);
      }
   }

   private static void fillArcRotated(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
      if (orientation != 1 && orientation != 2) {
         graphics.fillArc(x - cameraX, y - cameraY, width, height, startAngle, arcAngle);
      } else if (orientation == 1) {
         graphics.fillArc(240 - (y - cameraY) - height, x - cameraX, height, width, startAngle, arcAngle);
      } else {
         graphics.fillArc(y - cameraY, 320 - (x - cameraX) - width, height, width, startAngle, arcAngle);
      }
   }

   /**
    * Loads the flag sprite and works out the screen-space anchor of each of the four corners by
    * running the world extremes through setTargetFromWorld. Sprite cell i is drawn for corner i.
    */
   private static void loadCornerFlags() {
      carSpriteA = Sprite.load("/corner_flag.spr");
      cornerFlagWidth = carSpriteA.getCellWidth(0);
      carBaseY = carSpriteA.getCellHeight(0);
      cornerShadowSprite = Sprite.load("/corner_shad.spr");
      cornerPositions = new int[4][2];
      setTargetFromWorld(0, 0, 0);
      // Copied straight away because the next setTargetFromWorld call overwrites cameraTarget.
      cornerPositions[0][0] = cameraTarget[0];
      cornerPositions[0][1] = cameraTarget[1];
      setTargetFromWorld(0, 32015, 0);
      cornerPositions[1][0] = cameraTarget[0];
      cornerPositions[1][1] = cameraTarget[1];
      setTargetFromWorld(16942, 0, 0);
      cornerPositions[2][0] = cameraTarget[0];
      cornerPositions[2][1] = cameraTarget[1];
      setTargetFromWorld(16942, 32015, 0);
      cornerPositions[3][0] = cameraTarget[0];
      cornerPositions[3][1] = cameraTarget[1];
   }

   private static void unloadCornerFlags() {
      carSpriteA = null;
      cornerShadowSprite = null;
      cornerPositions = (int[][])null;
   }

   private static void drawCornerFlag(Graphics graphics, int corner) {
      if (orientation != 1 && orientation != 2) {
         // Resets any clip left on this Graphics by earlier tile drawing, so the flag is not cut
         // to the last 16x16 cell.
         graphics.setClip(0, 0, 240, clipHeight);
      } else {
         graphics.setClip(0, 0, 240, 320);
      }

      carSpriteA.drawCell(graphics, cornerPositions[corner][0] - cameraX, cornerPositions[corner][1] - cameraY, corner, 0, 20, 0);
   }

   /**
    * Sets no clip of its own, so it relies on the caller's current clip being the full view.
    */
   private static void drawCornerShadows(Graphics graphics) {
      for(int corner = 0; corner < 4; ++corner) {
         cornerShadowSprite.drawCell(graphics, cornerPositions[corner][0] - cameraX, cornerPositions[corner][1] - cameraY, corner, 0, 20, 0);
      }

   }

   private static void loadAdBoards() {
      adBoardSprite = Sprite.load("/adboards.spr");
   }

   private static void unloadAdBoards() {
      adBoardSprite = null;
   }

   /**
    * Walks two diagonal rows of boards down the pitch, 71 pixels apart, until boardY reaches the
    * map height in pixels. Each step moves the left row 36 pixels left and the right row 36 pixels
    * right: the second pair sits at (362, 57) and (1819, 57). The left row cycles cells 0 to 3 and
    * the right row cells 4 to 7.
    */
   private static void drawAdBoards(Graphics graphics) {
      int leftX = 398;
      int rightX = 1783;
      int boardY = -14;
      int frame = 0;

      while (boardY < mapHeightTiles * 16) {
         adBoardSprite.drawCell(graphics, leftX - cameraX, boardY - cameraY, frame, 0, 20, 0);
         adBoardSprite.drawCell(graphics, rightX - cameraX, boardY - cameraY, frame + 4, 0, 20, 0);
         leftX -= 36;
         rightX += 36;
         boardY += 71;
         frame++;
         // Masking with 3 keeps frame in 0..3, so frame + 4 stays in 4..7.
         frame &= 3;
      }

   }

   private static void loadPitchGraphics() {
      // Copies the shared colours so the grey substitution below does not change
      // GameRenderer.colorValues.
      crowdPalette = new int[4];

      for(int i = 0; i < 4; ++i) {
         crowdPalette[i] = GameRenderer.colorValues[i];
      }

      // When both colours of a team match, the second one is replaced by dark or light grey for contrast.
      for(int team = 0; team < 2; ++team) {
         if (crowdPalette[team << 1] == crowdPalette[(team << 1) + 1]) {
            // The three channel sums exceed 384 only when the average channel is above 128, which
            // counts as a bright colour.
            if ((crowdPalette[team << 1] >> 0 & 255) + (crowdPalette[team << 1] >> 8 & 255) + (crowdPalette[team << 1] >> 16 & 255) > 384) {
               crowdPalette[(team << 1) + 1] = 4473924;
            } else {
               crowdPalette[(team << 1) + 1] = 16250871;
            }
         }
      }

      String crowdName = "/pitch_crowd";
      Image crowdImage = createPaletteImage(ResourceLoader.loadBytes((new StringBuffer()).append(crowdName).append(".png").toString()), ResourceLoader.getResourceSize((new StringBuffer()).append(crowdName).append(".png").toString()), crowdPalette, true);
      crowdImage.getWidth();
      short[] crowdTiles = ResourceLoader.loadShortTable((new StringBuffer()).append(crowdName).append(".chr").toString());
      resourceBytes = new byte[]{32, 0, 32, 16, 32, 32, 32, 48, 48, 48, 48, 16, 0, 48, 0, 16};
      byte[] grassPalette;
      // The palette size is a little-endian 16-bit value in bytes 4 and 5; palettes start at byte
      // 8 and hold paletteSize / 3 RGB entries.
      int paletteSize = (grassPalette = ResourceLoader.loadBytes("/grasspal.bin"))[4] & 255 | (grassPalette[5] & 255) << 8;
      int paletteOffset = 8;
      if (colorScheme == 0) {
         // Scheme 0 skips the first palette and uses the one after it.
         paletteOffset = 8 + paletteSize;
      }

      Sprite grassSprite = Sprite.loadSheet("/grass.png", grassPalette, paletteOffset, paletteSize / 3, 2, true);
      if (colorScheme == 0) {
         // The two sheet frames swap roles with the scheme; drawTile uses grassFrameA for the
         // first six map rows and grassFrameB for the rest.
         grassFrameB = 1;
         grassFrameA = 0;
      } else {
         grassFrameB = 0;
         grassFrameA = 1;
      }

      byte[] mapData = ResourceLoader.readResource("/fifa09map.bin", ResourceLoader.getResourceSize("/fifa09map.bin"));
      hudImage = ResourceLoader.loadImage("/stand_shadow.png");
      // Map bytes 2 and 3 give width and height in tiles; tile entries start at byte 4.
      initBackBuffer(crowdImage, crowdTiles, grassSprite, mapData, mapData[2] & 255, mapData[3] & 255);
   }

   private static void unloadPitchGraphics() {
      backGraphics = null;
      backBuffer = null;
      skyImage = null;
      dataShorts = null;
      hudSprite = null;
      paletteBytes = null;
      hudImage = null;
   }

   /**
    * Must run before drawPitchTiles; it stores the loaded resources in the fields the tile code
    * reads and forces a full redraw on the next frame.
    */
   private static void initBackBuffer(Image crowdImage, short[] crowdTiles, Sprite grassSprite, byte[] mapData, int mapWidth, int mapHeight) {
      if (orientation != 1 && orientation != 2) {
         backBuffer = Image.createImage(256, 336);
      } else {
         backBuffer = Image.createImage(336, 256);
      }

      backGraphics = backBuffer.getGraphics();
      skyImage = crowdImage;
      dataShorts = crowdTiles;
      hudSprite = grassSprite;
      paletteBytes = mapData;
      holdTimer = mapWidth;
      mapHeightTiles = mapHeight;
      lastCameraX = Integer.MAX_VALUE;
      lastCameraY = Integer.MAX_VALUE;
   }

   // Redraws only the tile columns and rows that scrolled into the wrapping back buffer, then blits it in four pieces.
   private static void drawPitchTiles(Graphics graphics) {
      int viewWidth;
      int viewHeight;
      int bufferWidth;
      int bufferHeight;
      if (orientation != 1 && orientation != 2) {
         viewWidth = 240;
         viewHeight = 320;
         bufferWidth = 256;
         bufferHeight = 336;
      } else {
         viewWidth = 320;
         viewHeight = 240;
         bufferWidth = 336;
         bufferHeight = 256;
      }

      // scrollY is cameraY plus 256, i.e. 16 tile rows. Crowd rows are indexed from this shifted
      // origin, and the map index later subtracts the same 16 rows, so (scrollY >> 4) - 16 equals
      // cameraY >> 4.
      int scrollX = cameraX;
      int baseY = cameraY;
      int tileOffset = 0;
      int scrollY = baseY + 256;
      // Buffer position of the view's top-left; the buffer wraps, so this is the seam where the
      // four blits meet.
      int bufferX = scrollX % bufferWidth;
      int bufferY = scrollY % bufferHeight;
      // Whole tile columns and rows crossed since the last frame. Only these need repainting,
      // because everything else in the buffer is still valid.
      int columns = (scrollX >> 4) - (lastCameraX >> 4);
      int rows = (scrollY >> 4) - (lastCameraY >> 4);
      if (columns < 0) {
         columns = -columns;
      }

      if (rows < 0) {
         rows = -rows;
      }

      // After a large jump the whole buffer is redrawn column by column.
      if (columns > 8 || rows > 8) {
         // Full repaint: every buffer column (16 unrotated, 21 rotated) is drawn full height,
         // which also covers every row. For example, a first frame compares against
         // Integer.MAX_VALUE >> 4 and always lands here.
         columns = bufferWidth >> 4;
         rows = 0;
      }

      if (columns > 0) {
         int drawX = (bufferX >> 4) * 16;
         int drawY = bufferY & -16;
         int crowdIndex = (scrollY >> 4) * 139 + (scrollX >> 4);
         int mapIndex = (scrollY >> 4) * holdTimer + (scrollX >> 4);
         // When scrolling right, the new columns are the last ones of the buffer span. With one
         // new column and width 240, the offset is 15 tiles, which is the sixteenth and spare
         // buffer column. When scrolling left they start at offset 0.
         if (scrollX > lastCameraX) {
            drawX += viewWidth - (columns - 1) * 16;
            if (drawX >= bufferWidth) {
               drawX -= bufferWidth;
            }

            crowdIndex += (viewWidth >> 4) - (columns - 1);
            mapIndex += (viewWidth >> 4) - (columns - 1);
         }

         // Starts 17 rows up because the inner loop pre-increments by one map row before drawing,
         // so the first tile drawn is 16 rows above mapIndex.
         int columnMapStart = mapIndex - 17 * holdTimer;
         int columnCrowd = crowdIndex;
         int columnMap = columnMapStart;
         int column = 0;

         while (column < columns) {
            int crowdTile = columnCrowd;
            int mapTile = columnMap;

            for(int count = bufferHeight >> 4; count > 0; --count) {
               drawTile(backGraphics, drawX, drawY, mapTile += holdTimer);
               // The crowd grid is 139 tiles wide and 2224 / 139 = 16 rows tall, so it only covers
               // the 256 pixels above the map origin that the scrollY shift adds.
               if (crowdTile < 2224) {
                  int crowdCell = dataShorts[crowdTile] & '\uffff';
                  backGraphics.setClip(drawX, drawY, 16, 16);
                  // Each short picks a 16x16 cell of the crowd image: the high bits give the
                  // column and the low four bits the row. A clipped, offset drawImage shows just
                  // that cell.
                  backGraphics.drawImage(skyImage, drawX - (crowdCell >> 4) * 16, drawY - crowdCell % 16 * 16, 20);
               }

               crowdTile += 139;
               drawY += 16;
               if (drawY >= bufferHeight) {
                  drawY = 0;
               }
            }

            drawX += 16;
            if (drawX >= bufferWidth) {
               drawX = 0;
            }

            ++column;
            ++columnCrowd;
            ++columnMap;
         }
      }

      if (rows > 0) {
         int drawX = (bufferX >> 4) * 16;
         int drawY = bufferY & -16;
         int crowdIndex = (scrollY >> 4) * 139 + (scrollX >> 4);
         int mapIndex = (scrollY >> 4) * holdTimer + (scrollX >> 4);
         if (scrollY > lastCameraY) {
            drawY += viewHeight - (rows - 1) * 16;
            if (drawY >= bufferHeight) {
               drawY -= bufferHeight;
            }

            crowdIndex += ((viewHeight >> 4) - (rows - 1)) * 139;
            mapIndex += ((viewHeight >> 4) - (rows - 1)) * holdTimer;
         }

         // Rows start 16 map rows up to undo the 256-pixel shift in scrollY. The decrement before
         // the loop cancels the loop's pre-increment.
         int rowMapStart = mapIndex - 16 * holdTimer;
         int rowCrowd = crowdIndex;
         int rowMap = rowMapStart;
         int row = 0;

         while (row < rows) {
            int crowdTile = rowCrowd;
            int mapTile = rowMap;
            --mapTile;

            for(int count = bufferWidth >> 4; count > 0; --count) {
               drawTile(backGraphics, drawX, drawY, ++mapTile);
               if (crowdTile < 2224) {
                  int crowdCell = dataShorts[crowdTile] & '\uffff';
                  backGraphics.setClip(drawX, drawY, 16, 16);
                  backGraphics.drawImage(skyImage, drawX - (crowdCell >> 4) * 16, drawY - crowdCell % 16 * 16, 20);
               }

               ++crowdTile;
               drawX += 16;
               if (drawX >= bufferWidth) {
                  drawX = 0;
               }
            }

            drawY += 16;
            if (drawY >= bufferHeight) {
               drawY = 0;
            }

            ++row;
            rowCrowd += 139;
            rowMap += holdTimer;
         }
      }

      if (orientation != 1 && orientation != 2) {
         // The four copies at offsets of one buffer width and height put the wrapped pieces back
         // together. For example, bufferX 44 draws at -44 and 212, covering all 240 columns.
         graphics.drawImage(backBuffer, -bufferX, -bufferY, 20);
         graphics.drawImage(backBuffer, -bufferX + bufferWidth, -bufferY, 20);
         graphics.drawImage(backBuffer, -bufferX, -bufferY + bufferHeight, 20);
         graphics.drawImage(backBuffer, -bufferX + bufferWidth, -bufferY + bufferHeight, 20);
      } else {
         if (orientation == 1) {
            if (bufferWidth - bufferX > 0 && bufferHeight - bufferY > 0) {
               // Transform 5 is Sprite.TRANS_ROT90. Each buffer quadrant is rotated separately,
               // and its screen position is worked out from the seam so the turned pieces still
               // line up.
               graphics.drawRegion(backBuffer, bufferX, bufferY, bufferWidth - bufferX, bufferHeight - bufferY, 5, 240 - (bufferHeight - bufferY), 0, 20);
            }

            graphics.drawRegion(backBuffer, 0, bufferY, bufferX, bufferHeight - bufferY, 5, 240 - (bufferHeight - bufferY), bufferWidth - bufferX, 20);
            if (bufferWidth - bufferX > 0 && bufferY > 0) {
               graphics.drawRegion(backBuffer, bufferX, 0, bufferWidth - bufferX, bufferY, 5, 240 - (bufferHeight - bufferY) - bufferY, 0, 20);
            }

            if (bufferX > 0 && bufferY > 0) {
               graphics.drawRegion(backBuffer, 0, 0, bufferX, bufferY, 5, 240 - (bufferHeight - bufferY) - bufferY, bufferWidth - bufferX, 20);
            }
         } else {
            if (bufferWidth - bufferX > 0 && bufferHeight - bufferY > 0) {
               // Transform 6 is Sprite.TRANS_ROT270, the opposite quarter turn, with the quadrants
               // placed from the bottom of the 320-pixel screen upward.
               graphics.drawRegion(backBuffer, bufferX, bufferY, bufferWidth - bufferX, bufferHeight - bufferY, 6, 0, 320 - (bufferWidth - bufferX), 20);
            }

            graphics.drawRegion(backBuffer, 0, bufferY, bufferX, bufferHeight - bufferY, 6, 0, 320 - (bufferWidth - bufferX) - bufferX, 20);
            if (bufferWidth - bufferX > 0 && bufferY > 0) {
               graphics.drawRegion(backBuffer, bufferX, 0, bufferWidth - bufferX, bufferY, 6, bufferHeight - bufferY, 320 - (bufferWidth - bufferX), 20);
            }

            if (bufferX > 0 && bufferY > 0) {
               graphics.drawRegion(backBuffer, 0, 0, bufferX, bufferY, 6, bufferHeight - bufferY, 320 - (bufferWidth - bufferX) - bufferX, 20);
            }
         }
      }

      // Stored after drawing so the next frame only repaints the difference.
      lastCameraX = scrollX;
      lastCameraY = scrollY;
   }

   // Each map entry holds four bytes: a 16-bit offset, a slope for stripe shifting and stripe/split bits.
   private static void drawTile(Graphics graphics, int x, int y, int mapTile) {
      // Tiles outside the map's width times height are filled with a solid colour instead of
      // reading past the map data.
      if (mapTile >= 0 && mapTile < holdTimer * mapHeightTiles) {
         Image grassImage;
         if (mapTile < holdTimer * 6) {
            grassImage = hudSprite.frames[grassFrameA][0];
         } else {
            grassImage = hudSprite.frames[grassFrameB][0];
         }

         int standShadow = 0;
         if (mapTile >= holdTimer * 6 && mapTile < holdTimer * 7) {
            standShadow = 1;
         }

         int entry = (mapTile << 2) + 4;
         // The offset is little-endian, and its high byte keeps its sign because it is not masked.
         int offset = paletteBytes[entry + 0] & 255 | paletteBytes[entry + 1] << 8;
         byte slope = paletteBytes[entry + 2];
         int stripe = paletteBytes[entry + 3] >> 5 & 6;
         int split = paletteBytes[entry + 3] & 63;
         // The offset 32767 marks a tile that gets a solid fill instead of grass.
         if (offset == 32767) {
            graphics.setColor(65280);
            graphics.fillRect(x, y, 16, 16);
         } else {
            if (slope == 0) {
               graphics.setClip(x, y, 16, 16);
               graphics.drawImage(grassImage, x - resourceBytes[stripe + 8 + 0], y - (resourceBytes[stripe + 8 + 1] - split), 20);
            } else {
               // Draws in 2-pixel bands. Each band shifts the grass horizontally by offset >> 7,
               // and offset grows by twice the slope per band, so stripes lean across the tile.
               for(int line = 0; line < 16; line += 2) {
                  // The band holding line split toggles between the two stripe pairs, either at
                  // its first line or its second.
                  if (line == split || line + 1 == split) {
                     stripe ^= 4;
                  }

                  graphics.setClip(x, y + line, 16, 2);
                  graphics.drawImage(grassImage, x - (resourceBytes[stripe + 0] - (offset >> 7)), y - resourceBytes[stripe + 1], 20);
                  offset += slope << 1;
               }
            }

            if (standShadow != 0) {
               // The shadow cell is picked from the buffer x, so the stand-shadow image repeats
               // every hudImage.getWidth() pixels across the buffer.
               int shadowCell = x / 16 % (hudImage.getWidth() / 16);
               graphics.setClip(x, y, 16, 16);
               graphics.drawImage(hudImage, x - shadowCell * 16, y, 20);
            }
         }

      } else {
         graphics.setColor(16711935);
         graphics.fillRect(x, y, 16, 16);
      }
   }

   private static void loadNet() {
      netShadowSprite = Sprite.load("/net_shad_multibox_new.spr");
      gaugeSprite = Sprite.load("/net.spr");
      gaugeX = gaugeSprite.getCellWidth(0);
      gaugeY = gaugeSprite.getCellHeight(0);
      fenceSprite = Sprite.load("/net_wobble_l.spr");
      auxSprite = Sprite.load("/net_wobble_r.spr");
      pauseFlag = false;
      // Row g of frameTable has sectorLengths[g] entries, a wobble that goes out and back;
      // frameGroup chooses the row.
      frameTable = new int[][]{{0}, {0, 1, 0}, {0, 1, 2, 1, 0}};
      sectorLengths = new int[]{1, 3, 5};
   }

   private static void unloadNet() {
      gaugeSprite = null;
      netShadowSprite = null;
      fenceSprite = null;
      auxSprite = null;
   }

   /**
    * Steps the wobble one frame while pauseFlag is set. Once frameIndex reaches the row length it
    * clears the flag and parks frameIndex at -1, so drawNet stops reading frameTable.
    */
   private static void updateWobble() {
      if (pauseFlag) {
         ++frameIndex;
         if (frameIndex >= sectorLengths[frameGroup]) {
            pauseFlag = false;
            frameIndex = -1;
         }
      }

   }

   private static void drawNet(Graphics graphics, int side, boolean replay) {
      // netPositions holds an x,y pair per side at side*2 and side*2+1, and the side also selects
      // the sprite cell.
      gaugeSprite.drawCell(graphics, netPositions[side << 1] - cameraX, netPositions[(side << 1) + 1] - cameraY, side, 0, 20, 0);
      if (!replay) {
         if (pauseFlag) {
            // Needs frameIndex in 0..sectorLengths[frameGroup]-1 whenever pauseFlag is true, or
            // the table lookup goes out of range.
            fenceSprite.drawCell(graphics, 377 - cameraX, 322 - cameraY, frameTable[frameGroup][frameIndex], 0, 20, 0);
            auxSprite.drawCell(graphics, 1851 - cameraX, 322 - cameraY, frameTable[frameGroup][frameIndex], 0, 20, 0);
         }
      } else if (eventLog[gearIdx + 1] >= 0) {
         fenceSprite.drawCell(graphics, 377 - cameraX, 322 - cameraY, eventLog[gearIdx + 1], 0, 20, 0);
         auxSprite.drawCell(graphics, 1851 - cameraX, 322 - cameraY, eventLog[gearIdx + 1], 0, 20, 0);
      }

   }

   private static void drawNetShadows(Graphics graphics) {
      netShadowSprite.drawCell(graphics, 260 - cameraX, 243 - cameraY, 0, 0, 20, 0);
      netShadowSprite.drawCell(graphics, 1817 - cameraX, 243 - cameraY, 1, 0, 20, 0);
   }

   private static void computeZones() {
      // With a 240-pixel screen these come to 80, 24 and 40.
      countdown = screenWidth / 3;
      hudRowFive = screenWidth / 10;
      centerStep = screenWidth / 6;
   }

   /**
    * The order matters: the play state picks cameraMode and the tracked data, and each later step
    * works from the result of the one before.
    */
   private static void updateAll() {
      updatePlayState();
      updateCameraTarget();
      clampTargetRange();
      computeCameraPosition();
      smoothCamera();
   }

   private static void updatePlayState() {
      // These flags and chargeDuration are reset every frame, so they only hold a non-default
      // value on frames where a case below sets it again.
      clampTarget = false;
      curveFlag = false;
      chargeDuration = 7;
      forceTracking = false;
      switch(GameLogic.gameState) {
      case 1:
         switch(GameLogic.substate) {
         case 1:
            // Cases that test cameraMode first only set up on entering the mode. Later frames fall
            // through with the mode and the tracked array unchanged.
            if (cameraMode != 2) {
               cameraMode = 2;
               checkpointTimes = ActorStateMachine.actorSlots[0][0];
               clampTarget = false;
               return;
            }
            break;
         case 2:
            if (GameLogic.periodIndex == 0) {
               cameraMode = 3;
               barTargetY = 8471;
               // halfNumber 0 and 1 pick different start values, while halfNumber 2 drops back to
               // mode 0.
               switch(GameLogic.halfNumber) {
               case 0:
                  barStartY = 8003;
                  return;
               case 1:
                  barStartY = 24009;
                  return;
               case 2:
                  cameraMode = 0;
                  break;
               default:
                  break;
               }
               return;
            }
            cameraMode = 0;
            return;
         case 4:
         case 8:
            cameraMode = 0;
            return;
         case 512:
            if (cameraMode != 8) {
               cameraMode = 8;
               checkpointTimes = ActorStateMachine.actorSlots[GameLogic.ownerSide][GameLogic.ownerIndex];
               clampTarget = false;
               return;
            }
            break;
         case 4096:
            if (cameraMode != 5) {
               cameraMode = 5;
               barTargetY = -256 + (screenHeight >> 1);
               barStartY = 32015;
               crashed = true;
               curveFlag = false;
               drawTrails = true;
               clampTarget = false;
               enabled = false;
               return;
            }
            break;
         case 16777216:
         case 33554432:
            // The reference compare lets the camera switch when the phase's object array changes,
            // even if the mode already matches.
            if (cameraMode == 2 && checkpointTimes == ActorStateMachine.moveBuffers[ActorStateMachine.phase]) {
               break;
            }
            cameraMode = 2;
            checkpointTimes = ActorStateMachine.moveBuffers[ActorStateMachine.phase];
            drawTrails = true;
            clampTarget = false;
            return;
         case 67108864:
            if (cameraMode != 0) {
               cameraMode = 0;
               drawTrails = true;
            }
            break;
         default:
            break;
         }
         return;
      case 2:
         // In game modes 5 and 2 the camera always uses mode 0 with clamping.
         if (GameLogic.gameMode != 5 && GameLogic.gameMode != 2) {
            if ((ActorStateMachine.playerFlags[10] & 8192) != 0 && (ActorStateMachine.playerFlags[10] & 65536) == 0) {
               // When playerFlags[3] is below 128 the break leaves cameraMode as it was on the
               // previous frame.
               if (ActorStateMachine.playerFlags[3] >= 128) {
                  cameraMode = 2;
                  checkpointTimes = ActorStateMachine.activeSpriteData;
                  return;
               }
               break;
            }
            if (GameLogic.passTarget != null && (ActorStateMachine.playerFlags[10] & 32) != 0 && (ActorStateMachine.playerFlags[10] & 1024) == 0) {
               if (ActorStateMachine.playerFlags[3] >= 128) {
                  cameraMode = 2;
                  checkpointTimes = GameLogic.passTarget;
                  return;
               }
               break;
            }
            cameraMode = 1;
            clampTarget = true;
            return;
         }
         cameraMode = 0;
         clampTarget = true;
         return;
      case 16:
      case 2048:
      case 4096:
         if ((ActorStateMachine.playerFlags[GameLogic.currentTeam][0] & 2) == 2) {
            cameraMode = 2;
            checkpointTimes = GameLogic.possessionPlayer;
            return;
         }
         break;
      case 32:
      case 8192:
         if ((ActorStateMachine.playerFlags[GameLogic.currentTeam][0] & 2) == 2) {
            // In the attacking half, mode 6 is only chosen when a ball position exists; otherwise
            // the earlier mode stays.
            if (GameLogic.isAttackingHalf()) {
               if (GameLogic.ballPosition != null) {
                  cameraMode = 6;
                  return;
               }
               break;
            }
            cameraMode = 2;
            checkpointTimes = GameLogic.selectedPlayer;
            return;
         }
         break;
      case 64:
         if (GameLogic.substate == 524288) {
            if ((ActorStateMachine.playerFlags[GameLogic.currentTeam][0] & 2) == 2) {
               cameraMode = 2;
               checkpointTimes = GameLogic.possessionPlayer;
               return;
            }
            break;
         }
         if (GameLogic.substate == 262144 && (ActorStateMachine.playerFlags[GameLogic.currentTeam][0] & 2) == 2) {
            cameraMode = 2;
            checkpointTimes = GameLogic.selectedPlayer;
            return;
         }
         break;
      case 128:
         // Sets up mode 7 once on entry, with a longer chargeDuration and forced tracking. While
         // the mode stays 7, the per-frame reset puts those values back to their defaults.
         if (cameraMode != 7) {
            aimStep = -1;
            barTargetY = -256;
            barStartY = screenWidth;
            crashed = true;
            curveFlag = true;
            clampTarget = false;
            chargeDuration = 12;
            forceTracking = true;
            cameraMode = 7;
            return;
         }
         break;
      case 1024:
         if (stageIndex == 1) {
            cameraMode = 3;
            drawTrails = true;
            barTargetY = 8471;
            barStartY = 16007;
            return;
         }
         // Above stage 22, the substate bits 0x6000 decide between tracking a player and falling
         // back to mode 0.
         if (stageIndex > 22) {
            if ((GameLogic.substate & 0x6000) != 0) {
               if ((ActorStateMachine.playerFlags[GameLogic.currentTeam][0] & 2) == 2) {
                  if (GameLogic.possessionPlayer[22] == 12) {
                     if (GameLogic.ballPosition != null) {
                        cameraMode = 6;
                        return;
                     }
                     break;
                  }
                  if (GameLogic.kickRound == 0 && GameLogic.ballPosition != null) {
                     cameraMode = 2;
                     checkpointTimes = GameLogic.subPlayer;
                     return;
                  }
               }
               break;
            }
            cameraMode = 0;
            return;
         }
         break;
      default:
         // Any game state without its own case resets the camera to mode 0.
         cameraMode = 0;
         break;
      }
   }
}
