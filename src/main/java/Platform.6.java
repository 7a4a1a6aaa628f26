/*
 * Static helpers for a MIDP game screen: they pick and advance per-player animation frames, build
 * recoloured palette bytes and palette-patched images, and drive a banded panel transition, a
 * random commentary message and a drifting particle overlay. The panel is a small state machine:
 * setPhase requests a phase, updatePhase advances cameraMode2 and its tick counter minY, and
 * paintPanel turns both into a clip band, stipple fill, scene render and edge lines. openMenu
 * chooses a message id from score or angle state, and updateMenu later shows it and closes it
 * after a timeout. Particles are created by initParticles, moved by updateParticles2 and drawn by
 * paintParticles, all sharing particleData and brakeLimit. All drawing assumes a 240 by 320
 * screen, rotated when orientation is 1 or 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Platform {

    private static int clipHeight;

    public static boolean enabled;

public static int cameraX;
public static int cameraY;

private static int counter;

private static Image ballImage;

private static Image arrowImage;

private static int[] fieldRowData;

private static int[] barCentersX;

private static int hudState;

private static Sprite crosshairSprite;

public static int orientation;

public static int screenWidth;

private static Graphics backGraphics;

private static int gaugeX;

private static int gaugeY;

private static int frameIndex;

private static int countdown;

private static int hudRowFive;

private static int centerStep;

private static int chargeDuration;

private static int cameraMode;

private static int barStartY;

private static int barRow;

private static int barLength;

private static int barOffset;

private static int barY;

private static Sprite[] formationSprites;

private static int frameTimer;

private static int propIdx;

private static int fadeStep;

/**
 * Indexed as cornerTable[team][entry], where element 2 of an entry selects a name row in the text
 * table (row = value * 3); showMessage walks it in slot order.
 */
private static int[][][] cornerTable;

/**
 * slotCounts[team][slot] is how many consecutive cornerTable entries belong to each slot;
 * showMessage sums the counts of earlier slots to find where a slot starts.
 */
private static int[][] slotCounts;

private static int startIndex;

private static int endIndex;

private static int bestLapMs;

private static int glowLevel;

private static int pulseLevel;

/**
 * Per-animation parameters read by the frame code: index 5 is ticks per frame, index 6 is frame
 * count, and index 2 equal to 1 means the animation loops.
 */
public static byte[][] animLengths;
/**
 * animFrames[anim][direction][frame] gives a display frame for each of eight directions; a null
 * direction row means that direction has no frames.
 */
public static short[][][] animFrames;

/**
 * Panel phase: 0 opens a line, 1 grows the band, 2 holds it, 3 shrinks it, 4 closes the line, and
 * 5 is idle and never advances by itself.
 */
public static int cameraMode2;

private static Image dashImage;

/**
 * clipOriginX, clipOriginY, clipWidth and hudH describe the panel area; paintPanel reloads the
 * vertical values from GameRenderer.keyMap on the first tick of phase 0.
 */
private static int clipOriginX;

private static int clipOriginY;

private static int clipWidth;

private static int hudH;

/**
 * animX is the top of the band paintPanel draws and animY its height, both in unrotated
 * coordinates.
 */
public static int animX;

public static int animY;

/**
 * Tick counter inside the current panel phase; setPhase puts it at -1 so the first updatePhase
 * brings it to 0.
 */
private static int minY;

/**
 * Countdown in ticks for how long phase 2 holds; setPhase stores the caller's duration here even
 * when it does not change the phase.
 */
private static int lastAnimation;

/**
 * True while a commentary message is pending or on screen; updateMenu does nothing while it is
 * false.
 */
private static boolean inTunnel;

private static int choiceIndex;

private static int choiceBase;

private static int autoCloseTimer;

private static int lastChoiceSlot;

/**
 * Four ints per particle: x, y, packed RGB colour and a size phase from 0 to 5.
 */
private static int[] particleData;

private static int brakeTime;

/**
 * Visible particle count in 8.8 fixed point, so brakeLimit >> 8 particles are drawn; it starts at
 * brakeFactor << 8 and drains after a delay.
 */
private static int brakeLimit;

/**
 * Particle count; particleData holds four times this many ints.
 */
private static int brakeFactor;

private static boolean inTurn;

private static boolean autoSteer = true;

private static Sprite cursorSprite;

private static int[] animPeriods;

    /**
     * Returns the frame to draw for a player's current animation and heading. player[51] is the
     * animation, player[50] the tick counter and player[17] a heading where 256 units make a full
     * turn. Adding 16 and shifting right by 5 rounds the heading to one of eight sectors; heading
     * 100 gives (116 & 0xff) >> 5 = 3. The frame index is ticks divided by ticks per frame. When
     * the sector has no frames, the search checks sector + n and then sector - n, both masked to
     * 0..7, with n growing until a non-null row is found.
     */
    private static int calculateDisplayFrame(int player[])
    {
        if(player[22]==9 && (player[10]&0x1000000)!=0)
            player[50] = player[50];

        int anim = player[51];
        int heading = player[17];
        int direction = ((heading + 16) & 0xff) >> 5;
        // A negative tick counter is clamped to 0 before the division so the frame index cannot go
        // negative.
        if(player[50] < 0)
            player[50] = 0;
        int animFrame = player[50] / animLengths[player[51]][5];
        int frame = -1;
        int directionAdjust = 0;
        // search outwards from the facing direction for a direction that has frames
        do {
            try {
                if ( animFrames[anim][(direction + directionAdjust) & 7] != null)
                    frame = animFrames[anim][(direction + directionAdjust) & 7][animFrame];
                else if (animFrames[anim][(direction - directionAdjust) & 7] != null)
                    frame = animFrames[anim][(direction - directionAdjust) & 7][animFrame];
                else
                    directionAdjust++;
            }
            catch (Exception exception)
            {
                // Failures are logged with all the inputs to the lookup; frame stays -1, so the
                // loop runs again with the same values.
                if (DebugLog.enabled)
                {
                    DebugLog.log(" excption in playerCalculateDisplayFrame "+exception);
                    DebugLog.log("animnumber "+anim);
                    DebugLog.log("direction "+direction);
                    DebugLog.log("directionadjust "+directionAdjust);
                    DebugLog.log("animframe"+animFrame);
                    DebugLog.log("tempo "+animLengths[player[51]][5]);
                    DebugLog.log("player[GameAI.OBJECT_PLAYER_ANIMFRAME "+player[50]);
                    exception.printStackTrace();
                }
            }
            if(frame != -1)
                return frame;
        }
        while(true);
    }

    /**
     * Advances the player's tick counter by one and handles the end of the animation. With 3 ticks
     * per frame and 4 frames, tick 12 gives 12 / 3 = 4, which is not below 4. A looping animation
     * then restarts at tick 0, and any other is held at tick 4 * 3 - 1 = 11, the last tick of the
     * final frame.
     */
    public static void advanceAnimFrame(int[] player)
    {
        player[50]++;
        if(player[50] / animLengths[player[51]][5] >= animLengths[player[51]][6])
            if(animLengths[player[51]][2] == 1)
                player[50] = 0;
            else
                player[50] = animLengths[player[51]][6] * animLengths[player[51]][5] - 1;
    }

    /**
     * Builds 93 bytes of RGB triples from ten 0xRRGGBB colours, after three leading bytes that are
     * left zero. Entries 0 to 5 and 9 each give three darkening shades, entry 6 gives six, entry 7
     * leaves a three-byte gap and entry 8 writes six fixed bytes. That adds up to 3 + 54 + 18 + 3
     * + 6 + 9 = 93. colorIndex advances for every entry, so colors must have ten elements even
     * though entries 7 and 8 never read theirs.
     */
    private static byte[] buildPaletteBytes(int colors[])
    {
        int colorIndex = 0;
        int pos = 3;
        byte palette[] = new byte[93];
        for(int entry = 0; entry < 10; entry++)
        {
            int shades = 3;
            if(entry == 6)
                shades = 6;
            else
            if(entry == 8)
            {
                shades = 0;
                palette[pos++] = 57;
                palette[pos++] = 76;
                palette[pos++] = 67;
                palette[pos++] = 58;
                palette[pos++] = 104;
                palette[pos++] = 34;
            } else
            if(entry == 7)
            {
                shades = 0;
                pos += 3;
            }
            for(int shade = 0; shade < shades; shade++)
            {
                for(int channel = 0; channel < 3; channel++)
                {
                    // The shift selects red, green and blue in turn: channel 0 shifts by 16, 1 by
                    // 8 and 2 by 0.
                    int value = (colors[colorIndex] >> (2 - channel) * 8) & 0xff;
                    int shaded;
                    if(shades == 6)
                    {
                        // In the six-shade ramp, bright channels drop 25 per shade and dim ones
                        // 15, so a channel of 200 gives 200, 175 … 75.
                        if(value > 80)
                            shaded = value - 25 * shade;
                        else
                            shaded = value - 15 * shade;
                    } else
                    {
                        // Three-shade darkening: shade 0 subtracts 0, shade 1 subtracts 40 and
                        // shade 2 subtracts (50 - 20) * 2 = 60.
                        shaded = value - (50 - shade * 10) * shade;
                    }
                    if(shaded < 0)
                        shaded = 0;
                    if(pos < 93)
                        palette[pos + channel] = (byte) (shaded & 0xff);
                }

                pos += 3;
            }

            colorIndex++;
        }

        return palette;
    }

    /**
     * Writes darkened palette entries into PNG bytes and decodes the result into an Image. RGB
     * triples start at offset 41, which is where PLTE chunk data begins after the 8-byte signature
     * and the 25-byte IHDR chunk, and the chunk length is read from offset 33. Each colour gets
     * four shades. The full palette skips the first triple and covers ten colours; the short one
     * starts at the first triple and covers four. The data array is changed in place, and length
     * limits how many bytes are decoded.
     */
    private static Image createPaletteImage(byte data[], int length, int colors[], boolean shortPalette)
    {
        int colorIndex = 0;
        int pos;
        int colorCount;
        if(!shortPalette)
        {
            pos = 3;
            colorCount = 10;
        } else
        {
            pos = 0;
            colorCount = 4;
        }
        // palette chunk length, stored big-endian at offset 33
        int chunkLength = ((data[33] & 0xff) << 24 | (data[34] & 0xff) << 16 | (data[35] & 0xff) << 8 | data[36] & 0xff);
        for(int entry = 0; entry < colorCount; entry++)
        {
            for(int shade = 0; shade < 4; shade++)
            {
                for(int channel = 0; channel < 3; channel++)
                {
                    int value = (colors[colorIndex] >> (2 - channel) * 8) & 0xff;
                    // Shade subtraction is (45 - 3s) * s * 1000 / 1200 with integer division,
                    // which gives 0, 35, 65 and 90 for shades 0 to 3; results below zero are
                    // clamped.
                    value -= (45 - shade * 3) * shade * 1000 / 1200;
                    if(value < 0)
                        value = 0;
                    data[41 + pos + channel] = (byte) (value & 0xff);
                }

                pos += 3;
            }

            colorIndex++;
        }

        // checksum is written right after the palette chunk data
        int crc = Sprite.writeCrc(data, 41);
        // The value from Sprite.writeCrc is stored big-endian right after the chunkLength bytes of
        // palette data, where the PNG chunk checksum lives; the palette must be filled in before
        // this call.
        data[41 + chunkLength + 0] = (byte) (crc >> 24 & 0xff);
        data[41 + chunkLength + 1] = (byte) (crc >> 16 & 0xff);
        data[41 + chunkLength + 2] = (byte) (crc >> 8 & 0xff);
        data[41 + chunkLength + 3] = (byte) (crc >> 0 & 0xff);
        return Image.createImage(data, 0, length);
    }

    /**
     * Loads the stipple tile used by the panel fill and sets the panel to idle phase 5, which is
     * the phase setPhase accepts a new phase 0 from.
     */
    private static void loadStippleImage()
    {
        dashImage = ResourceLoader.loadImage("/stippleblock.png");
        cameraMode2 = 5;
    }

    private static void unloadStippleImage()
    {
        dashImage = null;
    }

    /**
     * Starts phase 0 only from idle phase 5, starts phase 3 only while phase 2 holds, and accepts
     * any phase once lastAnimation has gone negative. The duration is always stored, so a request
     * during phase 2 can extend or shorten the hold even when the phase does not change.
     */
    public static void setPhase(int phase, int duration)
    {
        if(cameraMode2 == 5 && phase == 0 || cameraMode2 == 2 && phase == 3 || lastAnimation < 0)
        {
            cameraMode2 = phase;
            minY = -1;
        }
        lastAnimation = duration;
    }

    /**
     * Advances the panel one tick. Phases 0, 1, 3 and 4 move on once minY passes 4. Phase 2 also
     * waits for lastAnimation to count down. When the cursor is still more than goalMargin past
     * scrollOffset, phase 2 scrolls one step and holds 20 more ticks. The || stops at its first
     * true part, so lastAnimation is only decremented when that part is false.
     */
    private static void updatePhase()
    {
        // In game mode 5 the hold counter is set to 2 before it is decremented to 1, so phase 2
        // never runs out on its own.
        if(cameraMode2 == 2 && GameLogic.gameMode == 5)
            lastAnimation = 2;
        if(cameraMode2 != 5 && cameraMode2 != 2 && minY > 4 || --lastAnimation <= 0 && cameraMode2 == 2 && minY > 4)
            if(cameraMode2 == 2 && GameRenderer.scrollOffset + GameRenderer.goalMargin < GameRenderer.cursorX)
            {
                GameRenderer.scrollOffset += GameRenderer.goalMargin;
                lastAnimation = 20;
                minY = 0;
                return;
            } else
            {
                // Advancing resets minY to 0 and then falls through to the increment, so a new
                // phase starts counting at 1.
                cameraMode2++;
                minY = 0;
            }
        minY++;
    }

    /**
     * Draws the panel for the current phase as a band from animX with height animY inside the HUD
     * area. Phases 0 and 4 use a one-pixel line at the centre. Phase 1 grows the band from the
     * centre and phase 3 shrinks it. Phases 2 and 5 use the full height. In rotated orientations
     * the same band runs vertically, and orientation 1 mirrors it from x = 240.
     */
    private static void paintPanel(Graphics graphics)
    {
        animX = clipOriginY;
        animY = hudH;
        switch(cameraMode2)
        {
        case 5: // '\005'
        default:
            break;

        case 0: // '\0'
        case 4: // '\004'
            animX = clipOriginY + (hudH >> 1);
            animY = 1;
            break;

        case 1: // '\001'
            // The band grows by hudH/4 per tick while its top moves up by hudH/8, so it stays
            // centred. With hudH = 80 and minY = 2, the band is 40 high and starts 20 below
            // clipOriginY.
            animX = clipOriginY + (hudH >> 1) - (hudH / 8) * minY;
            animY = (hudH / 4) * minY;
            break;

        case 3: // '\003'
            animX = clipOriginY + (hudH >> 1) - (hudH / 8) * (4 - minY);
            animY = (hudH / 4) * (4 - minY);
            break;
        }
        // While the line closes, twelve particles are spawned at random positions along its centre
        // each frame.
        if(cameraMode2 == 4)
        {
            for(int i = 0; i < 12; i++)
            {
                if(orientation == 1 || orientation == 2)
                {
                    if(orientation == 1)
                        spawnParticles(240 - (animX + (animY >> 1)), MathUtil.random() % 320, 2);
                    else
                        spawnParticles(animX + (animY >> 1), MathUtil.random() % 320, 2);
                } else
                {
                    spawnParticles(MathUtil.random() % 240, animX + (animY >> 1), 2);
                }
            }

        }
        if(orientation == 1 || orientation == 2)
        {
            if(orientation == 1)
                graphics.setClip(240 - animX - animY, clipOriginX, animY, clipWidth);
            else
                graphics.setClip(animX, clipOriginX, animY, clipWidth);
        } else
        {
            graphics.setClip(clipOriginX, animX, clipWidth, animY);
        }
        if(cameraMode2 == 1 || cameraMode2 == 2 || cameraMode2 == 3)
        {
            // Phases 1 to 3 tile the stipple image over the panel using anchor 20, which is
            // Graphics.TOP | LEFT. The rotated cases swap the axes.
            for(int x = 0; x < clipWidth; x += dashImage.getWidth())
            {
                for(int y = 0; y < hudH; y += dashImage.getHeight())
                    if(orientation == 1 || orientation == 2)
                    {
                        if(orientation == 1)
                            graphics.drawImage(dashImage, 240 - (clipOriginY + y) - dashImage.getHeight(), clipOriginX + x, 20);
                        else
                            graphics.drawImage(dashImage, clipOriginY + y, 320 - (clipOriginX + x) - dashImage.getHeight(), 20);
                    } else
                    {
                        graphics.drawImage(dashImage, clipOriginX + x, clipOriginY + y, 20);
                    }

            }

        }
        if(cameraMode2 != 0 && cameraMode2 != 4)
        {
            GameRenderer.dirtyFlag = 1;
            GameRenderer.render(graphics);
            if(GameRenderer.captainFlag == 8 || GameRenderer.captainFlag == 5 || GameRenderer.captainFlag == 14)
                drawIndicator(graphics, GameRenderer.captainFlag == 8);
        } else
        {
            // On the first tick of phase 0, the scene is rendered once with the band zeroed, and
            // the panel rectangle is then reloaded from keyMap. The saved animX and animY are put
            // back so the edge lines below still use this frame's band.
            if(cameraMode2 == 0 && minY == 0)
            {
                int savedX = animX;
                int savedY = animY;
                animX = 0;
                animY = 0;
                GameRenderer.dirtyFlag = 1;
                GameRenderer.render(graphics);
                animX = savedX;
                animY = savedY;
                clipOriginX = 0;
                clipOriginY = GameRenderer.keyMap[1];
                clipWidth = screenWidth;
                hudH = GameRenderer.keyMap[3];
            }
            GameRenderer.renderSoftKeys(0, 0, 255, 2);
        }
        // The clip is reset to the full screen so the edge lines can be drawn outside the band.
        graphics.setClip(0, 0, 240, 320);
        int color = 0;
        int lineShift = 0;
        if(cameraMode2 == 0 || cameraMode2 == 4)
        {
            // During phases 0 and 4 the line colour scales with minY. The lines slide in from the
            // right in phase 0 and out to the left in phase 4: with screenWidth 240 and minY 1,
            // the shift is 180 in phase 0 and -60 in phase 4.
            color = 5592405 * minY;
            int slide = (screenWidth / 4) * minY;
            if(cameraMode2 == 0)
                lineShift = screenWidth - slide;
            else
                lineShift = -slide;
        }
        graphics.setColor(color);
        int lineX = clipOriginX + lineShift;
        if(orientation == 1 || orientation == 2)
        {
            if(orientation == 1)
            {
                graphics.drawLine(240 - animX - 1, lineX, 240 - animX - 1, lineX + screenWidth - 1);
                graphics.drawLine(240 - (animX + animY - 1) - 1, lineX, 240 - (animX + animY - 1) - 1, lineX + screenWidth - 1);
            } else
            {
                graphics.drawLine(animX, lineX, animX, lineX + screenWidth - 1);
                graphics.drawLine(animX + animY - 1, lineX, animX + animY - 1, lineX + screenWidth - 1);
            }
        } else
        {
            int lineEnd = lineX + (240) - 1;
            graphics.drawLine(lineX, animX, lineEnd, animX);
            graphics.drawLine(lineX, animX + animY - 1, lineEnd, animX + animY - 1);
        }
    }

    /**
     * Arms or cancels a commentary message. messageType picks a text range starting at choiceBase,
     * and game or angle state narrows it to choiceStart..choiceStart+choiceCount-1, from which one
     * index is taken at random. scoreDiff is the active team's playerFlags[...][6] minus the other
     * team's, and it stays 0 in game mode 3. Game modes 2, 4 and 5 never show a message. The
     * autoclose timer is reset to 30 on every call.
     */
    public static void openMenu(boolean show, int messageType)
    {
        int scoreDiff = 0;
        if(GameLogic.gameMode != 3)
            scoreDiff = ActorStateMachine.playerFlags[GameLogic.getActiveTeam()][6] - ActorStateMachine.playerFlags[(GameLogic.getActiveTeam() + 1) % 2][6];
        int choiceStart = -1;
        int choiceCount = -1;
        autoCloseTimer = 30;
        lastChoiceSlot = messageType;
        choiceBase = -1;
        if(GameLogic.gameMode == 5 || GameLogic.gameMode == 4 || GameLogic.gameMode == 2)
        {
            inTunnel = false;
            return;
        }
        inTunnel = show;
        if(!show)
            choiceIndex = -1;
        if(show)
        {
            choiceIndex = -1;
            if(messageType >= 0)
            {
                // each message type picks a random text from its own range
                switch(messageType)
                {
                case 0: // '\0'
                    choiceBase = 388;
                    int base = 0;
                    int heightDiff = 0;
                    switch(GameRenderer.nextAction)
                    {
                    case 1: // '\001'
                        // The thresholds cover every integer: a difference of 15 or more, -15 or
                        // less, 8 to 14, -14 to -8, -2 to 2, and the remaining -7 to -3 or 3 to 7
                        // each select a group. A difference of 10, for example, gives text 9.
                        int angleDiff = GameRenderer.angle - GameRenderer.homeIndex;
                        heightDiff = GameRenderer.awaySide - GameRenderer.alpha;
                        if(angleDiff >= 15)
                        {
                            choiceStart = 2;
                            choiceCount = 2;
                        } else
                        if(angleDiff <= -15)
                        {
                            choiceStart = 4;
                            choiceCount = 1;
                        } else
                        if(angleDiff >= 8)
                        {
                            choiceStart = 9;
                            choiceCount = 1;
                        } else
                        if(angleDiff <= -8)
                        {
                            choiceStart = 8;
                            choiceCount = 1;
                        } else
                        if(angleDiff >= -2 && angleDiff <= 2)
                        {
                            choiceStart = 5;
                            choiceCount = 2;
                        } else
                        if(angleDiff >= -7 && angleDiff <= 7)
                        {
                            choiceStart = 7;
                            choiceCount = 1;
                        }
                        break;

                    case 2: // '\002'
                        choiceStart = 0;
                        choiceCount = 2;
                        break;
                    }
                    GameRenderer.cellGrid[0][0] = GameRenderer.rightTexts[GameLogic.getActiveTeam()];
                    GameRenderer.cellGrid[0][2] = GameRenderer.rightTexts[(GameLogic.getActiveTeam() + 1) % 2];
                    GameRenderer.setLevelCell(0, 1, MathUtil.abs(heightDiff));
                    // If nextAction is neither 1 nor 2, choiceCount is still -1. Since x % -1 is 0
                    // in Java, choiceIndex becomes -1 and updateMenu shows nothing.
                    choiceIndex = choiceStart + (MathUtil.random() & 0xff) % choiceCount;
                    choiceStart = -1;
                    break;

                case 1: // '\001'
                    choiceBase = 401;
                    choiceCount = 1;
                    GameRenderer.cellGrid[0][0] = GameRenderer.rightTexts[GameLogic.getActiveTeam()];
                    GameRenderer.cellGrid[0][1] = GameRenderer.rightTexts[(GameLogic.getActiveTeam() + 1) % 2];
                    GameRenderer.cellGrid[0][2] = new TextBuffer(String.valueOf(ActorStateMachine.playerFlags[GameLogic.getActiveTeam()][6]));
                    GameRenderer.cellGrid[0][3] = new TextBuffer(String.valueOf(ActorStateMachine.playerFlags[(GameLogic.getActiveTeam() + 1) % 2][6]));
                    // A single text, so the index is always 0.
                    choiceIndex = 0 + (MathUtil.random() & 0xff) % 1;
                    choiceStart = -1;
                    break;

                case 2: // '\002'
                    choiceBase = 402;
                    GameRenderer.cellGrid[0][0] = GameRenderer.rightTexts[GameLogic.getActiveTeam()];
                    GameRenderer.cellGrid[0][1] = GameRenderer.rightTexts[(GameLogic.getActiveTeam() + 1) % 2];
                    GameRenderer.cellGrid[0][5] = new TextBuffer(String.valueOf(MathUtil.abs(scoreDiff)));
                    // Groups by score margin: behind by 2 or more uses texts 5 to 8, behind by 1
                    // uses 0 to 4, ahead by 1 uses 14 to 19, and ahead by 2 or more uses 9 to 13.
                    // A level score picks between 20 to 24 and 25 to 28 by team 0's value.
                    if(scoreDiff <= -2)
                    {
                        choiceStart = 5;
                        choiceCount = 4;
                    } else
                    if(scoreDiff == -1)
                    {
                        choiceStart = 0;
                        choiceCount = 5;
                    } else
                    if(scoreDiff == 1)
                    {
                        choiceStart = 14;
                        choiceCount = 6;
                    } else
                    if(scoreDiff >= 2)
                    {
                        choiceStart = 9;
                        choiceCount = 5;
                    } else
                    if(scoreDiff == 0)
                        if(ActorStateMachine.playerFlags[0][6] <= 1)
                        {
                            choiceStart = 20;
                            choiceCount = 5;
                        } else
                        {
                            choiceStart = 25;
                            choiceCount = 4;
                        }
                    break;

                case 3: // '\003'
                    GameRenderer.cellGrid[0][0] = GameRenderer.rightTexts[GameLogic.getActiveTeam()];
                    GameRenderer.cellGrid[0][1] = GameRenderer.rightTexts[(GameLogic.getActiveTeam() + 1) % 2];
                    GameRenderer.cellGrid[0][5] = new TextBuffer(String.valueOf(MathUtil.abs(scoreDiff)));
                    choiceBase = 433;
                    if(scoreDiff < -2)
                    {
                        choiceStart = 21;
                        choiceCount = 2;
                    } else
                    if(scoreDiff == -2)
                    {
                        choiceStart = 20;
                        choiceCount = 1;
                    } else
                    if(scoreDiff == -1)
                    {
                        choiceStart = 19;
                        choiceCount = 1;
                    } else
                    if(scoreDiff == 1)
                    {
                        choiceStart = 0;
                        choiceCount = 4;
                    } else
                    if(scoreDiff == 2)
                    {
                        choiceStart = 4;
                        choiceCount = 3;
                    } else
                    if(scoreDiff > 2)
                    {
                        choiceStart = 7;
                        choiceCount = 3;
                    } else
                    if(scoreDiff == 0)
                        if(ActorStateMachine.playerFlags[0][6] == 0)
                        {
                            choiceStart = 10;
                            choiceCount = 4;
                        } else
                        if(ActorStateMachine.playerFlags[0][6] == 1)
                        {
                            choiceStart = 14;
                            choiceCount = 3;
                        } else
                        {
                            choiceStart = 17;
                            choiceCount = 2;
                        }
                    break;

                case 4: // '\004'
                    choiceBase = 456;
                    choiceStart = 0;
                    choiceCount = 1;
                    break;

                case 5: // '\005'
                    choiceBase = 462;
                    choiceCount = 2;
                    // The name bank is chosen by whether keyTimers equals the active team, the
                    // same way showMessage chooses banks per team.
                    int bank = GameLogic.keyTimers == GameLogic.getActiveTeam() ? GameRenderer.activeBank : GameRenderer.altLangIndex;
                    char name[] = GameRenderer.textTable[bank][GameLogic.nearestOpponent[54] * 3 + 0];
                    GameRenderer.cellGrid[0][0] = GameRenderer.decodeChars(name, 0, -1);
                    choiceIndex = 0 + (MathUtil.random() & 0xff) % 2;
                    choiceStart = -1;
                    break;

                case 6: // '\006'
                    choiceBase = 457;
                    choiceStart = 0;
                    choiceCount = 1;
                    break;

                case 7: // '\007'
                    choiceBase = 460;
                    choiceStart = 0;
                    choiceCount = 2;
                    break;

                case 8: // '\b'
                    choiceBase = 458;
                    GameRenderer.cellGrid[0][0] = GameRenderer.rightTexts[GameLogic.getActiveTeam()];
                    GameRenderer.cellGrid[0][1] = GameRenderer.rightTexts[(GameLogic.getActiveTeam() + 1) % 2];
                    if(ActorStateMachine.playerFlags[GameLogic.getActiveTeam()][15] < ActorStateMachine.playerFlags[(GameLogic.getActiveTeam() + 1) % 2][15])
                    {
                        choiceStart = 1;
                        choiceCount = 1;
                    } else
                    {
                        choiceStart = 0;
                        choiceCount = 1;
                    }
                    break;
                }
                // Cases that set choiceStart leave the random pick to this step; cases that
                // already picked an index reset choiceStart to -1 so the pick is not repeated.
                if(choiceStart >= 0)
                    choiceIndex = choiceStart + (MathUtil.random() & 0xff) % choiceCount;
            }
        }
    }

    /**
     * Each tick while a message is pending: if scene 7 is not showing and an index was chosen, it
     * switches to scene 7 with text choiceBase + choiceIndex and requests panel phase 0 holding
     * for 30 ticks. Slot 9 never shows a text. After 30 ticks the message is cleared through
     * openMenu(false, -1).
     */
    private static void updateMenu()
    {
        if(inTunnel)
        {
            int choice = -1;
            if(lastChoiceSlot != 9)
                choice = choiceIndex;
            if(Device.screen != 7 && choice >= 0)
            {
                GameRenderer.changeScene(7);
                GameRenderer.flags[0] = choiceBase + choiceIndex;
                GameRenderer.dirtyFlag = 1;
                setPhase(0, 30);
            }
        }
        if(inTunnel)
        {
            autoCloseTimer--;
            if(autoCloseTimer == 0)
                openMenu(false, -1);
        }
    }

    /**
     * Shows the names of one slot's entries for a team, separated by two spaces. Each name is
     * taken from the team's language bank and cut at its first zero char. The starting entry is
     * the sum of the earlier slots' counts. Slot 3 also takes in slot 4's entries, so slotCounts
     * rows need at least five elements.
     */
    public static void showMessage(int team, int slot)
    {
        int length = 0;
        int entry = 0;
        StringBuffer buffer = new StringBuffer();
        for(int i = 0; i < slot; i++)
            entry += slotCounts[team][i];

        buffer.setLength(0);
        char lastName[] = null;
        for(int i = 0; i < slotCounts[team][slot] || slot == 3 && i < slotCounts[team][slot] + slotCounts[team][slot + 1]; i++)
        {
            int bank = team == GameLogic.getActiveTeam() ? GameRenderer.activeBank : GameRenderer.altLangIndex;
            char name[] = GameRenderer.textTable[bank][cornerTable[team][entry][2] * 3 + 0];
            entry++;
            // names are zero-terminated
            for(length = 0; length < name.length && name[length] != 0; length++);
            for(int j = 0; j < length; j++)
                buffer.append(name[j]);

            buffer.append(' ');
            buffer.append(' ');
        }

        char chars[] = new char[buffer.length()];
        buffer.getChars(0, buffer.length(), chars, 0);
        GameRenderer.cellGrid[0][0] = GameRenderer.rightTexts[team];
        GameRenderer.cellGrid[0][1] = GameRenderer.decodeChars(chars, 0, chars.length);
        GameRenderer.changeScene(6);
        // Scene text id is 383 plus the slot. Slots 0 to 2 hold for 240 ticks and the rest for 24,
        // but setPhase only applies the new phase when the panel is idle or the hold has expired.
        GameRenderer.flags[0] = 383 + slot;
        GameRenderer.flags[1] = 0;
        GameRenderer.flags[2] = 1;
        GameRenderer.dirtyFlag = 1;
        int duration = 24;
        if(slot < 3)
            duration = 240;
        setPhase(0, duration);
    }

    /**
     * Loads HUD resources in three steps so the caller can spread the work over several frames. An
     * exception in one step is logged and swallowed, so the later steps still run when called.
     */
    private static void loadHud(int step)
    {
        if(DebugLog.enabled)
            DebugLog.log("hudLoad #" + step);
        try
        {
            switch(step)
            {
            default:
                break;

            case 0: // '\0'
                loadPointers();
                loadScoreboard();
                break;

            case 1: // '\001'
                loadPenalties();
                loadStippleImage();
                crosshairSprite = Sprite.load("/crosshair.spr");
                break;

            case 2: // '\002'
                loadSkillBar();
                loadFormation();
                allocParticles();
                break;
            }
        }
        catch(Exception e)
        {
            if(DebugLog.enabled)
                DebugLog.log("HUD load error: " + e);
        }
    }

    private static void unloadHudAll()
    {
        unloadPointers();
        unloadPenalties();
        freeFormation();
        unloadScoreboard();
        unloadSkillBar();
        crosshairSprite = null;
        unloadBarRow();
    }

    /**
     * Creates 64 particles at random screen positions, each with a random colour made from four
     * levels per channel and size phase 0. (240 * r) >> 8 with r from 0 to 255 keeps x within 0 to
     * 239, and y likewise within 0 to 319. All particles start visible, and they stay active in
     * game mode 1 until they fade.
     */
    private static void initParticles()
    {
        brakeFactor = 64;
        // per particle: x, y, color, size phase
        particleData = new int[brakeFactor * 4];
        int count = 0;
        int index = 0;
        int red;
        int green;
        int blue;
        while(count < brakeFactor)
        {
            particleData[index + 0] = (240 * (MathUtil.random() & 0xff)) >> 8;
            particleData[index + 1] = (320 * (MathUtil.random() & 0xff)) >> 8;
            red = ((MathUtil.random() & 3) << 6) + 64;
            green = ((MathUtil.random() & 3) << 6) + 64;
            blue = ((MathUtil.random() & 3) << 6) + 64;
            particleData[index + 2] = (red << 16) | (green << 8) | (blue << 0);
            particleData[index + 3] = 0;
            count++;
            index+=4;
        }

        brakeLimit = brakeFactor << 8;
        if(GameLogic.gameMode == 1)
            inTurn = true;
        else
            inTurn = false;
    }

    /**
     * While active, each particle's y and size phase move by a random 1 to 4 and its x moves back
     * by one, so they drift diagonally. After 45 ticks the visible count drains by 160/256 of a
     * particle per tick. From 64 << 8 = 16384 that takes about 103 ticks, and then inTurn turns
     * off.
     */
    private static void updateParticles2()
    {
        if(autoSteer || inTurn)
        {
            int count = 0;
            int index = 0;
            while(count < brakeFactor)
            {
                int step = (MathUtil.random() & 3) + 1;
                particleData[index + 3] = (particleData[index + 3] + step) % 6;
                particleData[index + 1] += step;
                particleData[index + 0]--;
                count++;
                index+=4;
            }
        }
        brakeTime++;
        if(brakeTime > 45)
        {
            brakeLimit -= 160;
            if(brakeLimit <= 0)
            {
                brakeLimit = 0;
                inTurn = false;
            }
        }
    }

    /**
     * Draws the visible particles only during game state 1 in substate 1 or 4096, outside game
     * mode 5, and while they are active. Size phases 0 to 2 draw sizes 3 to 1 in the base colour,
     * and phases 3 to 5 draw sizes 0 to 2 in a brighter colour.
     */
    private static void paintParticles(Graphics graphics, boolean hidden)
    {
        if(!hidden && GameLogic.gameMode != 5 && !hidden && GameLogic.gameState == 1 && (GameLogic.substate == 4096 || GameLogic.substate == 1) && (autoSteer || inTurn)){
        if(orientation == 1 || orientation == 2)
            graphics.setClip(0, 0, 240, 320);
        else
            graphics.setClip(0, 0, 240, clipHeight);
        int count = 0;
        int index = 0;
        while(count < brakeLimit >> 8)
        {
            int size;
            if(particleData[index + 3] < 3)
            {
                size = 3 - particleData[index + 3];
                graphics.setColor(particleData[index + 2]);
            }
            else
            {
            size = particleData[index + 3] - 3;
            graphics.setColor(particleData[index + 2] + 3355443);
            }
            // Positions are made relative to the camera and masked to 16 bits before the modulo,
            // which keeps them non-negative and wraps them on screen. For example, x 10 with
            // cameraX 20 gives 65526 % 240 = 6. The y value is also offset by the size and halved.
            int px = ((particleData[index + 0] - cameraX) & 0xffff) % 240;
            int py = (((particleData[index + 1] - cameraY) & 0xffff) % 320 - size) >> 1;
            if(orientation == 1 || orientation == 2)
            {
                if(orientation == 1)
                    graphics.fillRect(240 - py, px, size, 3);
                else
                    graphics.fillRect(py, 320 - px, size, 3);
            }
            else
                graphics.fillRect(px, py, 3, size);
            // Particles that have moved past the right or bottom edge respawn at a new random
            // position.
            if(particleData[index + 0] > 240 || particleData[index + 1] > 320)
            {
                particleData[index + 0] = (240 * (MathUtil.random() & 0xff)) >> 8;
                particleData[index + 1] = (320 * (MathUtil.random() & 0xff)) >> 8;
            }
            count++;
            index+=4;
        }
        }
    }

    /**
     * Loads the manager sprite and sets six fixed animation periods next to it.
     */
    private static void loadManagerSprite()
    {
        cursorSprite = Sprite.load("/manager.spr");
        animPeriods = (new int[] {
            12, 6, 3, 8, 6, 6
        });
    }

    private static void unloadManagerSprite()
    {
        cursorSprite = null;
    }

}
