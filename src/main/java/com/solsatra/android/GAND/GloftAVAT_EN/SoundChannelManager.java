/*
 * Runs three connected parts of a game engine from one class: static tile-map layers, a static
 * sound-channel system, and per-instance sprite animation. Layers go through initLayers, then
 * setupLayer for each layer, then setLayerOffset and drawLayer each frame. A buffered layer keeps
 * a wrapping off-screen image; drawTiles patches only newly exposed tiles into it, and drawRegion
 * copies the view out in up to four pieces. For sound, initialize runs first, then loadSound;
 * enqueuePlay, requestStop and pauseAll put commands into a seven-slot ring per channel, which
 * processQueue drains on the caller's thread or on a worker thread through run. Each instance
 * holds a source ImageSet, a sequence and a frame index; advance steps them by elapsed time and
 * paint draws them, and several layer and sound methods do nothing until initLayers or initialize
 * has run.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Instances play one animation sequence of an ImageSet at a position; the static members are
 * shared by all of them, and run() serves only the sound worker thread that initialize starts.
 */
class SoundChannelManager implements Runnable
{
    /**
     * Allocates the per-layer arrays, stores the view and tile sizes and sets ready, which
     * setupLayer, drawLayer, allocLayer and invalidateLayer test before doing anything. Calling it
     * again drops every layer set up so far.
     */
    static void initLayers(int viewWidth, int viewHeight, int tileWidth, int tileHeight)
    {
        layerParams = new int[8];
        layerState = new int[layerCount][15];
        layerData = new byte[layerCount][2][];
        layerImages = new Image[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        tileLayers = new ImageSet[layerCount];
        layerParams[0] = viewWidth;
        layerParams[1] = viewHeight;
        // With power-of-two tiles the size is kept as a shift and a mask so drawing can use >> and
        // & instead of division; a 16-pixel tile gives shift 4, size 16 and mask 15.
        if (GameSettings.powerOfTwoTiles)
        {
            int widthShift = GameEngine.log2(tileWidth);
            int heightShift = GameEngine.log2(tileHeight);
            layerParams[3] = widthShift;
            layerParams[2] = (1 << widthShift);
            layerParams[4] = (layerParams[2] - 1);
            layerParams[6] = heightShift;
            layerParams[5] = (1 << heightShift);
            layerParams[7] = (layerParams[5] - 1);
        }
        else
        {
            // The masks are zero here and the shift slots keep their initial zero; in this mode
            // only the division paths in drawLayer and drawTiles read the sizes.
            layerParams[2] = tileWidth;
            layerParams[4] = 0;
            layerParams[5] = tileHeight;
            layerParams[7] = 0;
        }
        ready = true;
    }
    
    /**
     * Loads soundIndex into channel and leaves it in state 1 (loaded) without starting it. A
     * refused or missing sound returns quietly; MediaException and IOException from building or
     * preparing the player reach the caller.
     */
    private static void prepareSound(int channel, int soundIndex, int priority)
             throws MediaException, IOException
    {
        if (GameSettings.soundEnabled)
        {
            if (GameSettings.soundDebug)
            {
            }
            // A playing channel is taken over only when the new priority value is no greater than
            // the running one: running 5 and new 3 proceeds, running 5 and new 7 is ignored.
            if (playStates[channel] != 2 || priorities[channel] >= priority)
            {
                // The same sound already loaded, playing or paused is kept as it is, so queuing a
                // play of the sound already running on the channel does not restart it.
                if (currentSounds[channel] != soundIndex || playStates[channel] == 0)
                {
                    // Frees whatever the channel held before loading; the channel is now state 0,
                    // so any early return below leaves it empty.
                    releasePlayer(channel);
                    if (GameSettings.soundDebug)
                    {
                    }
                    if (GameSettings.soundDebug)
                    {
                    }
                    // Sources are tried in order: the preloaded player for this index, then a
                    // player built from the stored name, then one built from the stored bytes;
                    // each later step runs only while the channel still has no player.
                    if (GameSettings.preloadSounds)
                        players[channel] = preloadedPlayers[soundIndex];
                    if (GameSettings.loadSoundsByName
                        && players[channel] == null && soundNames[soundIndex] != null)
                    {
                        // Raised for the length of the named load so tickAll skips queue
                        // processing meanwhile; the finally block clears it even when loading
                        // throws.
                        inLoadSound = true;
                        try
                        {
                            players[channel]
                                = SoundFactory.loadSound(soundNames[soundIndex]);
                        }
                        finally
                        {
                            inLoadSound = false;
                        }
                    }
                    if (players[channel] == null)
                    {
                        if (GameSettings.soundDebug)
                        {
                        }
                        // With neither a player nor bytes the channel stays empty, and later play
                        // commands find state 0 and do nothing.
                        if (soundData[soundIndex] == null)
                            return;
                        // The content type comes from the type code that loadSoundData saved with
                        // the bytes.
                        players[channel]
                            = (SoundFactory.createSound
                               (new ByteArrayInputStream(soundData[soundIndex]),
                                GameEngine.getContentType(soundDataTypes[soundIndex])));
                    }
                    if (players[channel] != null)
                    {
                        // prepare runs here only when prepareOnLoad is off and rewind only when
                        // rewindOnLoad is off; with those settings on, loadSoundData performs
                        // these steps on preloaded players instead.
                        if (!GameSettings.prepareOnLoad)
                        {
                            if (GameSettings.soundDebug)
                            {
                            }
                            players[channel].prepare();
                        }
                        if (!GameSettings.rewindOnLoad)
                        {
                            if (GameSettings.soundDebug)
                            {
                            }
                            players[channel].rewind();
                        }
                        // State 1 with the index recorded is exactly what startPlayer checks
                        // before it starts the player.
                        playStates[channel] = 1;
                        currentSounds[channel] = soundIndex;
                    }
                }
            }
        }
    }
    
    /**
     * The no-argument form is also the one initialize builds as the worker thread's Runnable.
     */
    SoundChannelManager()
    {
        reset();
    }
    
    /**
     * Position is stored before setSource, which clears the sequence to -1, so nothing is painted
     * until a sequence is chosen.
     */
    SoundChannelManager(ImageSet sprite, int x, int y)
    {
        reset();
        posX = x;
        posY = y;
        setSource(sprite);
    }
    
    /**
     * Stores a scroll position in pixels. y passes through adjustYOffset, so on a bottom-origin
     * layer it is counted from the map's bottom edge. Clamping applies only on axes set up with
     * mode 0: with a 320-pixel map and a 240-pixel view, x 100 becomes 80 and x -5 becomes 0.
     */
    static final void setLayerOffset(int layer, int x, int y)
    {
        layerState[layer][12] = x;
        layerState[layer][13] = adjustYOffset(layer, y);
        if (hasLayerFlag(layer, 16))
        {
            if (layerState[layer][12] < 0)
                layerState[layer][12] = 0;
            else if (layerState[layer][12] + layerParams[0]
                     > layerState[layer][4])
                layerState[layer][12]
                    = layerState[layer][4] - layerParams[0];
        }
        // Same clamping for y, against the map's pixel height and the view height.
        if (hasLayerFlag(layer, 32))
        {
            if (layerState[layer][13] < 0)
                layerState[layer][13] = 0;
            else if (layerState[layer][13] + layerParams[1]
                     > layerState[layer][5])
                layerState[layer][13]
                    = layerState[layer][5] - layerParams[1];
        }
    }
    
    /**
     * Returns the tile index stored at column col and row row, read as an unsigned short or byte
     * according to wideTileIndices. The row first goes through adjustYOffset, the same mapping
     * setLayerOffset applies to pixel y. In the wide case + binds tighter than <<, so the byte
     * offset is (row * columns + col) * 2.
     */
    static final int getTilePixel(int layer, int col, int row)
    {
        row = adjustYOffset(layer, row);
        return (GameSettings.wideTileIndices ? ((GameEngine.readShort
                                        (layerData[layer][0],
                                         row * layerState[layer][2] + col << 1))
                                       & 0xffff)
                : (layerData[layer][0][(row * layerState[layer][2]
                                    + col)]) & 0xff);
    }
    
    /**
     * Builds layer from its map data: the header's first two shorts give the map size in tiles,
     * tiles holds one index per cell and tileFlags one flag byte per cell or null. bufferLayer -1
     * draws tiles straight to the target each frame, bufferLayer equal to layer gives the layer
     * its own wrapping off-screen image, and any other index shares that layer's image and
     * graphics.
     */
    static void setupLayer(int layer, byte[] header, byte[] tiles, byte[] tileFlags,
                           ImageSet sprite, int bufferLayer, int originMode, int horizontalMode,
                           int verticalMode)
    {
        if (ready)
        {
            // Replaces the state array, clearing old flags, scroll and cached tile ranges, but
            // keeps the image arrays so an existing buffer of the right size can be reused below.
            allocLayer(layer, false);
            layerData[layer][0] = tiles;
            layerData[layer][1] = tileFlags;
            layerState[layer][2] = GameEngine.readShort(header, 0);
            layerState[layer][3] = GameEngine.readShort(header, 2);
            // Pixel size is tiles times tile size; 40 columns of 16 pixels give 640.
            layerState[layer][4]
                = layerState[layer][2] * layerParams[2];
            layerState[layer][5]
                = layerState[layer][3] * layerParams[5];
            tileLayers[layer] = sprite;
            if (bufferLayer > -1)
            {
                try
                {
                    // the off-screen buffer covers the view plus at least one extra tile on each axis
                    if (GameSettings.powerOfTwoTiles)
                    {
                        // With 16-pixel tiles a 240-pixel view gives 240 & ~15 = 240, plus 16 =
                        // 256, a full tile of margin. A 250-pixel view also gives 256, only 6
                        // pixels over, so the check below adds 16 to reach 272.
                        layerState[layer][6]
                            = ((layerParams[0]
                                & ~layerParams[4])
                               + layerParams[2] * 1);
                        layerState[layer][7]
                            = ((layerParams[1]
                                & ~layerParams[7])
                               + layerParams[5] * 1);
                        if (layerState[layer][6] - layerParams[0]
                            < layerParams[2])
                            layerState[layer][6] += layerParams[2];
                        if (layerState[layer][7] - layerParams[1]
                            < layerParams[5])
                            layerState[layer][7] += layerParams[5];
                    }
                    else
                    {
                        // Same rule by division: a 240-pixel view with 20-pixel tiles gives 240 +
                        // 20 = 260; a 250-pixel view leaves remainder 10 and gives 240 + 2 * 20 =
                        // 280, at least one whole spare tile on each axis.
                        int remainder
                            = layerParams[0] % layerParams[2];
                        layerState[layer][6]
                            = (layerParams[0] - remainder
                               + (1 + (remainder != 0 ? 1 : 0))
                                 * layerParams[2]);
                        remainder = layerParams[1] % layerParams[5];
                        layerState[layer][7]
                            = (layerParams[1] - remainder
                               + (1 + (remainder != 0 ? 1 : 0))
                                 * layerParams[5]);
                    }
                    // A new image is created when none exists or its size differs from the
                    // computed buffer size; with scaling on it is created at ImageSet's scaled
                    // size.
                    if (bufferLayer == layer)
                    {
                        if (layerImages[layer][0] == null
                            || (layerImages[layer][0].getWidth()
                                != layerState[layer][6])
                            || (layerImages[layer][0].getHeight()
                                != layerState[layer][7]))
                        {
                            if (GameSettings.scaleGraphics && ImageSet.scalingEnabled)
                                layerImages[layer][0]
                                    = (Image.createEmptyImage
                                       (ImageSet.scaleX
                                            (layerState[layer][6]),
                                        ImageSet.scaleY
                                            (layerState[layer]
                                                         [7])));
                            else
                                layerImages[layer][0]
                                    = (Image.createEmptyImage
                                       (layerState[layer][6],
                                        layerState[layer][7]));
                            layerGraphics[layer][0]
                                = layerImages[layer][0].getGraphics();
                        }
                    }
                    else
                    {
                        // Sharing copies whatever image and graphics bufferLayer holds at this
                        // moment, so that layer has to be set up first.
                        layerImages[layer][0]
                            = layerImages[bufferLayer][0];
                        layerGraphics[layer][0]
                            = layerGraphics[bufferLayer][0];
                    }
                    // Flag 4 marks the layer as buffered. An exception while sizing or creating
                    // the image skips this line, and because the state was just cleared the layer
                    // then draws without a buffer.
                    setLayerFlag(layer, 4, true);
                }
                catch (Exception exception)
                {
                }
            }
            // -1 in the cached column and row range makes the first drawLayer call fill the whole
            // buffer.
            layerState[layer][8] = -1;
            layerState[layer][9] = -1;
            layerState[layer][10] = -1;
            layerState[layer][11] = -1;
            // Both visibility slots start at 1; drawLayer draws the layer only while both hold 1.
            layerState[layer][0] = 1;
            layerState[layer][1] = 1;
            layerState[layer][12] = 0;
            layerState[layer][13] = 0;
            // Axis mode 1 wraps the map around (flags 1 and 2), mode 0 clamps scrolling to the map
            // (flags 16 and 32), and any other value does neither; originMode 32 sets flag 8,
            // which counts y from the bottom.
            setLayerFlag(layer, 1, horizontalMode == 1);
            setLayerFlag(layer, 16, horizontalMode == 0);
            setLayerFlag(layer, 2, verticalMode == 1);
            setLayerFlag(layer, 32, verticalMode == 0);
            setLayerFlag(layer, 8, originMode == 32);
        }
    }
    
    /**
     * A buffered layer gets its own image by passing itself as bufferLayer; otherwise it is drawn
     * tile by tile every frame.
     */
    static void setupLayerConditional(int layer, byte[] header, byte[] tiles,
                                      byte[] tileFlags, ImageSet sprite, boolean buffered,
                                      int originMode, int horizontalMode, int verticalMode)
    {
        if (buffered)
            setupLayer(layer, header, tiles, tileFlags, sprite, layer, originMode, horizontalMode,
                       verticalMode);
        else
            setupLayer(layer, header, tiles, tileFlags, sprite, -1, originMode, horizontalMode,
                       verticalMode);
    }
    
    /**
     * Draws layer at (x, y) on graphics, shifted by the layer's scroll; layer -1 draws every layer
     * in index order, leaving out excludedLayer when the overlay feature is on. A buffered layer
     * first redraws into its image only the tile columns and rows that came into range since the
     * last call, then copies out the visible window; an unbuffered one draws each visible tile
     * directly. graphics may be null to refresh the buffer only, and the caller's clip is put back
     * at the end.
     */
    static void drawLayer(Graphics graphics, int x, int y, int layer)
    {
        if (ready)
        {
            int clipHeight = 0;
            int clipX = 0;
            int clipWidth = 0;
            int clipY = 0;
            if (graphics != null)
            {
                clipX = graphics.getClipX();
                clipY = graphics.getClipY();
                clipWidth = graphics.getClipWidth();
                clipHeight = graphics.getClipHeight();
            }
            int viewWidth = layerParams[0];
            int viewHeight = layerParams[1];
            if (layer == -1)
            {
                // Each recursive call restores the clip itself.
                for (layer = 0; layer < layerCount; layer++)
                {
                    if (GameSettings.overlayLayerEnabled)
                    {
                        if (layer != excludedLayer)
                            drawLayer(graphics, x, y, layer);
                    }
                    else
                        drawLayer(graphics, x, y, layer);
                }
            }
            else if (layerState[layer][0] == 1
                     && layerState[layer][1] == 1)
            {
                int scrollX = layerState[layer][12];
                int scrollY = layerState[layer][13];
                if (hasLayerFlag(layer, 4))
                {
                    int firstCol;
                    int firstRow;
                    int lastCol;
                    int lastRow;
                    // The tile range the buffer should hold: with 16-pixel tiles, scroll 40 and a
                    // 240-pixel view, columns 2 to (40 + 240) >> 4 = 17. The arithmetic shift
                    // rounds negative scrolls down too.
                    if (GameSettings.powerOfTwoTiles)
                    {
                        firstCol = scrollX >> layerParams[3];
                        firstRow = scrollY >> layerParams[6];
                        lastCol
                            = scrollX + layerParams[0] >> layerParams[3];
                        lastRow
                            = scrollY + layerParams[1] >> layerParams[6];
                    }
                    else
                    {
                        // Java division truncates toward zero, so a negative scroll is first moved
                        // one tile further left: with 20-pixel tiles, scroll -5 becomes -25 and
                        // gives column -1, where -5 / 20 would give 0. The last column is the
                        // first plus as many tiles as the buffer holds, minus one.
                        int alignedX
                            = scrollX < 0 ? scrollX - layerParams[2] : scrollX;
                        int alignedY
                            = scrollY < 0 ? scrollY - layerParams[5] : scrollY;
                        firstCol = alignedX / layerParams[2];
                        firstRow = alignedY / layerParams[5];
                        lastCol = (firstCol
                                  + layerState[layer][6]
                                        / layerParams[2] - 1);
                        lastRow = (firstRow
                                  + layerState[layer][7]
                                        / layerParams[5] - 1);
                    }
                    // redraw only the columns that entered the buffer
                    if (layerState[layer][8] != firstCol
                        || layerState[layer][10] != lastCol)
                    {
                        int endCol;
                        int startCol;
                        // drawTiles treats endCol - startCol as inclusive, so equal values draw
                        // one column. Cached 2..17 and new 3..18 draw only column 18; cached 3..18
                        // and new 2..17 fall to the last case and draw only column 2. A jump past
                        // the cached range, or the -1 start state, redraws the whole range.
                        if (layerState[layer][8] < firstCol
                            || layerState[layer][10] < lastCol)
                        {
                            if (layerState[layer][10] < firstCol)
                            {
                                endCol = lastCol;
                                startCol = firstCol;
                            }
                            else
                            {
                                startCol
                                    = 1 + layerState[layer][10];
                                endCol = lastCol;
                            }
                        }
                        else if (layerState[layer][8] > lastCol)
                        {
                            endCol = lastCol;
                            startCol = firstCol;
                        }
                        else
                        {
                            endCol = layerState[layer][8] - 1;
                            startCol = firstCol;
                        }
                        // New columns are drawn over the full row range at buffer positions that
                        // drawTiles takes modulo the buffer size, so the ring is patched in place.
                        drawTiles(layerGraphics[layer][0], layer,
                                  startCol, firstRow,
                                  endCol - startCol,
                                  lastRow - firstRow, 0, 0);
                        // The row pass below spans firstCol..lastCol, so after a diagonal scroll
                        // the corner tiles are still drawn.
                        layerState[layer][8] = firstCol;
                        layerState[layer][10] = lastCol;
                    }
                    // redraw only the rows that entered the buffer
                    if (layerState[layer][9] != firstRow
                        || layerState[layer][11] != lastRow)
                    {
                        int startRow;
                        int endRow;
                        // Same selection as for columns: cached rows 2..17 and new 3..18 draw row
                        // 18 only.
                        if (layerState[layer][9] < firstRow
                            || layerState[layer][11] < lastRow)
                        {
                            if (layerState[layer][11] < firstRow)
                            {
                                endRow = lastRow;
                                startRow = firstRow;
                            }
                            else
                            {
                                startRow
                                    = 1 + layerState[layer][11];
                                endRow = lastRow;
                            }
                        }
                        else if (layerState[layer][9] > lastRow)
                        {
                            endRow = lastRow;
                            startRow = firstRow;
                        }
                        else
                        {
                            endRow = layerState[layer][9] - 1;
                            startRow = firstRow;
                        }
                        drawTiles(layerGraphics[layer][0], layer,
                                  firstCol, startRow,
                                  lastCol - firstCol,
                                  endRow - startRow, 0, 0);
                        layerState[layer][9] = firstRow;
                        layerState[layer][11] = lastRow;
                    }
                    // With a target, the visible window is copied out of the ring buffer.
                    if (graphics != null)
                    {
                        boolean clipped = false;
                        int srcX = scrollX;
                        // Mask 17 tests flags 1 and 16 together. On an axis that neither wraps nor
                        // clamps, a scroll past an edge moves the destination instead and marks
                        // the draw as clipped: scroll -30 draws from buffer x 0 at x + 30; with a
                        // 320-pixel map, a 240-pixel view and scroll 100, srcX becomes 80 and x
                        // moves left by 20.
                        if (!hasLayerFlag(layer, 17))
                        {
                            if (scrollX < 0)
                            {
                                srcX = 0;
                                x += -scrollX;
                                clipped = true;
                            }
                            else if (scrollX
                                     > (layerState[layer][4]
                                        - viewWidth))
                            {
                                x -= (scrollX
                                      - (layerState[layer][4]
                                         - viewWidth));
                                srcX = (layerState[layer][4]
                                          - viewWidth);
                                clipped = true;
                            }
                        }
                        else
                        {
                            // On a wrapping or clamped axis, srcX is raised by whole buffer widths
                            // until it is not negative, keeping the modulo below in range.
                            for (; srcX < 0;
                                 srcX
                                     += layerState[layer][6])
                            {
                            }
                            clipped = false;
                        }
                        // Mask 34 tests the vertical pair, flags 2 and 32, with the same handling.
                        if (!hasLayerFlag(layer, 34))
                        {
                            if (scrollY < 0)
                            {
                                clipped = true;
                                y += -scrollY;
                                scrollY = 0;
                            }
                            else if (scrollY > (layerState[layer][5]
                                               - viewHeight))
                            {
                                y -= (scrollY
                                      - (layerState[layer][5]
                                         - viewHeight));
                                scrollY = (layerState[layer][5]
                                          - viewHeight);
                                clipped = true;
                            }
                        }
                        else
                        {
                            for (; scrollY < 0;
                                 scrollY
                                     += layerState[layer][7])
                            {
                            }
                        }
                        // Where the view starts and ends inside the ring. With a 256-pixel buffer,
                        // srcX 200 and a 240-pixel view, bufferX is 200 and bufferEndX is 440 %
                        // 256 = 184; an end that is not greater than the start means the view
                        // crosses the buffer's right edge.
                        int bufferX
                            = srcX % layerState[layer][6];
                        int bufferY
                            = scrollY % layerState[layer][7];
                        int bufferEndX
                            = ((srcX + viewWidth)
                               % layerState[layer][6]);
                        int bufferEndY
                            = ((scrollY + viewHeight)
                               % layerState[layer][7]);
                        // the buffer wraps around, so the view may need up to four pieces
                        if (bufferEndX > bufferX)
                        {
                            // x does not wrap: one piece when y does not wrap either; otherwise an
                            // upper piece of viewHeight - bufferEndY rows from bufferY and a lower
                            // piece of bufferEndY rows from buffer row 0, placed beneath it.
                            if (bufferEndY > bufferY)
                                drawRegion(graphics, layer, bufferX,
                                           bufferY, viewWidth,
                                           viewHeight, x + 0,
                                           y + 0, clipped);
                            else
                            {
                                drawRegion(graphics, layer, bufferX,
                                           bufferY, viewWidth,
                                           viewHeight - bufferEndY,
                                           x + 0,
                                           y + 0, clipped);
                                drawRegion(graphics, layer, bufferX,
                                           0, viewWidth,
                                           bufferEndY,
                                           x + 0,
                                           (viewHeight - bufferEndY
                                            + y), clipped);
                            }
                        }
                        else if (bufferEndY > bufferY)
                        {
                            // y does not wrap but x does: continuing the example, 240 - 184 = 56
                            // pixels from buffer x 200 to the edge, then 184 pixels from buffer x
                            // 0 placed 56 pixels further right.
                            drawRegion(graphics, layer, bufferX,
                                       bufferY, viewWidth - bufferEndX,
                                       viewHeight, x + 0,
                                       y + 0, clipped);
                            drawRegion(graphics, layer, 0, bufferY,
                                       bufferEndX, viewHeight,
                                       (viewWidth - bufferEndX
                                        + x),
                                       y + 0, clipped);
                        }
                        else
                        {
                            // Both axes wrap: four quarters, each taken from one side of the
                            // ring's seams and placed at the matching offset in the view.
                            drawRegion(graphics, layer, bufferX,
                                       bufferY, viewWidth - bufferEndX,
                                       viewHeight - bufferEndY,
                                       x + 0,
                                       y + 0, clipped);
                            drawRegion(graphics, layer, bufferX, 0,
                                       viewWidth - bufferEndX, bufferEndY,
                                       x + 0,
                                       (viewHeight - bufferEndY
                                        + y), clipped);
                            drawRegion(graphics, layer, 0, bufferY,
                                       bufferEndX, viewHeight - bufferEndY,
                                       (viewWidth - bufferEndX
                                        + x),
                                       y + 0, clipped);
                            drawRegion(graphics, layer, 0, 0, bufferEndX,
                                       bufferEndY,
                                       (viewWidth - bufferEndX
                                        + x),
                                       (viewHeight - bufferEndY
                                        + y), clipped);
                        }
                    }
                }
                else
                {
                    // Unbuffered path: every tile touching the view is drawn directly to graphics.
                    int startCol;
                    int startRow;
                    int colCount;
                    int fullCols;
                    int rowCount;
                    int fullRows;
                    int offsetX;
                    int offsetY;
                    if (GameSettings.powerOfTwoTiles)
                    {
                        // Counts round up: a 250-pixel view with 16-pixel tiles has 15 full
                        // columns and 15 << 4 = 240 < 250, so 16. offsetX is the start column's
                        // left edge minus the scroll, so scroll 40 gives column 2 and 32 - 40 =
                        // -8. drawTiles draws count + 1 columns, which the negative offset needs:
                        // 16 columns from -8 would end at 248, short of 250.
                        startCol = scrollX >> layerParams[3];
                        startRow = scrollY >> layerParams[6];
                        fullCols = viewWidth >> layerParams[3];
                        colCount
                            = (((fullCols
                                 << layerParams[3])
                                < viewWidth)
                               ? 1 + fullCols : fullCols);
                        fullRows = viewHeight >> layerParams[6];
                        rowCount
                            = (((fullRows << (layerParams[6]))
                                < viewHeight)
                               ? 1 + fullRows : fullRows);
                        offsetX = ((startCol << layerParams[3])
                                  - scrollX);
                        offsetY = ((startRow << layerParams[6])
                                  - scrollY);
                    }
                    else
                    {
                        // Same negative-scroll adjustment as on the buffered path; an exact
                        // multiple such as -20 with 20-pixel tiles lands one column further left
                        // at -2, and offsetX = -40 + 20 = -20 shifts the drawing to match.
                        int alignedX
                            = scrollX < 0 ? scrollX - layerParams[2] : scrollX;
                        int alignedY
                            = scrollY < 0 ? scrollY - layerParams[5] : scrollY;
                        startCol = alignedX / layerParams[2];
                        startRow = alignedY / layerParams[5];
                        fullCols = viewWidth / layerParams[2];
                        colCount
                            = (layerParams[2] * fullCols < viewWidth
                               ? 1 + fullCols : fullCols);
                        fullRows = viewHeight / layerParams[5];
                        rowCount
                            = (layerParams[5] * fullRows < viewHeight
                               ? 1 + fullRows : fullRows);
                        offsetX = (layerParams[2] * startCol
                                  - scrollX);
                        offsetY = (layerParams[5] * startRow
                                  - scrollY);
                    }
                    drawTiles(graphics, layer, startCol, startRow, colCount, rowCount,
                              offsetX + x, offsetY + y);
                }
                // Undoes the clips set by drawRegion or drawTiles.
                if (graphics != null)
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }
    
    /**
     * With flag 8, converts y between top-based and bottom-based terms: map height 640, view 320
     * and y 0 give 320, the bottom-most window. getScrollY uses the same formula to go back.
     */
    private static int adjustYOffset(int layer, int y)
    {
        return hasLayerFlag(layer, 8) ? (layerState[layer][5]
                                     - layerParams[1] - y) : y;
    }
    
    /**
     * Flags live in layerState[layer][14]; a mask of several bits is true when any of them is set.
     */
    private static boolean hasLayerFlag(int layer, int mask)
    {
        return (layerState[layer][14] & mask) != 0;
    }
    
    private static void setLayerFlag(int layer, int mask, boolean enabled)
    {
        if (enabled)
            layerState[layer][14] |= mask;
        else
            layerState[layer][14] &= ~mask;
    }
    
    /**
     * Copies a width by height rectangle of the layer's buffer from (srcX, srcY) to (destX, destY)
     * by clipping to the destination and drawing the whole image shifted by destX - srcX. All
     * values are scaled first when scaling is on. With checkBounds, a rectangle wholly off screen
     * is skipped and the clip is also cut to the screen.
     */
    private static void drawRegion(Graphics graphics, int layer, int srcX,
                                   int srcY, int width, int height,
                                   int destX, int destY, boolean checkBounds)
    {
        if (GameSettings.scaleGraphics && ImageSet.scalingEnabled)
        {
            srcX = ImageSet.scaleX(srcX);
            srcY = ImageSet.scaleY(srcY);
            width = ImageSet.scaleX(width);
            height = ImageSet.scaleY(height);
            destX = ImageSet.scaleX(destX);
            destY = ImageSet.scaleY(destY);
        }
        if (checkBounds)
        {
            if (destX <= GameEngine.getScreenWidth()
                && destY <= GameEngine.getScreenHeight()
                && destX + width >= 0 && destY + height >= 0)
            {
                graphics.setClip(destX, destY, width, height);
                graphics.clipRect(0, 0, GameEngine.getScreenWidth(),
                                  GameEngine.getScreenHeight());
                graphics.drawImage(layerImages[layer][0],
                                   destX - srcX,
                                   destY - srcY, 0);
            }
        }
        else
        {
            graphics.setClip(destX, destY, width, height);
            graphics.drawImage(layerImages[layer][0],
                               destX - srcX, destY - srcY,
                               0);
        }
    }
    
    /**
     * Resets a layer slot: fresh state with flags cleared and visibility 0, so drawLayer skips the
     * layer, empty map data and no tile set. The image arrays are replaced only when withBuffer is
     * true; setupLayer passes false to keep an existing buffer.
     */
    static void allocLayer(int layer, boolean withBuffer)
    {
        if (ready)
        {
            layerState[layer] = new int[15];
            if (withBuffer)
            {
                layerImages[layer] = new Image[1];
                layerGraphics[layer] = new Graphics[1];
            }
            layerData[layer] = new byte[2][];
            tileLayers[layer] = null;
        }
    }
    
    /**
     * Draws the block of map cells from (col, row), spanning cols + 1 columns and rows + 1 rows,
     * with its top-left tile at (x, y). On a buffered layer x and y are positions in the ring
     * buffer and wrap modulo its size; wrapping map axes wrap the column and row indices, and axes
     * that neither wrap nor clamp trim the block to the map.
     */
    private static void drawTiles(Graphics graphics, int layer, int col,
                                  int row, int cols, int rows,
                                  int x, int y)
    {
        boolean wrapBuffer = hasLayerFlag(layer, 4);
        boolean wrapCols = hasLayerFlag(layer, 1);
        boolean wrapRows = hasLayerFlag(layer, 2);
        int mapWidth = layerState[layer][2];
        int mapHeight = layerState[layer][3];
        byte[] tiles = layerData[layer][0];
        byte[] tileFlags = layerData[layer][1];
        int tileWidth = layerParams[2];
        int tileHeight = layerParams[5];
        int clipHeight = 0;
        int clipWidth = 0;
        int clipX = 0;
        int clipY = 0;
        // With clipEachTile the incoming clip is saved so each tile can be clipped to its own cell
        // and the clip restored afterwards.
        if (GameSettings.clipEachTile)
        {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
        }
        // Turns the cell position into a ring-buffer position: 256-pixel buffer, 16-pixel tiles
        // and column 18 give 288 % 256 = 32; column -1 gives -16, which the checks below turn into
        // 240.
        if (wrapBuffer)
        {
            if (GameSettings.powerOfTwoTiles)
            {
                x += ((col << layerParams[3])
                           % layerState[layer][6]);
                y += ((row << layerParams[6])
                           % layerState[layer][7]);
            }
            else
            {
                x += ((layerParams[2] * col)
                           % layerState[layer][6]);
                y += ((layerParams[5] * row)
                           % layerState[layer][7]);
            }
            if (x < 0)
                x += layerState[layer][6];
            if (y < 0)
                y += layerState[layer][7];
        }
        // A wrapping map brings col into 0..mapWidth - 1: -3 on a 20-column map becomes 17.
        if (wrapCols)
        {
            for (; col < 0; col += mapWidth)
            {
            }
            while (col >= mapWidth)
                col -= mapWidth;
        }
        else if (!hasLayerFlag(layer, 16))
        {
            // Cells left of the map are dropped by moving x right and shortening cols: col -3,
            // cols 10 and 16-pixel tiles give x + 48, cols 7, col 0, with x reset to 0 if that
            // passes the buffer width. A block running past the right edge is cut so col + cols is
            // the last column, 19 on a 20-column map, and a negative count means nothing lies on
            // the map.
            if (col < 0)
            {
                x -= col * tileWidth;
                cols += col;
                if (wrapBuffer && x >= layerState[layer][6])
                {
                    x = 0;
                    col = 0;
                }
                else
                    col = 0;
            }
            if (col + cols >= mapWidth)
                cols = mapWidth - col - 1;
            if (cols < 0)
                return;
        }
        // Rows follow the same three cases, with flags 2 and 32.
        if (wrapRows)
        {
            for (; row < 0; row += mapHeight)
            {
            }
            while (row >= mapHeight)
                row -= mapHeight;
        }
        else if (!hasLayerFlag(layer, 32))
        {
            if (row < 0)
            {
                y -= row * tileHeight;
                rows += row;
                if (wrapBuffer && y >= layerState[layer][7])
                {
                    y = 0;
                    row = 0;
                }
                else
                    row = 0;
            }
            if (row + rows >= mapHeight)
                rows = mapHeight - row - 1;
            if (rows < 0)
                return;
        }
        byte[] overlayTiles = null;
        byte[] overlayFlags = null;
        // The overlay reads excludedLayer's cells by the same index, so it lines up only when both
        // maps have the same column count; it applies only while drawing lastDrawLayer.
        if (GameSettings.overlayLayerEnabled && layer == lastDrawLayer && excludedLayer > 0)
        {
            overlayTiles = layerData[excludedLayer][0];
            overlayFlags = layerData[excludedLayer][1];
        }
        // Post-decrement makes both loops run count + 1 times.
        while (rows-- >= 0)
        {
            int currentCol = col;
            int remaining = cols;
            int drawX = x;
            while (remaining-- >= 0)
            {
                int cell = currentCol + row * mapWidth;
                // Cells past the end of the tile array are skipped rather than read; in the wide
                // case the test is (cell << 1) < length, since << binds tighter than <.
                if (!GameSettings.wideTileIndices && cell < tiles.length
                    || GameSettings.wideTileIndices && cell << 1 < tiles.length)
                {
                    int tile;
                    boolean empty;
                    // Both widths use their all-ones value, 65535 or 255, to mark an empty cell;
                    // its flag is not read and no overlay is drawn over it.
                    if (GameSettings.wideTileIndices)
                    {
                        tile
                            = (GameEngine.readShort
                               (tiles, cell << 1)) & 0xffff;
                        empty = tile == 65535;
                    }
                    else
                    {
                        tile = (tiles[cell]) & 0xff;
                        empty = tile == 255;
                    }
                    if (!empty)
                    {
                        int tileFlag
                            = ((tileFlags == null) ? 0
                               : (tileFlags[cell]) & 0xff);
                        int tileX;
                        int tileY;
                        if (GameSettings.clipEachTile)
                            graphics.clipRect(drawX, y, tileWidth,
                                              tileHeight);
                        // Tile mode 0 hands the flag byte to drawTile; other modes use
                        // drawTileFlipped, and with offsetFlippedTiles the anchor moves one tile
                        // right when flag bit 0x1 is set and one tile down when 0x2 is set.
                        if (tileLayers[layer].getTileMode() == 0)
                            tileLayers[layer].drawTile(graphics, tile, drawX,
                                                       y, tileFlag);
                        else
                        {
                            if (GameSettings.offsetFlippedTiles)
                            {
                                tileX
                                    = ((tileFlag & 0x1) != 0 ? (drawX
                                                              + tileWidth) : drawX);
                                tileY = ((tileFlag & 0x2) != 0 ? (y
                                                                 + tileHeight) : y);
                            }
                            else
                            {
                                tileY = y;
                                tileX = drawX;
                            }
                            tileLayers[layer].drawTileFlipped(graphics, tile, tileX, tileY,
                                                              tileFlag);
                        }
                        // draws the matching tile of the excluded layer on top
                        if (GameSettings.overlayLayerEnabled
                            && layer == lastDrawLayer && excludedLayer > 0)
                        {
                            int overlayTile;
                            boolean overlayEmpty;
                            if (GameSettings.wideTileIndices)
                            {
                                overlayTile
                                    = ((GameEngine.readShort(overlayTiles,
                                                             cell << 1)
                                        & 0xffff));
                                overlayEmpty = overlayTile == 65535;
                            }
                            else
                            {
                                overlayTile
                                    = ((overlayTiles[cell])
                                       & 0xff);
                                overlayEmpty = overlayTile == 255;
                            }
                            if (!overlayEmpty)
                            {
                                int overlayFlag
                                    = ((overlayFlags == null) ? 0
                                       : (overlayFlags[cell]) & 0xff);
                                // For a non-zero tile mode the overlay index goes through
                                // remapTile first. animMode 2 and 3 blend the overlay tile with
                                // the layer's buffer image, 1 draws it plainly, and any other
                                // value draws nothing.
                                if (tileLayers[excludedLayer].getTileMode()
                                    != 0)
                                    overlayTile
                                        = (tileLayers[excludedLayer]
                                               .remapTile(overlayTile, 0));
                                if (animMode == 2 || animMode == 3)
                                    tileLayers[excludedLayer]
                                        .drawTileBlended(graphics, overlayTile,
                                           layerImages[layer][0],
                                           animMode, drawX,
                                           y, tileWidth,
                                           tileHeight, overlayFlag);
                                else if (animMode == 1)
                                    tileLayers[excludedLayer]
                                        .drawTile(graphics, overlayTile, drawX,
                                           y, overlayFlag);
                            }
                        }
                        if (GameSettings.clipEachTile)
                            graphics.setClip(clipX, clipY, clipWidth,
                                             clipHeight);
                    }
                }
                // Next column: it wraps to column 0 on a wrapping map and otherwise ends the row
                // at the map's right edge; drawX wraps to 0 at the buffer's width.
                currentCol++;
                if (currentCol >= mapWidth)
                {
                    if (wrapCols)
                        currentCol = 0;
                    else
                        break;
                }
                drawX += tileWidth;
                if (wrapBuffer && drawX >= layerState[layer][6])
                    drawX = 0;
            }
            // Same for rows; reaching the bottom of a non-wrapping map ends the whole block.
            row++;
            if (row >= mapHeight)
            {
                if (wrapRows)
                    row = 0;
                else
                    break;
            }
            y += tileHeight;
            if (wrapBuffer && y >= layerState[layer][7])
                y = 0;
        }
    }
    
    /**
     * The stored scroll x, after any clamping by setLayerOffset.
     */
    static final int getScrollX(int layer)
    {
        return layerState[layer][12];
    }
    
    /**
     * Undoes adjustYOffset on bottom-origin layers, so the value is in the terms setLayerOffset
     * was given, after clamping.
     */
    static final int getScrollY(int layer)
    {
        return hasLayerFlag(layer, 8) ? layerState[layer][5] - layerParams[1]
                                        - layerState[layer][13] : layerState[layer][13];
    }
    
    /**
     * Map size in pixels, set by setupLayer as tiles times tile size.
     */
    static final int getLayerPixelWidth(int layer)
    {
        return layerState[layer][4];
    }
    
    static final int getLayerPixelHeight(int layer)
    {
        return layerState[layer][5];
    }
    
    /**
     * Map size in tiles, from the first two shorts of the header.
     */
    static final int getLayerColumns(int layer)
    {
        return layerState[layer][2];
    }
    
    static final int getLayerRows(int layer)
    {
        return layerState[layer][3];
    }
    
    /**
     * Makes the next drawLayer refill the whole buffer, as needed after the layer's tile data
     * changes; flags, scroll and image are kept.
     */
    static void invalidateLayer(int layer)
    {
        if (ready)
        {
            layerState[layer][8] = -1;
            layerState[layer][9] = -1;
            layerState[layer][10] = -1;
            layerState[layer][11] = -1;
        }
    }
    
    /**
     * Set by initLayers; the layer methods that test it do nothing before then.
     */
    private static boolean ready = false;
    /**
     * Number of layer slots, fixed from GameSettings when the class loads.
     */
    private static int layerCount = GameSettings.layerCount;
    /**
     * Master volume, 100 after initialize, applied as volume * level / 100 with each channel's
     * level.
     */
    static int volume;
    // per layer: [0], [1] drawn when 1, [2], [3] size in tiles, [4], [5] size in pixels,
    // [6], [7] buffer size, [8]..[11] tile range in the buffer, [12], [13] scroll, [14] flags
    private static int[][] layerState;
    /**
     * Per layer: [0] tile indices row after row, one or two bytes per cell according to
     * wideTileIndices; [1] one flag byte per cell, or null.
     */
    private static byte[][][] layerData;
    /**
     * Each layer's off-screen ring buffer, which may be the same Image object as another layer's.
     */
    private static Image[][] layerImages;
    private static Graphics[][] layerGraphics;
    /**
     * The ImageSet each layer draws its tiles with.
     */
    private static ImageSet[] tileLayers;
    // [0], [1] view size, [2], [5] tile size, [3], [6] tile size shifts, [4], [7] tile size masks
    private static int[] layerParams;
    /**
     * Overlay settings read by drawLayer and drawTiles: while lastDrawLayer is drawn,
     * excludedLayer's tiles are drawn over it in the style animMode picks, and excludedLayer is
     * left out of the all-layers draw.
     */
    private static int lastDrawLayer = -1;
    private static int excludedLayer = -1;
    private static int animMode = 0;
    /**
     * Sound index per channel, -1 when the channel is empty.
     */
    private static int[] currentSounds;
    /**
     * Priority value of the sound started on each channel; a new sound with a smaller or equal
     * value may replace it.
     */
    private static int[] priorities;
    /**
     * Per channel: 0 empty, 1 loaded, 2 playing, 3 paused.
     */
    private static int[] playStates;
    /**
     * Level of each channel's last play, multiplied by volume / 100 when applied.
     */
    private static int[] slotVolumes;
    /**
     * Loop count of each channel's last play, used by isPlaying as a multiplier of the sound's
     * time limit.
     */
    private static int[] maxDurations;
    /**
     * Start time in ms of each channel's play, kept only with timedSoundState.
     */
    private static long[] startTimes;
    private static Player[] players;
    /**
     * Per sound, a player created at load time and reused by prepareSound; releasePlayer leaves
     * these open.
     */
    private static Player[] preloadedPlayers;
    /**
     * Per channel, the ring index of the oldest queued command and the number of commands queued.
     */
    private static int[] queueHeads;
    private static int[] queueCounts;
    // per channel a ring of seven commands, five ints each
    private static int[] commandQueue;
    private static int[] pendingCommand;
    /**
     * Number of sound slots given to initialize.
     */
    static int sourceCount;
    /**
     * Per sound, the type code turned into a content type by GameEngine.getContentType.
     */
    private static int[] soundDataTypes;
    private static byte[][] soundData;
    /**
     * Per sound, a name SoundFactory.loadSound can load from when loadSoundsByName is on.
     */
    private static String[] soundNames;
    /**
     * Per sound, the ms one pass lasts for the timed play check.
     */
    private static int[] soundTimeLimits;
    /**
     * Set by initialize; the sound methods that test it do nothing before then.
     */
    private static boolean initialized;
    /**
     * True while a processQueue run holds the queues; volatile so that the clearing write at its
     * end is seen by the other thread.
     */
    private static volatile boolean workerBusy;
    /**
     * The thread running workerTask.run(); update starts a new thread on the same task if this one
     * has died.
     */
    private static Thread worker;
    private static SoundChannelManager workerTask;
    /**
     * Milliseconds per animation tick, 50 at a tick rate of 20.
     */
    private static int tickPeriod = 1000 / GameSettings.tickRate;
    /**
     * Number of sound channels, fixed from GameSettings when the class loads.
     */
    private static final int channelCount = GameSettings.soundChannelCount;
    /**
     * True only while SoundFactory.loadSound runs inside prepareSound.
     */
    private static boolean inLoadSound = false;
    /**
     * Stored in mapped form; see getDirection.
     */
    int direction;
    ImageSet source;
    /**
     * Sequence id within source, -1 for none.
     */
    private int sequence;
    /**
     * Current frame within the sequence.
     */
    private int index;
    /**
     * Milliseconds spent on the current frame, checked against getFrameDuration in advance.
     */
    public int tickAccumulator;
    /**
     * Passes still to play after the current one; a negative value loops forever.
     */
    private int repeatsLeft;
    /**
     * Set when the last pass ends; setSequence clears it.
     */
    private boolean finished;
    /**
     * Effect values used by paint; -1 means not set.
     */
    private int savedFlagA;
    private int savedFlagB;
    int posX;
    int posY;
    
    /**
     * Stops the channel's player, calls reset unless rewindOnLoad is on, and closes it unless it
     * is a preloaded player, which stays open in preloadedPlayers for reuse. The channel ends in
     * state 0 with no sound even when it held no player.
     */
    private static void releasePlayer(int channel)
    {
        if (GameSettings.soundEnabled && initialized)
        {
            if (GameSettings.soundDebug)
            {
            }
            if (players[channel] != null)
            {
                players[channel].stop();
                if (!GameSettings.rewindOnLoad)
                    players[channel].reset();
                if (!GameSettings.preloadSounds)
                    players[channel].close();
                else
                {
                    // currentSounds is read before it is cleared below; -1 means the player did
                    // not come from the preloaded table.
                    int sound = currentSounds[channel];
                    if (sound < 0 || preloadedPlayers[sound] == null)
                        players[channel].close();
                }
                players[channel] = null;
                GameEngine.collectGarbage();
            }
            playStates[channel] = 0;
            currentSounds[channel] = -1;
        }
    }
    
    /**
     * With timedSoundState a sound counts as playing until soundTimeLimits[sound] times the loop
     * count has passed since startPlayer: 1500 ms and 2 loops give 3000 ms. A loop count of 0,
     * which startPlayer passes on as -1, never expires here. Otherwise the player must report
     * state 400, and any channel at or past channelCount gives false.
     */
    protected static boolean isPlaying(int channel)
    {
        boolean playing = false;
        if (GameSettings.soundEnabled && initialized)
        {
            if (channel >= channelCount || players[channel] == null)
                return false;
            if (GameSettings.timedSoundState)
            {
                int sound = getCurrentSound(channel);
                if (sound < 0)
                    return false;
                if (maxDurations[channel] != 0
                    && (System.currentTimeMillis() - startTimes[channel]
                        > soundTimeLimits[sound] * maxDurations[channel]))
                    return false;
            }
            else if (players[channel].getState() != 400)
                return false;
            playing = true;
        }
        return playing;
    }
    
    final int getSequence()
    {
        return sequence;
    }
    
    final ImageSet getSource()
    {
        return source;
    }
    
    final int getIndex()
    {
        return index;
    }
    
    /**
     * Frame id at the current index of the sequence, or -1 with no source or no sequence.
     */
    final int getFrameId()
    {
        return (source == null || sequence == -1 ? -1
                : source.getAnimFrame(sequence, index));
    }
    
    /**
     * Reverses setDirection's mapping, which swaps 1 and 2, 4 and 5, 6 and 7 and keeps 0 and 3;
     * the mapping is its own inverse, so setDirection(v) then getDirection() returns v. A stored
     * value outside 0..7 gives -1.
     */
    final int getDirection()
    {
        switch (direction)
        {
            case 0:
                return 0;
            case 1:
                return 2;
            case 2:
                return 1;
            case 3:
                return 3;
            case 4:
                return 5;
            case 5:
                return 4;
            case 6:
                return 7;
            case 7:
                return 6;
            default:
                return -1;
        }
    }
    
    /**
     * Frame count of the current sequence; a sequence of 0 or more needs a source.
     */
    int getSequenceLength()
    {
        return sequence >= 0 ? source.getFrameCount(sequence) : -1;
    }
    
    /**
     * Frame time in sequence units times the tick period, 1000 / GameSettings.tickRate ms.
     */
    final int getFrameDuration()
    {
        // A frame time of 2 at a tick rate of 20 gives 2 * 50 = 100 ms.
        return (sequence >= 0 ? source.getFrameTime(sequence, index) * tickPeriod
                : 0);
    }
    
    /**
     * No sequence counts as finished; an endless sequence, repeatsLeft below 0, never does,
     * whatever the flag holds.
     */
    boolean isFinished()
    {
        return sequence < 0 ? true : repeatsLeft < 0 ? false : finished;
    }
    
    /**
     * -1 before initialize or when the channel holds no sound.
     */
    static int getCurrentSound(int channel)
    {
        return (!initialized ? -1
                : currentSounds != null ? currentSounds[channel] : -1);
    }
    
    final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }
    
    /**
     * Starts newSequence from frame 0 unless it is already the running, unfinished sequence, which
     * keeps playing from where it is. repeatCount is the number of passes: 1 ends after one pass
     * and 3 after three, while 0 or less makes repeatsLeft negative and loops until replaced.
     */
    void setSequence(int newSequence, int repeatCount)
    {
        if (finished || newSequence != sequence)
        {
            sequence = newSequence;
            clampIndex(0);
            repeatsLeft = repeatCount - 1;
            finished = false;
        }
    }
    
    /**
     * Changes the image set and clears the sequence to -1, so a sequence has to be set again
     * before anything is painted.
     */
    void setSource(ImageSet sprite)
    {
        source = sprite;
        setSequence(-1, -1);
    }
    
    /**
     * Starts newSequence looping without end, with repeatsLeft -2.
     */
    final void setSequenceStart(int newSequence)
    {
        setSequence(newSequence, -1);
    }
    
    /**
     * Sets the frame index, taking the sequence length off frame while it is larger: length 4 and
     * frame 9 give 5, then 1. Also zeroes the time spent on the frame. With no sequence it changes
     * nothing and returns -1.
     */
    int clampIndex(int frame)
    {
        if (sequence < 0)
            frame = -1;
        else
        {
            int length = getSequenceLength();
            while (frame > length)
                frame -= length;
            index = frame;
            tickAccumulator = 0;
        }
        return frame;
    }
    
    /**
     * Stores value through the swap mapping described at getDirection; a value outside 0..7 leaves
     * the direction unchanged.
     */
    final void setDirection(int value)
    {
        switch (value)
        {
            case 0:
                direction = 0;
                break;
            case 1:
                direction = 2;
                break;
            case 2:
                direction = 1;
                break;
            case 3:
                direction = 3;
                break;
            case 4:
                direction = 5;
                break;
            case 5:
                direction = 4;
                break;
            case 6:
                direction = 7;
                break;
            case 7:
                direction = 6;
                break;
        }
    }
    
    /**
     * Moves the animation on by elapsed ms. Time is compared with the frame's duration before
     * elapsed is added, so it counts on the next call: duration 100 and calls of 60 give 60, then
     * 120, then a step that leaves 20 plus 60 = 80. At the last frame, no repeats left sets
     * finished and stays on that frame; otherwise play returns to frame 0, counting repeatsLeft
     * down while it is positive.
     */
    void advance(int elapsed)
    {
        if (!finished && sequence >= 0)
        {
            int duration = getFrameDuration();
            // With skipZeroDurationFrames a frame of zero length stops the animation there:
            // neither stepping nor adding time happens.
            if (!GameSettings.skipZeroDurationFrames || duration != 0)
            {
                // The loop form can step several frames in one call when enough time has built up;
                // singleFrameStep steps at most one.
                if (!GameSettings.singleFrameStep)
                {
                    while (tickAccumulator >= duration)
                    {
                        tickAccumulator -= duration;
                        if (index < source.getFrameCount(sequence) - 1)
                            index++;
                        else
                        {
                            if (repeatsLeft == 0)
                            {
                                finished = true;
                                break;
                            }
                            if (repeatsLeft > 0)
                                repeatsLeft--;
                            index = 0;
                        }
                        // Each step is measured against the new frame's own duration.
                        duration = getFrameDuration();
                        if (GameSettings.skipZeroDurationFrames && duration == 0)
                            break;
                    }
                }
                else if (tickAccumulator >= duration)
                {
                    tickAccumulator -= duration;
                    if (index < source.getFrameCount(sequence) - 1)
                        index++;
                    else if (repeatsLeft == 0)
                        finished = true;
                    else
                    {
                        if (repeatsLeft > 0)
                            repeatsLeft--;
                        index = 0;
                    }
                }
                tickAccumulator += elapsed;
            }
        }
    }
    
    /**
     * Back to the constructed state: no source or sequence, finished, position 0, and -1 in the
     * saved effect values.
     */
    void reset()
    {
        posX = 0;
        posY = 0;
        sequence = -1;
        index = 0;
        source = null;
        direction = 0;
        tickAccumulator = 0;
        repeatsLeft = 1;
        finished = true;
        if (GameSettings.effectBEnabled)
            savedFlagB = -1;
        if (GameSettings.effectAEnabled)
            savedFlagA = -1;
    }
    
    /**
     * Draws the current frame at posX, posY with the stored direction on GameEngine.graphics;
     * finished sequences paint only with paintWhenFinished. A saved B value turns on feature 11,
     * with A as its second value when set, otherwise a saved A turns on feature 10; the feature
     * mask is cleared after the draw whenever either effect is enabled.
     */
    void paint()
    {
        if (sequence >= 0 && (GameSettings.paintWhenFinished || !finished))
        {
            if (GameSettings.effectBEnabled || GameSettings.effectAEnabled)
            {
                if (GameSettings.effectBEnabled && savedFlagB != -1)
                {
                    GameEngine.enableFeature(11);
                    GameEngine.setFeature(11, 1, savedFlagB);
                    if (GameSettings.effectAEnabled && savedFlagA != -1)
                        GameEngine.setFeature(11, 2, savedFlagA);
                }
                else if (GameSettings.effectAEnabled && savedFlagA != -1)
                {
                    GameEngine.enableFeature(10);
                    GameEngine.setFeature(10, 1, savedFlagA);
                }
            }
            source.paintAnimFrame(GameEngine.graphics, sequence, index, posX,
                     posY, direction, 0, 0);
            if (GameSettings.effectBEnabled || GameSettings.effectAEnabled)
                GameEngine.clearFeatureMask();
        }
    }
    
    /**
     * Sets up sound for soundCount sounds: per-channel players, states and command rings,
     * per-sound data slots, master volume 100. With soundThreadEnabled it also starts the worker
     * thread that runs processQueue. Nothing is allocated while sound is disabled.
     */
    static void initialize(int soundCount)
    {
        if (GameSettings.soundEnabled)
        {
            if (GameSettings.soundDebug)
            {
            }
            if (channelCount > 1)
            {
                if (GameSettings.soundDebug)
                {
                }
                if (GameSettings.soundDebug)
                {
                }
                if (GameSettings.soundDebug)
                {
                }
            }
            players = new Player[channelCount];
            if (GameSettings.preloadSounds)
                preloadedPlayers = new Player[soundCount];
            currentSounds = new int[channelCount];
            priorities = new int[channelCount];
            playStates = new int[channelCount];
            slotVolumes = new int[channelCount];
            maxDurations = new int[channelCount];
            // Seven commands of five ints per channel; channel c's ring starts at c * 35.
            commandQueue = new int[channelCount * 7 * 5];
            queueHeads = new int[channelCount];
            queueCounts = new int[channelCount];
            // Five command fields plus, at [5], the queue count seen by the last dequeue.
            pendingCommand = new int[6];
            for (int channel = 0; channel < channelCount; channel++)
            {
                currentSounds[channel] = -1;
                queueHeads[channel] = 0;
                queueCounts[channel] = 0;
            }
            sourceCount = soundCount;
            soundData = new byte[sourceCount][];
            soundDataTypes = new int[sourceCount];
            if (GameSettings.loadSoundsByName)
                soundNames = new String[sourceCount];
            if (GameSettings.timedSoundState)
            {
                soundTimeLimits = new int[sourceCount];
                startTimes = new long[channelCount];
            }
            volume = 100;
            initialized = true;
            if (GameSettings.soundThreadEnabled)
            {
                workerTask = new SoundChannelManager();
                worker = new Thread(workerTask);
                worker.start();
            }
        }
    }
    
    /**
     * Reads resource soundIndex from the pack packName and stores it for that sound. Java
     * evaluates arguments left to right, so GameEngine.lastByte is read after readResourceBytes
     * has run for this index.
     */
    static void loadSound(String packName, int soundIndex, boolean preload)
             throws MediaException, IOException
    {
        if (GameSettings.soundEnabled && initialized)
        {
            if (GameSettings.soundDebug)
            {
            }
            if (soundIndex >= 0)
            {
                GameEngine.openPack(packName);
                loadSoundData(GameEngine.readResourceBytes(soundIndex), GameEngine.lastByte, soundIndex,
                              preload);
            }
        }
    }
    
    /**
     * Stores the bytes and type code for soundIndex. With preloadSounds and preload both set, a
     * player is built now, prepared when prepareOnLoad is on and also rewound when rewindOnLoad is
     * on, and the bytes are dropped, so later plays of this sound come only from that player.
     */
    static void loadSoundData(byte[] data, int type, int soundIndex, boolean preload)
             throws MediaException, IOException
    {
        if (GameSettings.soundEnabled && initialized)
        {
            if (GameSettings.soundDebug)
            {
            }
            soundData[soundIndex] = data;
            soundDataTypes[soundIndex] = type;
            if (GameSettings.soundDebug)
            {
            }
            if (GameSettings.preloadSounds && preload)
            {
                if (GameSettings.soundDebug)
                {
                }
                preloadedPlayers[soundIndex]
                    = (SoundFactory.createSound
                       (new ByteArrayInputStream(soundData[soundIndex]),
                        GameEngine.getContentType(soundDataTypes[soundIndex])));
                if (GameSettings.prepareOnLoad)
                {
                    if (GameSettings.soundDebug)
                    {
                    }
                    preloadedPlayers[soundIndex].prepare();
                    if (GameSettings.rewindOnLoad)
                    {
                        if (GameSettings.soundDebug)
                        {
                        }
                        preloadedPlayers[soundIndex].rewind();
                    }
                }
                soundData[soundIndex] = null;
            }
        }
    }
    
    /**
     * Drops the stored bytes and name and, with preloading, closes the preloaded player. Channels
     * whose current sound is this one are marked empty and lose their player reference, since that
     * player was just closed; currentSounds keeps the index.
     */
    static void unloadSound(int soundIndex)
    {
        if (GameSettings.soundEnabled && initialized)
        {
            if (GameSettings.soundDebug)
            {
            }
            if (soundIndex >= 0)
            {
                soundData[soundIndex] = null;
                if (GameSettings.loadSoundsByName)
                    soundNames[soundIndex] = null;
                if (GameSettings.preloadSounds)
                {
                    if (preloadedPlayers != null
                        && preloadedPlayers[soundIndex] != null)
                        preloadedPlayers[soundIndex].close();
                    preloadedPlayers[soundIndex] = null;
                    for (int channel = 0; channel < channelCount; channel++)
                    {
                        if (soundIndex == getCurrentSound(channel))
                        {
                            playStates[channel] = 0;
                            players[channel] = null;
                        }
                    }
                }
                GameEngine.collectGarbage();
            }
        }
    }
    
    /**
     * Sets the master volume and applies slotVolumes[c] * level / 100 to each channel holding a
     * player: channel level 80 and master 50 give 40. The try surrounds the whole loop, so an
     * exception on one channel leaves the channels after it at their old level.
     */
    static void setVolume(int level)
    {
        if (GameSettings.soundEnabled && initialized)
        {
            volume = level;
            int channel = 0;
            try
            {
                for (; channel < channelCount; channel++)
                {
                    if (players[channel] != null
                        && GameSettings.volumeControlEnabled)
                    {
                        VolumeControl volumeControl
                            = (VolumeControl) ((ServiceProvider) players[channel])
                                            .getService("VolumeControl");
                        volumeControl
                            .setLevel(slotVolumes[channel] * volume * 100
                                        / 10000);
                    }
                }
            }
            catch (Exception exception)
            {
            }
        }
    }
    
    /**
     * Brings value into 0..6 for the seven-slot rings: 9 gives 2 and -1 gives 6.
     */
    private static int wrapSeven(int value)
    {
        while (value >= 7)
            value -= 7;
        while (value < 0)
            value += 7;
        return value;
    }
    
    /**
     * Offset of a slot's five ints: channel 2, slot 3 gives 70 + 15 = 85.
     */
    private static int queueSlotIndex(int channel, int slot)
    {
        return channel * 7 * 5 + slot * 5;
    }
    
    /**
     * Locked on the class, like dequeueCommandSync and claimWorker, so the game thread and the
     * worker do not change a ring at the same time when synchronizedSoundQueue is set.
     */
    private synchronized static void enqueueCommandSync
        (int channel, int command, int sound, int priority, int level, int loops)
    {
        enqueueCommand(channel, command, sound, priority, level, loops);
    }
    
    /**
     * Appends a command at head + count, its slots being [0] command, [1] sound, [2] priority, [3]
     * level and [4] loops. processQueue reads 1 as prepare, 2 release, 3 play, 4 stop, 5 pause and
     * 6 resume; 0 marks a cancelled slot, which no case matches.
     */
    private static void enqueueCommand(int channel, int command, int sound,
                                       int priority, int level, int loops)
    {
        if (initialized)
        {
            int head = queueHeads[channel];
            int count = queueCounts[channel];
            int tail = wrapSeven(head + count);
            // cancel queued commands of the same kind that this one supersedes
            for (int back = 0; back < count; back++)
            {
                int slot = queueSlotIndex(channel, wrapSeven(tail - back - 1));
                // Every pending command of the same kind is cancelled, except that for play and
                // prepare only those whose priority value is at least the new one are: a queued
                // play at 5 gives way to a new one at 3 but stays beside one at 7.
                if (commandQueue[slot + 0] == command
                    && ((command != 3 && command != 1)
                        || commandQueue[slot + 2] >= priority))
                    commandQueue[slot + 0] = 0;
            }
            int slot = queueSlotIndex(channel, tail);
            commandQueue[slot + 0] = command;
            commandQueue[slot + 1] = sound;
            commandQueue[slot + 2] = priority;
            commandQueue[slot + 3] = level;
            commandQueue[slot + 4] = loops;
            queueCounts[channel]++;
        }
    }
    
    /**
     * Takes the head command into command[0..4] and always writes the count before taking to
     * command[5]; with an empty queue the other entries keep their old values, so callers test [5]
     * first.
     */
    private static void dequeueCommand(int channel, int[] command)
    {
        command[5] = queueCounts[channel];
        if (queueCounts[channel] > 0)
        {
            int slot = queueSlotIndex(channel, queueHeads[channel]);
            System.arraycopy(commandQueue, slot, command, 0, 5);
            queueHeads[channel] = wrapSeven(queueHeads[channel] + 1);
            queueCounts[channel]--;
        }
    }
    
    private synchronized static void dequeueCommandSync(int channel, int[] command)
    {
        dequeueCommand(channel, command);
    }
    
    /**
     * Uses the locked form only when a worker thread exists and synchronizedSoundQueue is set.
     */
    private static void dispatchCommand(int channel, int[] command)
    {
        if (GameSettings.soundThreadEnabled && GameSettings.synchronizedSoundQueue)
            dequeueCommandSync(channel, command);
        else
            dequeueCommand(channel, command);
    }
    
    private static void dispatchEnqueue(int channel, int command, int sound,
                                        int priority, int level, int loops)
    {
        if (GameSettings.soundThreadEnabled && GameSettings.synchronizedSoundQueue)
            enqueueCommandSync(channel, command, sound, priority, level,
                               loops);
        else
            enqueueCommand(channel, command, sound, priority, level, loops);
    }
    
    /**
     * Queues a stop, which takes effect at the next processQueue.
     */
    static final void requestStop(int channel)
    {
        if (GameSettings.soundEnabled)
        {
            if (GameSettings.soundDebug)
            {
            }
            enqueueStop(channel, 4);
        }
    }
    
    /**
     * Stop-like commands carry no sound, priority, level or loops, so those fields hold -1.
     */
    private static final void enqueueStop(int channel, int command)
    {
        dispatchEnqueue(channel, command, -1, -1, -1, -1);
    }
    
    /**
     * Queues a play; a negative sound or a level of 0 is dropped. level lands in slot [3] and
     * loops in [4], opposite to the parameter order, and priority decides both cancelling in the
     * queue and taking over a playing channel.
     */
    static void enqueuePlay(int channel, int sound, int loops,
                            int level, int priority)
    {
        if (GameSettings.soundEnabled)
        {
            if (GameSettings.soundDebug)
            {
            }
            if (sound >= 0 && level != 0)
                dispatchEnqueue(channel, 3, sound, priority, level,
                                loops);
            else if (GameSettings.soundDebug)
            {
            }
        }
    }
    
    /**
     * Loads the sound and, when preloadSounds is on, builds its player in the same step.
     */
    static final void preloadSound(String packName, int soundIndex)
             throws MediaException, IOException
    {
        loadSound(packName, soundIndex, GameSettings.preloadSounds);
    }
    
    /**
     * Loads the sound through prepareSound and starts it only if the channel then holds a player
     * in state 1; a channel still playing or paused, or whose load failed or was refused, is left
     * as it is. Nothing happens while GameScreen.suspended is set.
     */
    private static void startPlayer(int channel, int sound, int priority,
                                    int loops, int level)
             throws MediaException, IOException
    {
        if (GameSettings.soundEnabled && !GameScreen.suspended)
        {
            if (GameSettings.soundDebug)
            {
            }
            prepareSound(channel, sound, priority);
            // Read again after loading, so a suspension that begins during a slow load keeps the
            // sound from starting.
            if (!GameScreen.suspended)
            {
                if (playStates[channel] != 1 || players[channel] == null)
                {
                    if (GameSettings.soundDebug)
                    {
                    }
                }
                else
                {
                    if (GameSettings.soundDebug)
                    {
                    }
                    // A loop count of 0 is passed to the player as -1.
                    if (loops == 0)
                        players[channel].setLoopCount(-1);
                    else
                        players[channel].setLoopCount(loops);
                    if (GameSettings.volumeControlEnabled)
                    {
                        if (GameSettings.soundDebug)
                        {
                        }
                        VolumeControl volumeControl
                            = (VolumeControl) ((ServiceProvider) players[channel])
                                            .getService("VolumeControl");
                        // Master volume times channel level, times 100, over 10000: master 100
                        // with level 80 gives 80, master 50 with level 80 gives 40.
                        volumeControl.setLevel(volume * level * 100 / 10000);
                    }
                    if (GameSettings.soundDebug)
                    {
                    }
                    if (GameSettings.seekOnStart)
                        players[channel].seek(0L);
                    players[channel].start();
                    // Level and loop count are kept for setVolume and for the timed check in
                    // isPlaying.
                    playStates[channel] = 2;
                    slotVolumes[channel] = level;
                    maxDurations[channel] = loops;
                    priorities[channel] = priority;
                    currentSounds[channel] = sound;
                    if (GameSettings.timedSoundState)
                        startTimes[channel] = System.currentTimeMillis();
                }
            }
        }
    }
    
    /**
     * Stops the player but keeps it loaded in state 1 for a later play, unless releaseOnStop frees
     * it; the start time is cleared for the timed check.
     */
    private static void stopPlayer(int channel)
    {
        if (GameSettings.soundDebug)
        {
        }
        if (players[channel] != null)
        {
            players[channel].stop();
            playStates[channel] = 1;
            if (GameSettings.releaseOnStop)
                releasePlayer(channel);
            if (GameSettings.timedSoundState)
                startTimes[channel] = 0L;
        }
    }
    
    /**
     * Only a playing channel is paused into state 3, and resumePlayer only restarts a paused one,
     * so a resume after a stop does nothing.
     */
    private static void pausePlayer(int channel)
    {
        if (GameSettings.soundDebug)
        {
        }
        if (playStates[channel] == 2 && players[channel] != null)
        {
            players[channel].stop();
            playStates[channel] = 3;
        }
    }
    
    private static void resumePlayer(int channel)
    {
        if (GameSettings.soundDebug)
        {
        }
        if (playStates[channel] != 3)
        {
            if (GameSettings.soundDebug)
            {
            }
        }
        else if (players[channel] != null)
        {
            players[channel].start();
            playStates[channel] = 2;
        }
    }
    
    /**
     * With a worker thread this only starts a new thread on the same task if the old one has died;
     * otherwise the queues are processed on the caller's thread.
     */
    static void update()
    {
        if (GameSettings.soundThreadEnabled)
        {
            if (worker != null && !worker.isAlive())
            {
                worker = new Thread(workerTask);
                worker.start();
            }
        }
        else
            processQueue();
    }
    
    /**
     * Test-and-set under the class lock, so at most one caller at a time runs processQueue when a
     * worker exists; processQueue clears the flag at its end.
     */
    private static synchronized boolean claimWorker()
    {
        if (workerBusy)
            return false;
        workerBusy = true;
        return true;
    }
    
    /**
     * Drains every channel's queue in order, one command at a time. Before a channel's commands
     * run, a state-2 channel whose sound has ended is moved to state 1, so prepare and play are
     * judged against a loaded channel rather than a playing one. Each command's exceptions are
     * caught and the next command still runs.
     */
    private static void processQueue()
    {
        if (GameSettings.soundThreadEnabled)
        {
            if (!claimWorker())
                return;
        }
        if (GameSettings.soundEnabled && initialized)
        {
            for (int channel = 0; channel < channelCount; channel++)
            {
                // pendingCommand is one static array for all channels; claimWorker keeps two
                // threaded callers from filling it at once.
                dispatchCommand(channel, pendingCommand);
                if (pendingCommand[5] > 0)
                {
                    if (playStates[channel] == 2)
                    {
                        boolean playing = false;
                        try
                        {
                            playing = isPlaying(channel);
                        }
                        catch (Exception exception)
                        {
                        }
                        if (!playing)
                            playStates[channel] = 1;
                    }
                    while (pendingCommand[5] > 0)
                    {
                        try
                        {
                            if (GameSettings.soundDebug)
                            {
                            }
                            switch (pendingCommand[0])
                            {
                                case 1:
                                    prepareSound
                                        (channel, pendingCommand[1],
                                         pendingCommand[2]);
                                    break;
                                case 2:
                                    releasePlayer(channel);
                                    break;
                                case 3:
                                    startPlayer
                                        (channel, pendingCommand[1],
                                         pendingCommand[2],
                                         pendingCommand[4],
                                         pendingCommand[3]);
                                    break;
                                case 4:
                                    stopPlayer(channel);
                                    break;
                                case 5:
                                    pausePlayer(channel);
                                    break;
                                case 6:
                                    resumePlayer(channel);
                                    break;
                            }
                        }
                        catch (Exception exception)
                        {
                        }
                        dispatchCommand(channel, pendingCommand);
                    }
                }
            }
        }
        // The claim is released only after every channel has been processed.
        if (GameSettings.soundThreadEnabled)
            workerBusy = false;
    }
    
    /**
     * Queues a stop on every channel, then applies it: on the caller's thread without a worker, or
     * at once while suspended; otherwise the running worker picks it up.
     */
    static void updateAll()
    {
        for (int channel = 0; channel < channelCount; channel++)
            requestStop(channel);
        if (!GameSettings.soundThreadEnabled)
            update();
        else if (GameScreen.suspended)
            processQueue();
    }
    
    /** Queues a pause on every channel; the engine calls it when it pauses. */
    static void pauseAll()
    {
        // A pause affects only channels that are playing when the queue is processed.
        for (int channel = 0; channel < channelCount; channel++)
            enqueueStop(channel, 5);
        // Without a worker this pauses at once; with one, update only makes sure the worker is
        // running.
        update();
    }
    
    /**
     * Per-frame entry point, skipped when soundUpdateEnabled is off or while a named sound loads
     * with loadSoundsByName on. While suspended with a worker, the queue is also processed here on
     * the caller's thread, and claimWorker keeps that from overlapping the worker; exceptions are
     * caught.
     */
    static void tickAll()
    {
        if (GameSettings.soundUpdateEnabled && (!inLoadSound || !GameSettings.loadSoundsByName))
        {
            try
            {
                update();
                if (GameSettings.soundThreadEnabled && GameScreen.suspended)
                    processQueue();
            }
            catch (Exception exception)
            {
            }
        }
    }
    
    /**
     * Worker loop: drain the queues, then sleep 1000 / frameRate ms, 50 ms at 20 frames per
     * second, for as long as worker is not null.
     */
    @Override
    public void run()
    {
        while (worker != null)
        {
            processQueue();
            try
            {
                Thread.sleep(1000 / GameSettings.frameRate);
            }
            catch (Exception exception)
            {
            }
        }
    }

    // Names the game calls these by
    static final int cameraX(int layer) { return getScrollX(layer); }
    /**
     * The scroll x aliases all return getScrollX, the clamped value.
     */
    static final int getCameraX(int layer) { return getScrollX(layer); }
    static final int getLayerX(int layer) { return getScrollX(layer); }
    static final int layerX(int layer) { return getScrollX(layer); }
    /**
     * The scroll y aliases return getScrollY, in bottom-origin terms for a bottom-origin layer.
     */
    static final int cameraY(int layer) { return getScrollY(layer); }
    static final int getLayerY(int layer) { return getScrollY(layer); }
    static final int getCameraY(int layer) { return getScrollY(layer); }
    static final int layerY(int layer) { return getScrollY(layer); }
    /**
     * The map's column count, not a pixel width.
     */
    static final int getTileWidth(int layer) { return getLayerColumns(layer); }
    static final int getLayerCols(int layer) { return getLayerColumns(layer); }
    static final int layerColumns(int layer) { return getLayerColumns(layer); }
    static final int layerRows(int layer) { return getLayerRows(layer); }
    /**
     * The map's row count, not a pixel height.
     */
    static final int getTileHeight(int layer) { return getLayerRows(layer); }
    static final int layerWidth(int layer) { return getLayerPixelWidth(layer); }
    static final int getLayerWidth(int layer) { return getLayerPixelWidth(layer); }
    static final int layerHeight(int layer) { return getLayerPixelHeight(layer); }
    static final int getLayerHeight(int layer) { return getLayerPixelHeight(layer); }
    /**
     * The map's pixel height, as getLayerHeight also returns.
     */
    static final int getMapHeight(int layer) { return getLayerPixelHeight(layer); }
    /**
     * Same restart rule as setSequence: a running sequence with the same id keeps its place.
     */
    void setAnimation(int newSequence, int repeatCount) { setSequence(newSequence, repeatCount); }
    void setAnim(int newSequence, int repeatCount) { setSequence(newSequence, repeatCount); }
    final void setPos(int x, int y) { setPosition(x, y); }
    final int getAnim() { return getSequence(); }
    final int getAnimId() { return getSequence(); }
    /**
     * Both render and draw paint the current frame through paint.
     */
    void render() { paint(); }
    void draw() { paint(); }
    final ImageSet getSprite() { return getSource(); }
    final int getFrame() { return getFrameId(); }
    boolean isAnimDone() { return isFinished(); }
    void setSprite(ImageSet sprite) { setSource(sprite); }
    /**
     * buffered true gives the layer its own ring buffer; false draws it tile by tile.
     */
    static void initLayer(int layer, byte[] header, byte[] tiles, byte[] tileFlags, ImageSet sprite, boolean buffered, int originMode, int horizontalMode, int verticalMode) { setupLayerConditional(layer, header, tiles, tileFlags, sprite, buffered, originMode, horizontalMode, verticalMode); }
    /**
     * Makes the next drawLayer redraw the whole buffer.
     */
    static void refreshLayer(int layer) { invalidateLayer(layer); }
    /** A channel past the built ones (channelCount) holds nothing to stop. */
    static final void clearSlot(int channel) { if (channel < channelCount) requestStop(channel); }
    /**
     * Queues a stop without the channel range check that clearSlot makes.
     */
    static final void stop(int channel) { requestStop(channel); }
    static void initPool(int soundCount) { initialize(soundCount); }

    // Members the game's pieces use

    /**
     * Play state of a channel: 0 empty, 1 loaded, 2 playing, 3 paused; -1 before initialize.
     */
    static int getState(int channel)
    {
        // A channel index outside the array throws, as with any array access.
        return (!initialized ? -1
                : playStates != null ? playStates[channel] : -1);
    }

    /**
     * Sets a channel's own volume, which setVolume scales by the master volume. Starting a sound
     * on the channel replaces it with the level of that play command.
     */
    static void setChannelVolume(int channel, int volume)
    {
        // The stored level reaches the player only at the next setVolume or when a play starts;
        // out-of-range channels and calls before initialize are ignored.
        if (initialized && slotVolumes != null && channel < channelCount)
            slotVolumes[channel] = volume;
    }

    // Names the state layer and the actors call these by
    static void updateSoundQueue() { tickAll(); }
    /**
     * Draws an explicit frame through the source, ignoring sequence, index, position and
     * direction, so a source must be set.
     */
    void paintFrame(Graphics g, int frame, int x, int y, int flags) { getSource().paintFrame(g, frame, x, y, flags); }
    /**
     * Instance alias of advance, separate from the static update().
     */
    void update(int elapsed) { advance(elapsed); }
    /**
     * The value goes through setDirection's swap mapping.
     */
    void setFlags(int flags) { setDirection(flags); }
    /**
     * Same clamping and bottom-origin mapping as setLayerOffset.
     */
    static final void setLayerOrigin(int layer, int x, int y) { setLayerOffset(layer, x, y); }
    /** The channel count is fixed when the class is built (channelCount): nothing to set. */
    static void initChannels(int count) { }
}
