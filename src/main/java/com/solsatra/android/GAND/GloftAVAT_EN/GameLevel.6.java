/*
 * Holds the static state of one game level and the code that loads it, draws moving objects and
 * lets the player ride on them. runSceneCommand is called once per numbered step and runs the
 * loading in order: sprite banks and layer images, collision zones, animation tables, level data.
 * Later steps read what earlier steps filled; for example, loadSpriteSet needs dialogCache from
 * preloadBlock, and loadAnimTables needs actorSets from loadOverlay. Each frame, checkHitTiles
 * tests the player against collision zones through a coarse grid, and updateSlide keeps the player
 * attached to a platform record in collisionTable.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends GameEngine implements GameListener, GameEventListener {
   static boolean active2;
   static int offsetX;
   static int offsetY;
   static int hitTop;
   static Actor focusEntity;
   static int activeHint;
   static int bandHeight;
   static int fillRate;
   static short[] collisionTiles;
   static int cursorRow;
   static int itemCount;
   static boolean gameOver;
   static int mapWidth;
   static int focusIndex;
   static int entityCount;
   static int[] colorTable;
   static SoundChannelManager[] animFrames2;
   static int[] animKeys;
   static int[] animData;
   static int[] animStart;
   static int[] animDataStart;
   static int[] cellIndex;
   /**
    * Number of 512-pixel grid columns over layer 3, set by loadCollisionMap.
    */
   public static int mapCols;
   /**
    * loadCollisionMap stores the number of 512-pixel grid rows of layer 3 here.
    */
   public static int currentLevel;
   /**
    * Spatial grid from buildGrid over 512-by-512 cells; each collision zone is linked into the
    * cell that holds its centre.
    */
   static short[] bulletData;
   /**
    * Eight shorts per collision zone: slots 3 to 6 hold x, y, width and height, and slot 7 holds
    * two packed bytes; slots 0 to 2 are not written by loadCollisionMap.
    */
   public static short[] tileData;
   static int contactFlags;
   static int animTimer;
   static int scrollStep;
   static int frameCount2;
   /**
    * Object records read by offset: +3 is the previous x, +4 x, +5 y, +6 a type, +8 width, +9
    * height, +17 and +18 state values that updateSlide changes when the player lands.
    */
   static short[] collisionTable;
   static short[] tileSpecs;
   /**
    * Offset in collisionTable of the platform the player stands on, or -1 when the player is not
    * on one.
    */
   static int activeObject;
   /**
    * Per-layer bitmask of the levels that use the layer, tested by loadLayer with the level bit
    * index; 2047 has all 11 bits set.
    */
   public static short[] layerMasks;
   public static ImageSet[] dialogCache;
   /**
    * Sixteen entries per level, read by getLayerIndex; -1 means the slot is absent on that level.
    */
   public static byte[] layerIndexTable;
   public static ImageSet[] actorSets;
   /**
    * One byte per level bit index; bit i tells loadOverlay whether to load actorSets[i].
    */
   public static byte[] actorSetMask;
   static int currentLevel2;
   static int selectedIndex2;
   static int[] helperSlots;
   static boolean loaded;
   static int stageStep;
   static int actionIdB = -1;
   public static int credits = 0;
   public static final int[] itemIds2 = new int[] { 235, 236, 237, 238 };
   static boolean cooldownActive = false;
   static int cooldownTimer = 0;
   static int[] stepLengths = new int[] { 12, 8, 10, 10, 8 };
   /**
    * Filled by collectCellData with tileData offsets of candidate zones; checkHitTiles reads as
    * many entries as that call returns.
    */
   static final int[] animFrames4 = new int[] { 7, 7, 8, 8, -1, -1, -1, -1, -1, 7, 7, -1, -1, 7 };
   static final int[] directionOrder = new int[] { 0, 0, 2, 1 };
   public static final byte[] animIndexTable = new byte[] { -1, 1, -1, -1, 3, 4, -1, 5 };
   public static final byte[] mapIndexTable = new byte[] { -1, 1, 2, -1, 3, 4, -1, 5 };
   public static boolean bumped = false;
   /**
    * Five entries per level, indexed by level*5 + set; each valid entry is the first of three
    * consecutive resource ids that loadSpriteSet loads.
    */
   public static final int[] resourceIds = new int[] { -1, -1, -1, -1, -1, 15, 18, 21, 24, -1, -1, 33, 36, 39, -1, -1, -1, -1, -1, -1, 45,
         48, 51, 54, -1, 60, 63, 66, 69, -1, -1, -1, -1, -1, -1, 75, 78, 81, 84, -1 };
   static boolean frameLocked;
   public static final byte[] dataBytes;
   static GameLevel instance2;
   public static int frameIndex;

   /**
    * Draws the object whose record starts at offset i in collisionTable. Type 0 and the default
    * case give frame 0, types 1 to 5 use the type as the frame, all on sprites[30]. Types 6 to 9
    * use sprites[4] with frame type+3, so type 7 draws frame 10. The frame box is loaded into
    * Actor.hitBox first so the frame can be centred on x: a 32-pixel-wide frame at x 100 is drawn
    * from 84.
    */
   static void drawEntry(int i) {
      ImageSet var1 = null;
      int var2 = 0;
      SoundChannelManager.getLayerX(3);
      SoundChannelManager.getLayerY(3);
      int var5 = collisionTable[i + 4];
      int var6 = collisionTable[i + 5];
      int var7 = collisionTable[i + 8];
      int var8 = collisionTable[i + 9];
      switch(collisionTable[i + 6]) {
      case 0:
         var2 = 0;
         var1 = sprites[30];
         break;
      case 1:
         var2 = 1;
         var1 = sprites[30];
         break;
      case 2:
      case 3:
      case 4:
      case 5:
         var2 = collisionTable[i + 6] + 2 - 2;
         var1 = sprites[30];
         break;
      case 6:
      case 7:
      case 8:
      case 9:
         var2 = collisionTable[i + 6] + 9 - 6;
         var1 = sprites[4];
         break;
      default:
         var2 = 0;
         var1 = sprites[30];
         break;
      }

      var1.setFrameBox(Actor.hitBox, var2, 0, 0, 0, 0);
      drawSpriteFrame(0, var1, var2, var5 - (Actor.hitBox[2] - Actor.hitBox[0]) / 2, var6, 0, 0);
   }

   /**
    * Reads the level's animation resource in two passes over 8-byte records, grouped by byte 7 (0
    * to 4). Type 20 records become animators plus a key pair, and type 19 records become four ints
    * each. The first pass counts records per group. Prefix sums then give each group its start,
    * and the second pass fills the arrays, so each group's entries stay together. Nothing is
    * loaded when animIndexTable holds -1 for the level.
    */
   static void loadAnimTables() {
      if(animIndexTable[currentLevel2] != -1) {
         markStage("/15");
         byte[] var0 = loadResource(animIndexTable[currentLevel2]);
         endStage();
         // var1 counts type 20 records per group and var2 counts type 19 records; later both are
         // reused as write cursors.
         int[] var1 = new int[5];
         int[] var2 = new int[5];

         int var3;
         byte var4;
         // records are 8 bytes long; only types 19 and 20 advance the cursor
         for(var3 = 0; var3 < var0.length; ) {
            var4 = var0[var3];
            if(var4 == 19) {
               ++var2[var0[var3 + 7]];
               var3 += 8;
            } else if(var4 == 20) {
               ++var1[var0[var3 + 7]];
               var3 += 8;
            }
         }

         cellIndex = new int[4];

         int entityTotal = 0;
         for(var3 = 0; var3 < var1.length; ++var3) {
            entityTotal += var1[var3];
         }

         int dataTotal = 0;
         for(var3 = 0; var3 < var2.length; ++var3) {
            dataTotal += var2[var3];
         }

         if(entityTotal > 0) {
            animFrames2 = new SoundChannelManager[entityTotal];
            animKeys = new int[entityTotal * 2];
            animStart = new int[5];

            // Entity counts {2,0,3,1,0} give starts {0,2,2,5,6}.
            for(var3 = 0; var3 < 5; ++var3) {
               if(var3 == 0) {
                  animStart[var3] = 0;
               } else {
                  animStart[var3] = animStart[var3 - 1] + var1[var3 - 1];
               }
            }

            // Copy the starts into var1 so the second pass can advance each group's cursor without
            // changing animStart.
            for(var3 = 0; var3 < 5; ++var3) {
               var1[var3] = animStart[var3];
            }
         }

         if(dataTotal > 0) {
            animData = new int[dataTotal * 4];
            animDataStart = new int[5];

            for(var3 = 0; var3 < 5; ++var3) {
               if(var3 == 0) {
                  animDataStart[var3] = 0;
               } else {
                  // Data starts are in ints, four per record, so counts {1,2,0,0,0} give
                  // {0,4,12,12,12}.
                  animDataStart[var3] = animDataStart[var3 - 1] + var2[var3 - 1] * 4;
               }
            }

            for(var3 = 0; var3 < 5; ++var3) {
               var2[var3] = animDataStart[var3];
            }
         }

         for(var3 = 0; var3 < var0.length; ) {
            var4 = var0[var3];
            if(var4 == 19) {
               byte var5 = var0[var3 + 7];
               int var6 = var2[var5];
               // Bytes 1 to 4 are two shorts and bytes 5 and 6 are single values, stored as one
               // four-int entry.
               animData[var6 + 0] = readShort(var0, var3 + 1);
               animData[var6 + 1] = readShort(var0, var3 + 3);
               animData[var6 + 2] = var0[var3 + 5];
               animData[var6 + 3] = var0[var3 + 6];
               var2[var5] += 4;
               var3 += 8;
            } else if(var4 == 20) {
               byte var7 = var0[var3 + 7];
               int var8 = var1[var7];
               animKeys[var8 * 2 + 0] = readShort(var0, var3 + 1);
               animKeys[var8 * 2 + 1] = readShort(var0, var3 + 3);
               animFrames2[var8] = new SoundChannelManager();
               // Byte 5 picks a set from actorSets, so loadOverlay must have filled that slot
               // before this step runs.
               animFrames2[var8].setSource(actorSets[var0[var3 + 5]]);
               animFrames2[var8].setPosition(0, 0);
               animFrames2[var8].setSequence(var0[var3 + 6], -1);
               ++var1[var7];
               var3 += 8;
            }
         }
      }

   }

   /**
    * Keeps the player on a moving platform. i is the offset of a platform the player touches, or
    * -1. When attached, the player is moved with the platform each frame and released on state 34,
    * on an upward jump, or on walking off the edge. When not attached, a falling player in state
    * 7, 9 or 10 lands on platform i.
    */
   static void updateSlide(int i) {
      if(player.state == 34) {
         activeObject = -1;
      } else if(activeObject != -1) {
         if(player.velY < 0 && (player.state == 7 || player.state == 9 || player.state == 10)) {
            activeObject = -1;
         } else {
            // Sets the player 2 pixels above the platform top (centre y minus half the height), in
            // fixed point.
            player.posY = fixedFromInt(collisionTable[activeObject + 5] - collisionTable[activeObject + 9] / 2 - 2);
            // Adds the platform's movement since the last frame (x minus previous x), so the
            // player is carried along.
            player.posX += fixedFromInt(collisionTable[activeObject + 4] - collisionTable[activeObject + 3]);
            short var1 = collisionTable[activeObject + 4];
            short var2 = collisionTable[activeObject + 8];
            // The platform spans x ± width/2; x 200 and width 64 give 168 to 232, so a player
            // whose right bound is 160 falls off.
            int var3 = var1 - var2 / 2;
            int var4 = var2 / 2 + var1;
            // The state update runs before the edge test, so the test uses the player's bounds
            // after this frame's own movement.
            Actor.runStateUpdate(player);
            if(player.boundRight < var3 || player.boundLeft >= var4) {
               player.sprite.setSequence(29, -1);
               player.queueState(10);
               activeObject = -1;
            } else {
               short var5 = collisionTable[activeObject + 3];
               // The platform's movement direction picks the view argument: 8 when it moved left,
               // 7 when it moved right, none when it stood still.
               if(var1 < var5) {
                  setViewport(0, 0, 8, 1);
               } else if(var1 > var5) {
                  setViewport(0, 0, 7, 1);
               }

               bumped = true;
               if(player.state == 7 || player.state == 9) {
                  setScreenSize(-1, 0);
               }

               // Landing in state 10: vertical speed is cleared and the player is queued into
               // state 11.
               if(player.state == 10) {
                  player.velY = 0;
                  player.setFlag2(1);
                  player.queueState(11);
               }
            }
         }
      } else if(i != -1 && player.velY > 0 && (player.state == 7 || player.state == 9 || player.state == 10)) {
         activeObject = i;
         // When bit 0 of +18 is set, the platform is switched to state 2 with its +17 value reset.
         if((collisionTable[i + 18] & 1) != 0) {
            collisionTable[i + 18] = 2;
            collisionTable[i + 17] = 0;
         }

         Actor.animId = GameEngine.currentTime();
         // If checkActionInput returns true, the player is attached but does not land into state
         // 11.
         if(!player.checkActionInput()) {
            player.velY = 0;
            player.setFlag2(1);
            player.queueState(11);
         }
      }

   }

   /**
    * Drops every reference made by loadAnimTables. It can be called when nothing was loaded,
    * because only animFrames2 is read before being cleared.
    */
   static void clearAnimTables() {
      if(animFrames2 != null) {
         for(int var0 = 0; var0 < animFrames2.length; ++var0) {
            animFrames2[var0] = null;
         }

         animFrames2 = null;
      }

      animKeys = null;
      animData = null;
      animStart = null;
      animDataStart = null;
   }

   /**
    * Runs one numbered step of level loading. Steps bracket their groups with markStage and
    * endStage: 5 to 11 for sprite banks, 12 to 54 for tile data and layers 0 to 40, 55 to 61 for
    * actor overlays 0 to 4, 62 to 68 for sprite sets 0 to 4. Steps 69 to 81 build the level
    * tables, and step 71 depends on the overlays from 56 to 60. Numbers not listed, such as 76, do
    * nothing.
    */
   public static void runSceneCommand(int var0) {
      switch(var0) {
      case 0:
         try {
            // If shutdown throws, the error is swallowed and initialized keeps its old value.
            instance2.shutdown();
            initialized = false;
         } catch (Exception var9) {
            ;
         }
         return;
      case 3:
         initOverlay();
         initSlots();
         clearPendingRedraw();
         resetFade();
         resetScroll();
         releaseMapBuffer();
         gameState2 = 0;
         return;
      case 4:
         unloadAllSprites();
         loadSpriteBank();
         return;
      case 5:
         markStage("/20");
         loadSpriteData();
         return;
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
         preloadBlock(var0 - 6);
         return;
      case 11:
         endStage();
         return;
      case 12:
         markStage("/8");
         loadTileData();
         return;
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
         // Step 18 would load layer 5; it is skipped when the level has layer slot 1.
         if(var0 == 18 && getLayerIndex(1) != -1) {
            return;
         }

         loadLayer(var0 - 13);
         return;
      case 54:
         endStage();
         return;
      case 55:
         markStage("/9");
         loadActorData();
         return;
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
         loadOverlay(var0 - 56);
         return;
      case 61:
         endStage();
         return;
      case 62:
         markStage("/23");
         initGridOnce();
         return;
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
         loadSpriteSet(var0 - 63);
         return;
      case 68:
         endStage();
         return;
      case 69:
         loadTriggers();
         return;
      case 70:
         loadCollisionMap();
         return;
      case 71:
         loadAnimTables();
         return;
      case 72:
         loadAnimData();
         initWorld();
         initTileGrid();
         loadTileSpecs();
         loadObjectTable();
         loadFloorTiles();
         loadTileAnim();
         return;
      case 73:
         loadCollisionTable();
         return;
      case 74:
         initArrays();
         return;
      case 75:
         loadHelperTable();
         return;
      case 77:
         markStage("/22");
         parseLevelData(loadResource(resourceIndex[currentLevel2]));
         endStage();
         return;
      case 78:
         resetInputState();
         return;
      case 79:
         updateFrame();
         return;
      case 80:
         buildGlowSprites();
         return;
      case 81:
         sendTriggers();
         return;
      default:
         return;
      }
   }

   /**
    * Builds the collision zones for the current level. Layer 3 is covered by a grid of 512-pixel
    * cells with one extra row and column: a width of 1500 gives 1500/512+1 = 3 columns. Each
    * 12-byte record becomes eight shorts in tileData. Slot 7 holds the low byte of the first
    * short, plus the low byte of the short at offset 10 in its high byte; 5 and 3 give 0x0305.
    */
   public static void loadCollisionMap() {
      if(mapIndexTable[currentLevel2] != -1) {
         markStage("/14");
         byte[] var0 = loadResource(mapIndexTable[currentLevel2]);
         endStage();
         mapCols = SoundChannelManager.getLayerPixelWidth(3) / 512 + 1;
         currentLevel = SoundChannelManager.getLayerPixelHeight(3) / 512 + 1;
         bulletData = buildGrid(mapCols, currentLevel, 512, 512);
         tileData = new short[var0.length / 12 * 8];
         int var1 = 0;

         int var2;
         for(var2 = 0; var2 < var0.length; var2 += 12) {
            short var3 = readShort(var0, var2 + 2);
            short var4 = readShort(var0, var2 + 4);
            short var5 = readShort(var0, var2 + 6);
            short var6 = readShort(var0, var2 + 8);
            tileData[var1 + 7] = (short)(readShort(var0, var2 + 0) & 255);
            tileData[var1 + 3] = var3;
            tileData[var1 + 4] = var4;
            tileData[var1 + 5] = var5;
            tileData[var1 + 6] = var6;
            tileData[var1 + 7] = (short)(tileData[var1 + 7] | (readShort(var0, var2 + 10) & 255) << 8);
            // file the zone under the grid cell holding its center
            linkNode(bulletData, tileData, var1, cellIndexAt(bulletData, var3 + var5 / 2, var4 + var6 / 2));
            var1 += 8;
         }
      }

   }

   /**
    * Loads the sprite for layer slot var0+1 into dialogCache, but only when the slot exists and
    * its index is below slot 0's index. An entry that is already filled is kept. On level 2,
    * indices 1, 2, 5 and 14 go through ensureDialog. For var0 4 it also loads level bytes numbered
    * index+16, so index 3 loads 19.
    */
   public static void preloadBlock(int var0) {
      int var1 = getLayerIndex(var0 + 1);
      if(var1 < getLayerIndex(0) && var1 != -1) {
         if(dialogCache[var1] == null) {
            if(currentLevel2 == 2 && (var1 == 2 || var1 == 1 || var1 == 14 || var1 == 5)) {
               ensureDialog(var1);
            } else {
               dialogCache[var1] = loadDefaultSprite(var1 + 1, 1, true, true);
            }
         }

         if(var0 == 4) {
            var1 += 15;
            loadLevelBytes(var1 + 1);
         }
      }

   }

   /**
    * clearShorts gets the grid before the field is cleared, so checkHitTiles skips all zone tests
    * until loadCollisionMap runs again.
    */
   public static void releaseTiles() {
      tileData = null;
      clearShorts(bulletData);
      bulletData = null;
   }

   /**
    * Loads layer image i if the current level uses it. The level is mapped to a bit index that
    * skips bits after levels 1, 3 and 6, so levels 0 to 7 use bits 0, 1, 3, 4, 6, 7, 8 and 10. A
    * layer used on all 11 bits is kept when it is already loaded; any other loaded layer is
    * released and loaded again. Some layers get extra setup after loading.
    */
   public static void loadLayer(int i) {
      int var1 = currentLevel2;
      if(currentLevel2 > 1) {
         ++var1;
      }

      if(currentLevel2 > 3) {
         ++var1;
      }

      if(currentLevel2 > 6) {
         ++var1;
      }

      if((1 << var1 & layerMasks[i]) != 0) {
         if(sprites[i] != null) {
            if(layerMasks[i] == 2047) {
               return;
            }

            sprites[i].releasePixels();
            sprites[i].recycle();
            sprites[i] = null;
         }

         if(i == 0) {
            sprites[i] = loadDefaultSprite(i + 1, 1, true, false);
            sprites[i].advance();
            sprites[i].advance();
            sprites[i].advance();
            // Palette 0 is copied into palettes 2, 3 and 4, which are then tinted with one colour
            // at alphas 68, 136 and 187, giving three views of the image that are more and more
            // covered by the tint. Copy errors are ignored.
            int[] var2 = (int[])sprites[i].getBuffer(0);
            int[] var3 = (int[])sprites[i].getBuffer(2);
            int[] var4 = (int[])sprites[i].getBuffer(3);
            int[] var5 = (int[])sprites[i].getBuffer(4);

            try {
               copyInts(var2, 0, var3, 0, var2.length);
               copyInts(var2, 0, var4, 0, var2.length);
               copyInts(var2, 0, var5, 0, var2.length);
            } catch (Exception var7) {
               ;
            }

            sprites[i].setColor(2, 12580799);
            sprites[i].setAlpha(2, 68);
            sprites[i].setColor(3, 12580799);
            sprites[i].setAlpha(3, 136);
            sprites[i].setColor(4, 12580799);
            sprites[i].setAlpha(4, 187);
         } else if(i == -2) {
            sprites[i] = loadDefaultSprite(i + 1, 1, false, false);
            sprites[i].setClip(0, 0, -1, -1);
            sprites[i].recycle();
         } else if(i == -2) {
            sprites[i] = loadDefaultSprite(i + 1, 1, false, false);
            sprites[i].setClip(0, 0, -1, -1);
            sprites[i].recycle();
         } else if(i == 33) {
            sprites[i] = loadDefaultSprite(i + 1, 1, false, false);
            sprites[i].setClip(0, 0, -1, -1);
            sprites[i].recycle();
         } else if(i == 12) {
            sprites[i] = loadDefaultSprite(i + 1, 1, false, false);
            sprites[i].setClip(0, 0, -1, -1);
            sprites[i].recycle();
         } else if(i == 10 || i == 31) {
            sprites[i] = loadDefaultSprite(i + 1, 1, false, false);
            sprites[i].selectPalette(0);
            sprites[i].setClip(0, 0, -1, -1);
            sprites[i].recycle();
         } else if(i == -2) {
            sprites[i] = loadDefaultSprite(i + 1, 1, false, false);
            sprites[i].setClip(0, 0, -1, -1);
            sprites[i].recycle();
         } else if(i == 3) {
            sprites[i] = loadDefaultSprite(i + 1, 1, false, false);
            sprites[i].setClip(0, 0, -1, -1);
            sprites[i].recycle();
         } else if(i == 1) {
            sprites[i] = loadDefaultSprite(i + 1, 1, false, false);
            sprites[i].setClip(0, 0, -1, -1);
            sprites[i].recycle();
         } else if(i == 24) {
            sprites[i] = loadDefaultSprite(i + 1, 1, false, false);
            sprites[i].setClip(0, 0, -1, -1);
            sprites[i].recycle();
         } else if(i == 20) {
            sprites[i] = loadDefaultSprite(i + 1, 1, false, false);
            sprites[i].setClip(0, 0, -1, -1);
            sprites[i].recycle();
         } else if(i == 25) {
            sprites[i] = loadDefaultSprite(i + 1, 1, false, false);
            sprites[i].setClip(0, 0, -1, -1);
            sprites[i].recycle();
         } else if(i == 4) {
            // Levels 4 and 5 load image 39 for this slot instead of image 5.
            if(currentLevel2 != 4 && currentLevel2 != 5) {
               sprites[i] = loadDefaultSprite(i + 1, 1, false, false);
               sprites[i].setClip(0, 0, -1, -1);
               sprites[i].setClip(1, 0, -1, -1);
            } else {
               sprites[i] = loadDefaultSprite(39, 1, false, false);
               sprites[i].setClip(0, 0, -1, -1);
               sprites[i].setClip(1, 0, -1, -1);
            }

            sprites[i].recycle();
         } else if(i == 30) {
            // On levels 4 and 5 this slot takes the very object in sprites[4] when it is loaded,
            // so both slots then refer to the same sprite.
            if(currentLevel2 != 4 && currentLevel2 != 5) {
               sprites[i] = loadDefaultSprite(i + 1, 1, true, true);
            } else if(sprites[4] != null) {
               sprites[i] = sprites[4];
            } else {
               sprites[i] = loadDefaultSprite(39, 1, true, true);
            }
         } else if(i == 32) {
            sprites[i] = loadDefaultSprite(i + 1, 255, true, true);
         } else if(i == 29) {
            sprites[i] = loadDefaultSprite(i + 1, 1, false, false);
         } else {
            sprites[i] = loadDefaultSprite(i + 1, 1, true, true);
         }
      }

   }

   /**
    * Tests the player against collision zones. Candidates come from the grid query, which gets the
    * player's top-left corner as both corners. Each candidate whose rectangle overlaps the
    * player's bounds is passed to handleZoneType. Nothing runs when no zone table is loaded.
    */
   public static void checkHitTiles() {
      if(tileData != null) {
         setupPlayerView();
         int var0 = player.boundLeft;
         int var1 = player.boundTop;
         int var2 = player.boundRight - player.boundLeft;
         int var3 = player.boundBottom - player.boundTop;
         int var4 = collectCellData(bulletData, var0, var1, var0, var1, tileData);

         for(int var5 = 0; var5 < var4; ++var5) {
            short var6 = visibleIndices[var5];
            if(rectsOverlap(tileData[var6 + 3], tileData[var6 + 4], tileData[var6 + 5], tileData[var6 + 6], var0, var1, var2, var3)) {
               handleZoneType(var6);
            }
         }

         advanceFrameIndex();
      }
   }

   /**
    * Loads actor set i when bit i of actorData is set for the current level. It uses the same
    * level bit index as loadLayer.
    */
   public static void loadOverlay(int i) {
      int var1 = currentLevel2;
      if(currentLevel2 > 1) {
         ++var1;
      }

      if(currentLevel2 > 3) {
         ++var1;
      }

      if(currentLevel2 > 6) {
         ++var1;
      }

      if((actorSetMask[var1] >> i & 1) != 0) {
         if(i == -2) {
            actorSets[i] = loadDefaultSprite(i + 1, 1, false, false);
            actorSets[i].setClip(0, 0, -1, -1);
            actorSets[i].recycle();
         } else if(i == -2) {
            actorSets[i] = loadDefaultSprite(i + 1, 1, false, false);
            actorSets[i].setClip(GameEngine.randomInRange(0, currentLevel2 - 1), 0, -1, -1);
            actorSets[i].recycle();
            actorSets[i].setTimeOffset(GameEngine.randomInRange(0, currentLevel2 - 1));
         } else {
            actorSets[i] = loadDefaultSprite(i + 1, 1, true, true);
         }
      }

   }

   /**
    * Limits actor movement to the full pixel size of layer 3 and clears player flag 12;
    * checkHitTiles calls it before its tests.
    */
   public static void setupPlayerView() {
      player.clearFlag(12);
      Actor.areaRight = SoundChannelManager.getLayerPixelWidth(3);
      Actor.areaLeft = 0;
      Actor.limitBottom = SoundChannelManager.getLayerPixelHeight(3);
      Actor.areaTop = 0;
   }

   /**
    * Sets up map layer i from three consecutive resources when the level has layer slot i+1. Level
    * 1 set 0 reads entry 15 and loads 15, 16 and 17. On level 2, set 0 uses level 1's entry,
    * because level 2's own entry is -1. The tile sprite comes from dialogCache, which preloadBlock
    * fills in earlier steps.
    */
   public static void loadSpriteSet(int i) {
      if(getLayerIndex(i + 1) != -1) {
         byte[] var1;
         byte[] var2;
         byte[] var3;
         if(currentLevel2 == 2 && i == 0) {
            var1 = loadResource(resourceIds[i + 5] + 0);
            var2 = loadResource(resourceIds[i + 5] + 1);
            var3 = loadResource(resourceIds[i + 5] + 2);
         } else {
            var1 = loadResource(resourceIds[currentLevel2 * 5 + i] + 0);
            var2 = loadResource(resourceIds[currentLevel2 * 5 + i] + 1);
            var3 = loadResource(resourceIds[currentLevel2 * 5 + i] + 2);
         }

         SoundChannelManager.setupLayer(i, var1, var2, var3, dialogCache[getLayerIndex(i + 1)], 0, 16, 1, 1);
      }

   }

   /**
    * Returns -1 when the slot is absent; slot 0's value is used in preloadBlock as an upper bound
    * for the other slots.
    */
   public static int getLayerIndex(int i) {
      return layerIndexTable[currentLevel2 * 16 + i];
   }

}
