/*
 * Renders a tree of packed layout records held in unpackedByteBuffer onto a 240x320 MIDP screen,
 * remapping coordinates for two rotated landscape modes. drawNode dispatches on each record's type
 * byte. Grid records go through drawGrid, which sizes cells with measureNode and measureHeight,
 * steps over children with nodeSize and calls drawNode back for each cell. Text passes through
 * resolveCell, then either drawClipped or layoutText followed by drawScrolled. Those pick a font
 * record from packedData and share the cachedStrip/cachedFrame cache and the wrapped-line state in
 * cursorX, goalMargin and scrollOffset. activeGraphics must be set, as drawFrame does, before any
 * node is drawn; loadBuffer and readRecords fill and patch the record bytes that drawing reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws UI layout nodes (images, filled rectangles, text fields, number fields
// and nested 3x3 / 3x1 / 1x3 grids) described by packed layout data.
public final class GameRenderer
{
    private static Image backImage;

    private static Graphics canvasBackground;

    public static int selectedIndex = -1;
    public static int currentTeam = 0;

    private static StringBuffer strBuffer;

    /**
     * Font table: entry n is 6 bytes at packedDataAddr + n * 6, and its first byte indexes
     * buttons.
     */
    private static byte[] packedData;

    private static int packedDataAddr;

    /**
     * Start of the record bytes in packedData; loadBuffer copies from here up to packedDataAddr.
     */
    private static int dataByte1;

    /**
     * Layout records: each starts with a type byte, then a byte that must be nonzero for the node
     * to be drawn, then type-specific fields.
     */
    private static byte[] unpackedByteBuffer;

    public static Graphics activeGraphics;

    private static Sprite[] buttons;
    private static byte[] assetBuffer;

    public static TextBuffer canvasState; 

    /**
     * Filled by Packer.wrapText; entry 0 is read as the wrapped line count, and the whole table is
     * handed to Packer.drawLines.
     */
    private static short[] listItemHeight;

    /**
     * Line count of the text last wrapped by layoutText.
     */
    public static int cursorX;
    /**
     * First line of wrapped text to show; read by layoutText and drawScrolled.
     */
    public static int scrollOffset;
    /**
     * Number of whole lines that fit in the text box, set by layoutText.
     */
    public static int goalMargin;
    /**
     * layoutText sets entries 253 and 254 to 1 when wrapped lines are hidden above or below the
     * visible window.
     */
    public static int[] flags;

    private static byte[] strideBuffer;

    public static int captainFlag;
    /**
     * readRecords reads entry 7 when a patch asks for the overflow indicator.
     */
    private static int[] unpackedIntBuffer = new int[10];

    private static boolean alphaEnabled;

    /**
     * Receives ARGB pixels for translucent boxes and must hold at least width * height entries.
     */
    private static int[] intBuffer;

    /**
     * Values 1 and 2 select the two rotated landscape mappings; any other value draws unrotated.
     */
    public static int inputMode;

    /**
     * Font record and frame last packed by drawClipped or drawScrolled; -1 forces the next text
     * draw to pack again.
     */
    public static int cachedStrip = -1;
    private static int cachedFrame = -1;

    /**
     * resolveCell reads row (ptr & 0x7fff) of this table for indirect text; row 0 also supplies
     * format arguments.
     */
    public static TextBuffer[][] cellGrid;
    public static TextBuffer currentCell = new TextBuffer();
    /**
     * Scratch text for type 12 numbers under 1000, needing room for a sign and three digits.
     */
    private static TextBuffer labelBuffer;
    public static int homeIndex;

    /**
     * Maps a portrait rectangle onto the rotated screen. Mode 1 turns (x, y, w, h) into (240 - y -
     * h, x, h, w), and mode 2 into (y, 320 - x - w, h, w). For example, x=10, y=20, w=30, h=5 in
     * mode 1 gives (215, 10, 5, 30).
     */
    private static void drawOrientedRect(Graphics graphics, int x, int y, int w, int h)
    {
        if(inputMode != 1 && inputMode != 2)
            graphics.drawRect(x, y, w, h);
        else
        if(inputMode == 1)
            graphics.drawRect(240 - y - h, x, h, w);
        else
            graphics.drawRect(y, 320 - x - w, h, w);
    }

    public static int readCellValue(TextBuffer text, int buffer, int offset)
    {
        // Loads the text stored at buffer + offset into text and reports its length.
        Packer.loadText(offset + buffer, text);
        return text.length;
    }

    /**
     * A pointer with bit 15 set names a row of cellGrid; for example, 0x8003 with idx 2 yields a
     * copy of cellGrid[3][2]. Otherwise the text at ptr + idx is loaded and formatted with
     * cellGrid[0]. The result may be a different object from the one passed in, so callers assign
     * it back.
     */
    private static TextBuffer resolveCell(TextBuffer text, int ptr, int idx)
    {
        if((ptr & 0x8000) != 0)
        {
            ptr &= 0x7fff;
            short next = cellGrid[ptr][idx].length;
            text = cellGrid[ptr][idx].substring(0, next);
        } else
        {
            Packer.loadText(ptr + idx, text);
            text = text.format(cellGrid[0]);
        }
        return text;
    }

    private static int renderStep(int frameDataOffset, TextBuffer barDataBuffer, int width, int height)
    {
        // Packs frame 0 of the font record before measuring. The cache is cleared because the
        // packed frame may no longer match cachedFrame.
        buttons[packedData[packedDataAddr + frameDataOffset * 6] & 0xff].packCell(0);
        cachedStrip = -1;
        return Packer.textWidth(barDataBuffer, width, height);
    }

    /**
     * Stores g for both this class and Packer, then draws. Arguments pass through by position:
     * buttonIndex becomes the drawn x, frameIndex the drawn y, frame the font record index and
     * offset the frame that gets packed.
     */
    public static void drawFrame(Graphics g, int buttonIndex, int frameIndex, int frame, TextBuffer barData, int x, int y, int offset, int pixel)
    {
        activeGraphics = g;
        Packer.setGraphics(g);
        drawClipped(buttonIndex, frameIndex, frame, barData, x, y, offset, pixel);
    }

    /**
     * frameIndex and buttonIndex are the portrait x and y, offset picks the font record and frame
     * selects its frame. drawNode passes x and y as the start and length of the text range. On
     * screens 5, 6 and 7, orientation 1 maps the point to (240 - y, x) and orientation 2 to (y,
     * 320 - x).
     */
    private static void drawClipped(int frameIndex, int buttonIndex, int offset, TextBuffer barData, int x, int y, int frame, int pixel)
    {
        int drawX = frameIndex;
        int drawY = buttonIndex;
        if((Platform.orientation == 1 || Platform.orientation == 2) && (Device.screen == 6 || Device.screen == 7 || Device.screen == 5))
            if(Platform.orientation == 1)
            {
                drawX = 240 - buttonIndex;
                drawY = frameIndex;
            } else
            {
                drawX = buttonIndex;
                drawY = 320 - frameIndex;
            }
        // Packing is skipped when the same record and frame were packed last, so repeated text in
        // one font costs a single packCell.
        if(cachedStrip != offset || cachedFrame != frame)
        {
            buttons[packedData[packedDataAddr + offset * 6] & 0xff].packCell(frame);
            cachedFrame = frame;
            cachedStrip = offset;
        }
        Packer.drawText(barData, x, y, drawX, drawY, pixel);
    }

    /**
     * Wraps text to the node width (minimum) and returns its total height in pixels as line count
     * times line height. It also sets cursorX, goalMargin and the scroll flags used later by
     * drawScrolled and readRecords.
     */
    private static int layoutText(int frameDataOffset, TextBuffer stringBuff, int unkByte1, int cursorXValue, int minimum, int itemHeight)
    {
        buttons[packedData[packedDataAddr + frameDataOffset * 6] & 0xff].packCell(0);
        cachedStrip = -1;
        Packer.wrapText(stringBuff, unkByte1, cursorXValue, listItemHeight, minimum, (short) 92);
        int unkValue = Packer.lineHeight();
        // Whole lines that fit: for example, itemHeight 50 with line height 12 gives 4.
        goalMargin = itemHeight / unkValue;
        cursorX = listItemHeight[0];
        // Flag 253 marks lines hidden above the window, meaning scrollOffset is past the first
        // line.
        if(scrollOffset <= 0)
            flags[253] = 0;
        else
            flags[253] = 1;
        // Flag 254 marks lines hidden below. With 10 lines, 4 visible and scrollOffset 6, 6 + 4 >=
        // 10, so the flag is cleared.
        if(scrollOffset + goalMargin >= cursorX)
            flags[254] = 0;
        else
            flags[254] = 1;
        return cursorX * unkValue;
    }

    private static int measureItem(int frameDataOffset)
    {
        // Returns the line height of the font record after packing its frame 0; the cache is
        // cleared for the same reason as in renderStep.
        buttons[packedData[packedDataAddr + frameDataOffset * 6] & 0xff].packCell(0);
        cachedStrip = -1;
        return Packer.lineHeight();
    }

    /**
     * Draws the visible window of the text last wrapped by layoutText, anchored at (buttonIndex,
     * anotherUnkValue) after the landscape point mapping.
     */
    private static void drawScrolled(Graphics g, int index, int buttonIndex, int anotherUnkValue, int offset, TextBuffer barData, int frame, int pixel)
    {
        int drawX = buttonIndex;
        int drawY = anotherUnkValue;
        Packer.setGraphics(g);
        if(cachedStrip != offset || cachedFrame != frame)
        {
            buttons[packedData[packedDataAddr + offset * 6] & 0xff].packCell(frame);
            cachedFrame = frame;
            cachedStrip = offset;
        }
        // The number of lines drawn is goalMargin, cut to what remains after index. With 10 lines,
        // 4 visible and index 7, only 3 are drawn.
        int localItemId = goalMargin;
        if(cursorX - index <= localItemId)
            localItemId = cursorX - index;
        if(index < 1)
            index = 1;
        if(index != 1)
            index++;
        if(index > cursorX)
        {
            index = 1;
            localItemId = cursorX;
        }
        if(inputMode == 1 || inputMode == 2)
            if(inputMode == 1)
            {
                drawX = 240 - anotherUnkValue;
                drawY = buttonIndex;
            } else
            {
                drawX = anotherUnkValue;
                drawY = 320 - buttonIndex;
            }
        Packer.drawLines(barData, listItemHeight, index, localItemId, drawX, drawY, pixel);
    }

    /**
     * Writes startPlace as ASCII digits into value at byteBuffer over maxPlaces places and returns
     * the count written. A negative value gets a leading '-' first. Leading zeros are dropped
     * unless zeroPad is nonzero, and the last place is always written.
     */
    private static int writeDecimal(byte value[], int byteBuffer, int startPlace, int maxPlaces, int zeroPad)
    {
        int index = 0;
        if(startPlace < 0)
        {
            value[byteBuffer] = 45;
            startPlace = -startPlace;
            index = 1;
        }
        // j starts at 10^(maxPlaces - 1), the weight of the leftmost place.
        int j = 1;
        for(int i = maxPlaces - 1; i > 0; i--)
            j *= 10;

        for(int i = maxPlaces; i > 0; i--)
        {
            // Trace of 1234 with maxPlaces 5 and zeroPad 0: the digits are 0, 1, 2, 3, 4. The
            // leading 0 is skipped, then '1' sets zeroPad so later zeros are kept, giving "1234"
            // and a return of 4.
            int l = startPlace / j % 10;
            if(i == 1 || zeroPad != 0 || l != 0)
            {
                value[byteBuffer + index] = (byte)(l + 48);
                zeroPad = 1;
                index++;
            }
            j /= 10;
        }

        return index;
    }

    /**
     * Draws the grid node at offset with origin (unkValue, bigscrollOffset) and size secondItemId
     * by direction. The middle column and middle row repeat to fill that size, while edge cells
     * keep their measured size.
     */
    private static void drawGrid(int firstItemHeight, int unkValue, int bigscrollOffset, int secondItemId, int direction, int bigGoalMargin, int regulatorGoalMargin)
    {
        int columnWidth[] = {
            0, 0, 0
        };
        int rowHeight[] = {
            0, 0, 0
        };
        // Skips the grid's 2-byte header to reach its first child.
        firstItemHeight += 2;
        int defaultOffset = firstItemHeight;
        // First pass: column widths come from the first row and row heights from the first column,
        // with children stepped over by nodeSize.
        for(int row = 0; row < regulatorGoalMargin; row++)
        {
            for(int column = 0; column < bigGoalMargin; column++)
            {
                if(row == 0)
                    columnWidth[column] = measureNode(firstItemHeight);
                if(column == 0)
                    rowHeight[row] = measureHeight(firstItemHeight);
                firstItemHeight += nodeSize(firstItemHeight);
            }

        }

        // The second pass restarts at the first child.
        firstItemHeight = defaultOffset;
        int bigCursorY = bigscrollOffset;
        for(int row = 0; row < regulatorGoalMargin; row++)
        {
            int localRows = 1;
            // The middle row repeats to fill the height. Rows of 8, 10 and 8 in a height of 50
            // repeat (50 - 16) / 10 + 1 = 4 times.
            if(row == 1)
                localRows = (direction - (rowHeight[0] + rowHeight[2])) / rowHeight[1] + 1;
            int rowOffset = firstItemHeight;
            int bigCursorX;
            for(; localRows > 0; localRows--)
            {
                // Each repetition redraws the same child records of this row.
                firstItemHeight = rowOffset;
                bigCursorX = unkValue;
                for(int column = 0; column < bigGoalMargin; column++)
                {
                    int notUsed = 1;
                    // The middle column repeats the same way across the width.
                    if(column == 1)
                        notUsed = (secondItemId - (columnWidth[0] + columnWidth[2])) / columnWidth[1] + 1;
                    int finalColumnWidth = columnWidth[column];
                    while(notUsed > 0) 
                    {
                        // The last middle tile is narrowed so it ends exactly where the right
                        // column begins, at unkValue + secondItemId - columnWidth[2].
                        if(column == 1 && bigCursorX + columnWidth[column] >= (unkValue + secondItemId) - columnWidth[2])
                            finalColumnWidth = ((unkValue + secondItemId) - columnWidth[2]) - bigCursorX;
                        // Cells are drawn left-anchored with flag false, so box nodes use their
                        // own stored size rather than the cell size.
                        drawNode(firstItemHeight, false, bigCursorX, bigCursorY, finalColumnWidth, rowHeight[row], 0);
                        bigCursorX += columnWidth[column];
                        notUsed--;
                    }
                    // After the middle column the cursor snaps to that boundary, so the right
                    // column sits flush with the right edge.
                    if(column == 1)
                        bigCursorX = (unkValue + secondItemId) - columnWidth[2];
                    firstItemHeight += nodeSize(firstItemHeight);
                }

                bigCursorY += rowHeight[row];
            }

        }

    }

    /**
     * Returns a node's natural width: the stored byte at offset + 2 for types 5, 7, 8 and 12; a
     * sprite cell width for 1 and 3; cell width times the repeat count for 6; the sum of three
     * children for 4 and 10; and the first child for 11. Unlisted types give 0.
     */
    private static int measureNode(int offset)
    {        int nodeWidth = 0;
        switch(unpackedByteBuffer[offset] & 0xff)
        {
        case 5: // '\005'
            nodeWidth = unpackedByteBuffer[offset + 2] & 0xff;
            break;

        case 6: // '\006'
            nodeWidth = buttons[unpackedByteBuffer[offset + 2] & 0xff].getCellWidth(0);
            nodeWidth *= unpackedByteBuffer[offset + 3] & 0xff;
            break;

        case 7: // '\007'
            nodeWidth = unpackedByteBuffer[offset + 2] & 0xff;
            break;
        case 8: // '\b'
            nodeWidth = unpackedByteBuffer[offset + 2] & 0xff;
            break;
        case 1: // '\001'
            nodeWidth = buttons[unpackedByteBuffer[offset + 2] & 0xff].getCellWidth(unpackedByteBuffer[offset + 3] & 0xff);
            break;

        case 3: // '\003'
            nodeWidth = buttons[unpackedByteBuffer[offset + 2] & 0xff].getCellWidth(0);
            break;

        case 4: // '\004'
        case 10: // '\n'
        {
            int localOffset = offset + 2;
            for(int notUsed = 0; notUsed < 3; notUsed++)
            {
                nodeWidth += measureNode(localOffset);
                localOffset += nodeSize(localOffset);
            }
        }
            break;

        case 11: // '\013'
        {
            int localOffset = offset + 2;
            nodeWidth += measureNode(localOffset);
        }
            break;

        case 12: // '\f'
            nodeWidth = unpackedByteBuffer[offset + 2] & 0xff;
            break;
        }
        return nodeWidth;
    }

    private static int measureHeight(int offset)
    {        int baseHeight = 0;
        // Returns a node's natural height: the stored byte at offset + 3 for types 5, 7, 8 and 12,
        // and sprite cell heights for 1, 3 and 6. For containers it sums heights down the first
        // column. Unlisted types give 0.
        switch(unpackedByteBuffer[offset] & 0xff)
        {
        case 5: // '\005'
            baseHeight = unpackedByteBuffer[offset + 3] & 0xff;
            break;

        case 6: // '\006'
            baseHeight = buttons[unpackedByteBuffer[offset + 2] & 0xff].getCellHeight(0);
            break;

        case 7: // '\007'
            baseHeight = unpackedByteBuffer[offset + 3] & 0xff;
            break;
        case 8: // '\b'
            baseHeight = unpackedByteBuffer[offset + 3] & 0xff;
            break;
        case 12: // '\f'
            baseHeight = unpackedByteBuffer[offset + 3] & 0xff;
            break;
        case 1: // '\001'
            baseHeight = buttons[unpackedByteBuffer[offset + 2] & 0xff].getCellHeight(unpackedByteBuffer[offset + 3] & 0xff);
            break;

        case 3: // '\003'
            baseHeight = buttons[unpackedByteBuffer[offset + 2] & 0xff].getCellHeight(0);
            break;

        case 4: // '\004'
        {
            // For a 3x3 grid, the first child of each row is measured, then three children are
            // skipped to reach the next row.
            int localOffset = offset + 2;
            for(int notUsed = 0; notUsed < 3; notUsed++)
            {
                baseHeight += measureHeight(localOffset);
                for(int notUsed2 = 0; notUsed2 < 3; notUsed2++)
                    localOffset += nodeSize(localOffset);

            }
        }
            break;

        case 10: // '\n'
        {
            int localOffset = offset + 2;
            baseHeight += measureHeight(localOffset);
        }
            break;

        case 11: // '\013'
        {
            int localOffset = offset + 2;
            for(int notUsed = 0; notUsed < 3; notUsed++)
            {
                baseHeight += measureHeight(localOffset);
                localOffset += nodeSize(localOffset);
            }
        }
            break;
        }
        return baseHeight;
    }

    /**
     * Draws one node at (nodeBaseX, nodeBaseY) within width by height. flag true keeps the passed
     * size for box nodes; otherwise they use their stored size. The last parameter sets the
     * anchor: 0 for left, 1 for right (x moved to the right edge) and 2 for horizontal centre.
     */
    private static void drawNode(int offset, boolean flag, int nodeBaseX,int nodeBaseY, int width,int height, int unused)
    {
        int iterator = nodeBaseX;
        int iterator2 = nodeBaseY;
        // In the listed captainFlag states with team 3, drawing is clipped to a band that starts
        // at Platform.animX and spans Platform.animY, laid across the rotated screen in landscape.
        // Otherwise the whole 240x320 screen is open.
        if(currentTeam == 3 && Platform.cameraMode2 != 5 && (captainFlag == 6 || captainFlag == 7 || captainFlag == 8 || captainFlag == 9 || captainFlag == 5 || captainFlag == 10))
            if(inputMode == 1 || inputMode == 2)
            {
                if(inputMode == 1)
                    activeGraphics.setClip((240 - Platform.animX) - Platform.animY, 0, Platform.animY, 320);
                else
                    activeGraphics.setClip(Platform.animX, 0, Platform.animY, 320);
            } else
            {
                activeGraphics.setClip(0, Platform.animX, 240, Platform.animY);
            }
        else
            activeGraphics.setClip(0, 0, 240, 320);
        // Anchor values follow MIDP Graphics: 4 is LEFT, 8 RIGHT and 1 HCENTER; text later adds 16
        // for TOP.
        int anchor = 4;
        if(unused == 1)
        {
            anchor = 8;
            nodeBaseX += width;
        } else
        if(unused == 2)
        {
            anchor = 1;
            nodeBaseX += width / 2;
        }
        switch(unpackedByteBuffer[offset] & 0xff)
        {
        case 5: // '\005'
            // On screens 5, 6 and 7 in landscape, a full-width box widens to 320 and any other box
            // shifts right by 40.
            if(Device.screen == 6 || Device.screen == 7 || Device.screen == 5)
                if(inputMode == 1 || inputMode == 2)
                {
                    if(width == 240)
                        width = 320;
                    else
                        nodeBaseX += 40;
                }
            if(unpackedByteBuffer[offset + 1] != 0)
            {
                if(!flag)
                {
                    width = unpackedByteBuffer[offset + 2] & 0xff;
                    height = unpackedByteBuffer[offset + 3] & 0xff;
                }
                activeGraphics.setClip(0, 0, 240, 320);
                // A negative byte 13 (high bit set) adds a shadow in colour bytes 10..12, one
                // pixel down and right of the box.
                if(unpackedByteBuffer[offset + 13] < 0)
                {
                    activeGraphics.setColor(unpackedByteBuffer[offset + 10] & 0xff, unpackedByteBuffer[offset + 11] & 0xff, unpackedByteBuffer[offset + 12] & 0xff);
                    fillRectRotated(activeGraphics, nodeBaseX + 1, nodeBaseY + 1, width, height);
                }
                // With alpha on and byte 14 below 255, every entry of intBuffer is set to alpha
                // byte 14 over RGB bytes 4..6. For example, alpha 128 over (255, 0, 0) gives
                // 0x80FF0000.
                if(alphaEnabled && (unpackedByteBuffer[offset + 14] & 0xff) != 255)
                {
                    for(int k1 = 0; k1 < width * height; k1++)
                    {
                        int iterableIterator = offset + 14;
                        short byte1 = (short) (unpackedByteBuffer[iterableIterator] & 0xff);
                        int b1 = unpackedByteBuffer[offset + 4] & 0xff;
                        int b2 = unpackedByteBuffer[offset + 5] & 0xff;
                        int b3 = unpackedByteBuffer[offset + 6] & 0xff;
                        intBuffer[k1] = byte1 << 24 | b1 << 16 | b2 << 8 | b3 << 0;
                    }
                } else
                {
                    // Opaque box: filled with bytes 4..6, then outlined with bytes 7..9. drawRect
                    // covers w + 1 pixels, hence width - 1 and height - 1.
                    activeGraphics.setColor(unpackedByteBuffer[offset + 4] & 0xff, unpackedByteBuffer[offset + 5] & 0xff, unpackedByteBuffer[offset + 6] & 0xff);
                    fillRectRotated(activeGraphics, nodeBaseX, nodeBaseY, width, height);
                    activeGraphics.setColor(unpackedByteBuffer[offset + 7] & 0xff, unpackedByteBuffer[offset + 8] & 0xff, unpackedByteBuffer[offset + 9] & 0xff);
                    drawOrientedRect(activeGraphics, nodeBaseX, nodeBaseY, width - 1, height - 1);
                }
            }
            break;

        case 3: // '\003'
            int rotation = 0;
            // On screens 5, 6 and 7 the image is turned with rotation 5 (mode 1) or 6 (mode 2).
            // Its corner is remapped using the cell height or width, then moved 40 along y: down
            // in mode 1, up in mode 2.
            if(Device.screen == 6 || Device.screen == 7 || Device.screen == 5)
            {
                if(inputMode == 1 || inputMode == 2)
                    if(inputMode == 1)
                    {
                        rotation = 5;
                        nodeBaseY = nodeBaseX;
                        nodeBaseX = (240 - iterator2) - buttons[unpackedByteBuffer[offset + 2] & 0xff].getCellHeight(0);
                        nodeBaseY += 40;
                    } else
                    if(inputMode == 2)
                    {
                        rotation = 6;
                        int alignedX = nodeBaseX;
                        nodeBaseX = iterator2;
                        nodeBaseY = (320 - alignedX) - buttons[unpackedByteBuffer[offset + 2] & 0xff].getCellWidth(0);
                        nodeBaseY -= 40;
                    }
            }
            if(unpackedByteBuffer[offset + 1] != 0)
                buttons[unpackedByteBuffer[offset + 2] & 0xff].drawCell(activeGraphics, nodeBaseX, nodeBaseY, 0, unpackedByteBuffer[offset + 3] & 0xff, anchor, rotation);
            break;

        case 6: // '\006'
            if(unpackedByteBuffer[offset + 1] != 0)
            {
                // Bytes 5..8 form a big-endian value. Below the maximum in byte 4, the width
                // shrinks in proportion: 100 wide, value 3 and maximum 10 draws 30.
                int numerator = (unpackedByteBuffer[offset + 5] & 0xff) << 24 | (unpackedByteBuffer[offset + 6] & 0xff) << 16 | (unpackedByteBuffer[offset + 7] & 0xff) << 8 | (unpackedByteBuffer[offset + 8] & 0xff) << 0;
                if(numerator < unpackedByteBuffer[offset + 4])
                    width = (width * numerator) / unpackedByteBuffer[offset + 4];
                // The clip cuts the tiles at that width; byte 3 tiles are laid left to right, each
                // drawn with byte 9.
                activeGraphics.setClip(nodeBaseX, nodeBaseY, width, height);
                for(int i = unpackedByteBuffer[offset + 3] & 0xff; i > 0; i--)
                {
                    buttons[unpackedByteBuffer[offset + 2] & 0xff].drawCell(activeGraphics, nodeBaseX, nodeBaseY, 0, unpackedByteBuffer[offset + 9] & 0xff, anchor, 0);
                    nodeBaseX += buttons[unpackedByteBuffer[offset + 2] & 0xff].getCellWidth(0);
                }

            }
            break;

        case 7: // '\007'
            if(Device.screen == 6 || Device.screen == 7 || Device.screen == 5)
                if(inputMode == 1 || inputMode == 2)
                    nodeBaseX += 40;
            if(unpackedByteBuffer[offset + 1] != 0)
            {
                // Text is chosen by a 16-bit pointer in bytes 4..5 and index byte 6. It is drawn
                // whole (start 0, full length) with font record byte 7 and frame byte 8,
                // top-anchored.
                currentCell = resolveCell(currentCell, (unpackedByteBuffer[offset + 4] & 0xff) << 8 | unpackedByteBuffer[offset + 5] & 0xff, unpackedByteBuffer[offset + 6] & 0xff);
                drawClipped(nodeBaseX, nodeBaseY, unpackedByteBuffer[offset + 7] & 0xff, currentCell, 0, currentCell.length, unpackedByteBuffer[offset + 8] & 0xff, 16 | anchor);
            }
            break;

        case 8: // '\b'
            if(Device.screen == 6 || Device.screen == 7 || Device.screen == 5)
                if(inputMode == 1 || inputMode == 2)
                    nodeBaseX += 40;
            if(unpackedByteBuffer[offset + 1] != 0)
            {
                currentCell = resolveCell(currentCell, (unpackedByteBuffer[offset + 4] & 0xff) << 8 | unpackedByteBuffer[offset + 5] & 0xff, unpackedByteBuffer[offset + 6] & 0xff);
                // layoutText returns the wrapped height and updates the scroll state that
                // drawScrolled uses below.
                int localItemHeight = layoutText(unpackedByteBuffer[offset + 7] & 0xff, currentCell, 0, currentCell.length, width, height);
                // When byte 9 is 0, short text is centred vertically: height 40 with text 24 moves
                // down 8 and shrinks to 24. A background in bytes 10..12 is then filled unless
                // that colour is 0xfffffe.
                if(unpackedByteBuffer[offset + 9] == 0)
                {
                    if(localItemHeight < height)
                    {
                        int yOffset = (height - localItemHeight) / 2;
                        height = localItemHeight;
                        nodeBaseY += yOffset;
                    }
                    activeGraphics.setClip(0, 0, 240, 320);
                    activeGraphics.setColor(unpackedByteBuffer[offset + 10] & 0xff, unpackedByteBuffer[offset + 11] & 0xff, unpackedByteBuffer[offset + 12] & 0xff);
                    int iterable = (unpackedByteBuffer[offset + 10] & 0xff) << 16 | (unpackedByteBuffer[offset + 11] & 0xff) << 8 | unpackedByteBuffer[offset + 12] & 0xff;
                    if(iterable != 0xfffffe)
                        fillRectRotated(activeGraphics, nodeBaseX - 1, nodeBaseY, width + 4, height);
                }
                // Lines are drawn centred on the box as HCENTER | TOP, starting from scrollOffset.
                anchor = 0;
                nodeBaseX += width / 2;
                drawScrolled(activeGraphics, scrollOffset, nodeBaseX, nodeBaseY, unpackedByteBuffer[offset + 7] & 0xff, currentCell, unpackedByteBuffer[offset + 8] & 0xff, 16 | 1);
            }
            break;

        case 12: // '\f'
            if(unpackedByteBuffer[offset + 1] != 0)
            {
                // Bytes 6..9 hold a big-endian int. Values under 1000, negatives included, are
                // written by hand into labelBuffer with up to three digits; for example, -42
                // becomes "-42" with length 3.
                int iterable = (unpackedByteBuffer[offset + 6] & 0xff) << 24 | (unpackedByteBuffer[offset + 7] & 0xff) << 16 | (unpackedByteBuffer[offset + 8] & 0xff) << 8 | unpackedByteBuffer[offset + 9] & 0xff;
                int printSize = 0;
                if(iterable < 1000)
                {
                    int isNegative = 0;
                    if(iterable < 0)
                    {
                        isNegative = 1;
                        labelBuffer.setCharAt(0, '-');
                        iterable *= -1;
                    }
                    if(iterable < 10)
                    {
                        labelBuffer.setCharAt(isNegative + 0, (char) (iterable + 48));
                        printSize = isNegative + 1;
                    } else
                    if(iterable < 100)
                    {
                        labelBuffer.setCharAt(isNegative + 0, (char) (iterable / 10 + 48));
                        labelBuffer.setCharAt(isNegative + 1, (char) (iterable % 10 + 48));
                        printSize = isNegative + 2;
                    } else
                    {
                        int hundreds = iterable / 100;
                        int tens = (iterable % 100) / 10;
                        int ones = iterable % 10;
                        labelBuffer.setCharAt(isNegative + 0, (char) (hundreds + 48));
                        labelBuffer.setCharAt(isNegative + 1, (char) (tens + 48));
                        labelBuffer.setCharAt(isNegative + 2, (char) (ones + 48));
                        printSize = isNegative + 3;
                    }
                    drawClipped(nodeBaseX, nodeBaseY, unpackedByteBuffer[offset + 4] & 0xff, labelBuffer, 0, printSize, unpackedByteBuffer[offset + 5] & 0xff, 16 | anchor);
                } else
                {
                    // Larger values go through writeDecimal, with byte 2 as the place count and
                    // byte 3 as the zero-pad switch, and are then turned into text from
                    // assetBuffer.
                    printSize = writeDecimal(assetBuffer, 0, iterable, unpackedByteBuffer[offset + 2], unpackedByteBuffer[offset + 3]);
                    canvasState = decodeToBuffer(assetBuffer, 0, printSize);
                    drawClipped(nodeBaseX, nodeBaseY, unpackedByteBuffer[offset + 4] & 0xff, canvasState, 0, printSize, unpackedByteBuffer[offset + 5] & 0xff, 16 | anchor);
                }
            }
            break;

        case 1: // '\001'
            // Sprite cell clipped to the node box. In landscape on screens 5, 6 and 7, x shifts by
            // 40 and the clip rectangle is rotated like drawOrientedRect.
            if((Device.screen == 6 || Device.screen == 7 || Device.screen == 5) && (inputMode == 1 || inputMode == 2))
            {
                nodeBaseX += 40;
                if(inputMode == 1)
                    activeGraphics.setClip((240 - iterator2) - height, nodeBaseX, height, width);
                else
                    activeGraphics.setClip(iterator2, (320 - nodeBaseX) - width, height, width);
            } else
            {
                activeGraphics.setClip(iterator, iterator2, width, height);
            }
            if(unpackedByteBuffer[offset + 1] != 0)
                buttons[unpackedByteBuffer[offset + 2] & 0xff].drawCell(activeGraphics, nodeBaseX, nodeBaseY, unpackedByteBuffer[offset + 3] & 0xff, unpackedByteBuffer[offset + 4] & 0xff, anchor, 0);
            break;

        // Grid containers draw only when visible; the last two arguments give columns then rows:
        // 3x3, 3x1 or 1x3.
        case 4: // '\004'
            if(unpackedByteBuffer[offset + 1] != 0)
                drawGrid(offset, nodeBaseX, nodeBaseY, width, height, 3, 3);
            break;
        case 10: // '\n'
            if(unpackedByteBuffer[offset + 1] != 0)
                drawGrid(offset, nodeBaseX, nodeBaseY, width, height, 3, 1);
            break;

        case 11: // '\013'
            if(unpackedByteBuffer[offset + 1] != 0)
                drawGrid(offset, nodeBaseX, nodeBaseY, width, height, 1, 3);
            break;

        default:
            break;
        }    }

    /**
     * Returns a record's byte length so callers can step to the next sibling. Leaf types have
     * fixed sizes. Containers count a 2-byte header plus nodeSize at offset + 2, taken nine times
     * for type 4 or three times for types 10 and 11. Unlisted types give 0.
     */
    private static int nodeSize(int offset)
    {
        int size = 0;
        int localOffset = offset;
        switch(unpackedByteBuffer[offset] & 0xff)
        {
        case 1: // '\001'
            size = 5;
            break;

        case 5: // '\005'
            size = 15;
            break;

        case 6: // '\006'
            size = 10;
            break;

        case 7: // '\007'
            size = 9;
            break;

        case 8: // '\b'
            size = 13;
            break;

        case 3: // '\003'
            size = 4;
            break;

        case 4: // '\004'
            localOffset = offset + 2;
            size += 2;
            for(int i = 0; i < 9; i++)
                size += nodeSize(localOffset);

            break;

        case 10: // '\n'
        case 11: // '\013'
            localOffset = offset + 2;
            size += 2;
            for(int i = 0; i < 3; i++)
                size += nodeSize(localOffset);

            break;

        }
        return size;
    }

    private static void loadBuffer()
    {
        // Copies the record bytes between dataByte1 and packedDataAddr into unpackedByteBuffer
        // from index 0. packedDataAddr must not be below dataByte1, and the buffer must be large
        // enough for the range.
        int byteSize = packedDataAddr - dataByte1;
        System.arraycopy(packedData, dataByte1, unpackedByteBuffer, 0, byteSize);
    }

    /**
     * Reads patch records from the data stream and writes their bytes into unpackedByteBuffer.
     * With writeFlag false the same bytes are still consumed, so the stream ends at the same place
     * either way.
     */
    private static void readRecords(boolean writeFlag)
    {
        int recordCount = readDataByte();
        for(int i = 0; i < recordCount; i++)
        {
            // Target is the little-endian 16-bit table entry at 2 * first byte, plus 1, plus the
            // second byte. For example, entry bytes 0x20, 0x01 (288) with offset 4 start writing
            // at 293.
            int sourceAddr = readDataByte();
            sourceAddr = sourceAddr << 1;
            int bufferOffset = readDataByte();
            bufferOffset = (unpackedByteBuffer[sourceAddr] & 0xff | (unpackedByteBuffer[sourceAddr + 1] & 0xff) << 8) + 1 + bufferOffset;
            // Control byte: the low 3 bits give the count of bytes to write (0 to 7), and bits
            // 0x40 or 0x80 also read a flag index byte.
            int iterator = readDataByte();
            int flagIndex = 0;
            if((iterator & 0xc0) != 0)
                flagIndex = readDataByte();
            // Bit 0x80 writes flags[flagIndex] high byte first, so count 2 with value 0x1234 gives
            // 0x12 then 0x34. With neither bit set, the bytes come literally from the stream.
            for(int j = 0; j < (iterator & 7); j++)
            {
                int valueToWrite = 0;
                // Bit 0x40 takes precedence over 0x80 and writes 1 when unpackedIntBuffer[7] is
                // positive or the wrapped text has more lines than fit.
                if((iterator & 0x40) != 0)
                {    if(unpackedIntBuffer[7] > 0 || cursorX > goalMargin)
                        valueToWrite = 1;
                } else
                if((iterator & 0x80) != 0)
                {    valueToWrite = flags[flagIndex] >> (((iterator & 7) - 1) - j) * 8 & 0xff;
                } else
                {
                    valueToWrite = readDataByte();
                }
                if(writeFlag)
                    unpackedByteBuffer[bufferOffset] = (byte)valueToWrite;
                bufferOffset++;
            }

        }

    }

}
