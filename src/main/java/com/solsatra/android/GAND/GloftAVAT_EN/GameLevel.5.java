/*
 * Holds level-wide static state and helpers for event scripts, grid lists, sprite geometry,
 * grabbing and actor separation. loadEvents splits raw event data into one byte block per command
 * list. zoneNodes and actors are kept in doubly linked lists that hang off collisionGrid cells,
 * where each cell stores a member count at +2 and a head index at +3. tryGrabRope and
 * isPositionFree write shared scratch arrays (collisionScratch, positionProbe) before calling the
 * path and collision helpers. resolveCollisions uses isPositionFree to push overlapping actors of
 * the player's group apart.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

public class GameLevel extends GameEngine implements GameListener, GameEventListener {

   static int[] tempValues;
   /**
    * Values 0 to 4 are tested in updateState, which picks the key action for gameState 1 and 4 and
    * sets iCollisionLevel for 2 and 3; updateState resets it to 0.
    */
   static boolean enabled;
   static int frameCounter;
   static int menuIndex;
   static int infoScroll;
   static int infoCursor;
   static String infoText;
   static int infoTextHeight;
   static int menuCount;
   static int scrollX;
   static int clipLeft;
   static int clipRight;
   static int[] rectBuffer;
   /**
    * Flat records with the list links at +0 cell, +1 prev and +2 next, then +3 x, +4 y, +5 w, +6
    * h, +7 type, +8 extra value and +9 id, as filled by loadZoneNode.
    */
   public static short[] zoneNodes;
   /**
    * Grid cells are addressed by a base index, with the member count at +2 and the first member at
    * +3 (-1 when empty).
    */
   public static short[] collisionGrid;
   static short[] nodeData;
   static short[] cellData;
   static int gridX;
   static int gridY;
   static int gridLayer;
   public static short[] eventIds;
   public static short[] eventState;
   /**
    * For each event and command list, the offset from the list's first byte to its step data;
    * loadEvents also appends it to that list's block.
    */
   public static int[][] eventDataOffsets;
   public static SoundChannelManager[] eventPlayers;
   public static int[] eventParams;
   public static int[] eventTimers;
   public static boolean eventsRunning;
   public static short[] layerData;
   public static int baseX;
   public static int baseZ;
   static String infoTextWrapped;
   /**
    * Acts as a three-way flag in updateState: positive sets elapsedTime3 to 300, negative sets it
    * to 0 and runs the cancel action, and zero means nothing is pending.
    */
   static int iTimeCrunch;
   static long elapsedTime3;
   public static long startTime;
   static int itemActionId;
   static int stateTimer;
   static boolean pauseRequested = false;
   static int[] slotCounters = new int[7];
   static final int[] pair18to19 = {18, 19};
   static final int[] pair19to20 = {19, 20};
   static final int[] pair19to20Alt = {19, 20};
   static final int[] pair6to7 = {6, 7};
   static boolean iCollisionLevel = false;
   static int[] sequenceIds = {90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100};
   /**
    * Room for 64 entries; resolveCollisions reads the first count entries, where count is returned
    * by collectEntities.
    */
   static Actor[] nearbyActors = new Actor[64];
   /**
    * Slots 0-3 hold previous and current fixed-point position, 4-7 hold bounds as left, top, width
    * and height, 8 holds the held value and 9 the direction; tryGrabRope fills them before calling
    * findPath and reads slots 2, 3, 5 and 7 back afterwards.
    */
   /**
    * isPositionFree fills slots 0-9 with the probe position and the bounds the actor would have
    * there, before calling findSpawnPath.
    */
   static int[] positionProbe = new int[11];
   public static final byte[] typeRemap = {-1, 1, -1, -1, 3, 4, -1, 5};
   public static boolean flagDirty = false;
   static int[] resultBuffer;
   public static final byte[] lookupBytes;
   static int nextId;
   static boolean bHUDShowing;

   /**
    * The sprite bounds come back as offset and size; the code shifts them by the frame offset plus
    * x and y, then turns size into far edges. Example: cell bounds (-4,-10,8,10), x=100, y=50,
    * frame offset 0 gives (96,40,104,50). Direction 2 passes 1 as the mirror argument. When seq or
    * index is -1, all four bounds are 0.
    */
   static void fillObjectBounds(SoundChannelManager secEntry, int[] bounds, int x, int y) {
      int seq = secEntry.getSequence();
      int index = secEntry.getIndex();
      ImageSet spr = secEntry.getSource();
      if (seq != -1 && index != -1) {
         boolean facingRight = secEntry.getDirection() == 2;
         if (spr.getFrameCount(spr.getCellIndex(seq, index)) > 0) {
            int px = x + spr.getOffsetX(seq, index);
            int py = y + spr.getOffsetY(seq, index);
            spr.fillCellBounds(spr.getCellIndex(seq, index), 0, bounds, facingRight ? 1 : 0);
            bounds[0] += px;
            bounds[1] += py;
            bounds[2] += bounds[0];
            bounds[3] += bounds[1];
         } else {
            spr.fillSpriteBounds(bounds, seq, index, x, y, facingRight ? 1 : 0);
         }
      } else {
         bounds[0] = bounds[1] = bounds[2] = bounds[3] = 0;
      }
   }

   /**
    * Resets scroll to the top and the cursor to -1, then wraps the text to the screen width minus
    * 20 pixels with font 2. The height is read from Sprite.getTextHeight right after
    * fonts[2].setText, so the two calls keep this order.
    */
   static void setInfoText(String text) {
      infoScroll = 0;
      infoCursor = -1;
      infoText = text;
      infoTextWrapped = fonts[2].wrapText(infoText, ScreenSize.SCREEN_WIDTH - 20);
      fonts[2].setText(infoTextWrapped);
      infoTextHeight = ImageSet.getTextHeight();
      bHUDShowing = true;
   }

   // Splits the event data into one byte block per event command list; each block gets
   // its header length appended as two little-endian bytes.
   public static void loadEvents(byte[] data) {
      // The data starts with one byte that gives the number of events. Each event has a 2-byte id,
      // a list-count byte and 2 more header bytes. Each list has a type byte and one more byte,
      // plus 2 extra bytes for types 2 and 3, and then a little-endian step count.
      eventsRunning = false;
      short eventTotal = (short) data[0];
      eventTable = new byte[eventTotal][][];
      eventIds = new short[eventTotal];
      eventDataOffsets = new int[eventTotal][];
      // The player, slot and timer arrays have a fixed size (10 slots and 20 params) whatever the
      // event count; initEventSlots runs only after every array is allocated.
      eventPlayers = new SoundChannelManager[10];
      eventSlots = new short[10];
      eventTimers = new int[10];
      eventParams = new int[20];
      int offset = 0 + 1;
      for (int eventIdx = 0; eventIdx < eventTotal; eventIdx++) {
         eventIds[eventIdx] = readShort(data, offset);
         offset += 2;
         byte listCount = data[offset];
         eventTable[eventIdx] = new byte[listCount][];
         eventDataOffsets[eventIdx] = new int[listCount];
         offset = offset + 1 + 2;
         int listIdx = 0;
         while (listIdx < listCount) {
            byte listType = data[offset];
            int bodyStart = offset + 1 + 1;
            switch (listType) {
               case 2:
                  bodyStart += 2;
                  break;
               case 3:
                  bodyStart += 2;
                  break;
               default:
                  break;
            }
            short stepCount = (short) ((data[bodyStart] & 0xff) + ((data[bodyStart + 1] & 0xff) << 8));
            bodyStart += 2;
            int pos = bodyStart;
            // Each step has 2 bytes that are skipped and a command-count byte; each command is one
            // opcode byte followed by its arguments. The loop only measures how many bytes the
            // list takes up.
            for (int step = 0; step < stepCount; step++) {
               pos += 2;
               byte commandCount = data[pos];
               pos++;
               for (int cmd = 0; cmd < commandCount; cmd++) {
                  int argStart = pos + 1;
                  byte opcode = data[pos];
                  if (opcode >= 100) {
                     // Opcodes 100 and above get their argument size from getCommandArgSize; lower
                     // opcodes use the sizes in the table below, and unlisted opcodes have no
                     // arguments.
                     pos = getCommandArgSize(opcode) + argStart;
                  } else {
                     switch (opcode) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41:
                           pos = argStart + 2 + 2;
                           break;
                        case 22:
                        case 32:
                        case 42:
                           pos = argStart + 1;
                           break;
                        case 23:
                        case 24:
                        case 43:
                        case 44:
                           pos = argStart + 4;
                           break;
                        case 34:
                        case 35:
                        case 36:
                           // Argument size is ((opcode-34)%3+1)*2+2, so 34 gives 4 bytes, 35 gives
                           // 6 and 36 gives 8; the next case drops the +2, giving 37 2 bytes, 38 4
                           // and 39 6.
                           pos = ((opcode - 34) % 3 + 1 << 1) + 2 + argStart;
                           break;
                        case 37:
                        case 38:
                        case 39:
                           pos = ((opcode - 34) % 3 + 1 << 1) + argStart;
                           break;
                        default:
                           pos = argStart;
                           break;
                     }
                  }
               }
            }
            // length covers the list's header and all its commands; the block gets 2 extra bytes
            // for the body offset, stored low byte first.
            int length = pos - offset;
            eventTable[eventIdx][listIdx] = new byte[length + 2];
            eventDataOffsets[eventIdx][listIdx] = bodyStart - offset;
            try {
               copyBytes(data, offset, eventTable[eventIdx][listIdx], 0, length);
            } catch (Exception e) {}
            eventTable[eventIdx][listIdx][length] = (byte) (eventDataOffsets[eventIdx][listIdx] & 0xff);
            eventTable[eventIdx][listIdx][length + 1] = (byte) (eventDataOffsets[eventIdx][listIdx] >> 8 & 0xff);
            listIdx++;
            // The next list starts where this one's last command ended, so any mistake in the
            // argument sizes shifts every list that follows.
            offset = pos;
         }
      }
      eventState = new short[eventTotal];
      initEventSlots();
   }

   /**
    * Writes the low byte of value into count entries from start; a count of zero or less writes
    * nothing.
    */
   static void fillBytes(byte[] values, int start, int value, int count) {
      int end = count + start;
      for (; start < end; start++) {
         values[start] = (byte) value;
      }
   }

   /**
    * The record at offset gives the id at +2, the rectangle at +4..+10, the type at +12 and the
    * extra value at +14; type 10 takes param as its extra value. The node is linked into the grid
    * cell holding the rectangle's centre, for example x=10, w=20, y=5, yOffset=100, h=8 gives the
    * centre (20,109).
    */
   static void loadZoneNode(byte[] data, int offset, int node, int yOffset, int param) {
      short x = readShort(data, offset + 4);
      short y = readShort(data, offset + 6);
      short w = readShort(data, offset + 8);
      short h = readShort(data, offset + 10);
      zoneNodes[node + 3] = (short) x;
      zoneNodes[node + 4] = (short) (y + yOffset);
      zoneNodes[node + 5] = (short) w;
      zoneNodes[node + 6] = (short) h;
      zoneNodes[node + 7] = readShort(data, offset + 12);
      zoneNodes[node + 9] = readShort(data, offset + 2);
      if (zoneNodes[node + 7] == 10) {
         zoneNodes[node + 8] = (short) param;
      } else {
         zoneNodes[node + 8] = readShort(data, offset + 14);
      }
      linkNode(collisionGrid, zoneNodes, node, findGridCell(collisionGrid, x + w / 2, y + yOffset + h / 2));
   }

   static void fillInts(int[] values, int start, int value, int count) {
      int end = count + start;
      for (; start < end; start++) {
         // value goes through a byte cast, so only -128..127 is stored unchanged; 255 is stored as
         // -1.
         values[start] = (byte) value;
      }
   }

   // Does nothing.
   static void clearShorts(short[] values) {}

   static void fillShorts(short[] values, int start, int value, int count) {
      int end = count + start;
      for (; start < end; start++) {
         // value is narrowed to a byte and sign-extended, so 200 is stored as -56.
         values[start] = (short) (byte) value;
      }
   }

   // Removes the actor from its grid cell's list (cell: +2 count, +3 head).
   static void unlinkActor(short[] grid, Actor actor) {
      // actor.gridCell is left as it was, so the caller must relink the actor before the cell is
      // used again. When the actor is the head (prev -1), the cell's head moves to next.
      int cell = actor.gridCell;
      int prev = actor.prevInCell;
      int next = actor.nextInCell;
      if (prev == -1) {
         grid[cell + 3] = (short) next;
      } else {
         Actor.actorList[prev].nextInCell = (short) next;
      }
      if (next != -1) {
         Actor.actorList[next].prevInCell = (short) prev;
      }
      cell += 2;
      grid[cell]--;
   }

   // Puts the actor at the head of the given grid cell's list.
   static void linkActor(short[] grid, Actor actor, int cell) {
      // Insertion is constant time at the head; the actor must not already be in a list, because
      // nothing here unlinks it first and the cell counts would go wrong.
      actor.gridCell = cell;
      short head = grid[cell + 3];
      actor.prevInCell = -1;
      actor.nextInCell = head;
      if (head != -1) {
         Actor.actorList[head].prevInCell = actor.index;
      }
      grid[cell + 3] = (short) actor.index;
      grid[cell + 2]++;
   }

   // Removes a node (+0 cell, +1 prev, +2 next) from its grid cell's list.
   static void unlinkNode(short[] grid, short[] nodes, int node) {
      int cell = nodes[node + 0];
      short prev = nodes[node + 1];
      int next = nodes[node + 2];
      if (prev == -1) {
         grid[cell + 3] = (short) next;
      } else {
         nodes[prev + 2] = (short) next;
      }
      if (next != -1) {
         // Moves from the next node's base to its prev field at +1, so the prev link of the node
         // that followed is set to the removed node's prev.
         next++;
         nodes[next] = (short) prev;
      }
      cell += 2;
      grid[cell]--;
   }

   // Puts a node at the head of the given grid cell's list.
   static void linkNode(short[] grid, short[] nodes, int node, int cell) {
      nodes[node + 0] = (short) cell;
      int head = grid[cell + 3];
      nodes[node + 1] = -1;
      nodes[node + 2] = (short) head;
      if (head != -1) {
         // Points at the old head's prev field at +1 so that it refers back to the new node.
         head++;
         nodes[head] = (short) node;
      }
      grid[cell + 3] = (short) node;
      grid[cell + 2]++;
   }

   /**
    * After both bounding ranges overlap, the box corners (a,a), (b,a), (b,b) and (a,b) are tested
    * against the line through p and q. The result is true as soon as one corner's cross-product
    * sign differs from the first corner's, meaning the line separates the corners; a zero product
    * counts as positive.
    */
   static boolean segmentsCross(int ax, int ay, int bx, int by, int px, int py, int qx, int qy) {
      if (!rangesOverlap(ax, bx, px, qx)) {
         return false;
      } else if (!rangesOverlap(ay, by, py, qy)) {
         return false;
      } else {
         int s = crossProduct(ax, ay, px, py, qx, qy);
         s = s < 0 ? -1 : 1;
         if (s != (crossProduct(bx, ay, px, py, qx, qy) < 0 ? -1 : 1)) {
            return true;
         } else if (s != (crossProduct(bx, by, px, py, qx, qy) < 0 ? -1 : 1)) {
            return true;
         } else {
            return s != (crossProduct(ax, by, px, py, qx, qy) < 0 ? -1 : 1);
         }
      }
   }

   static boolean tryGrabRope(Actor actor, int direction) {
      // An actor that is already attached, or that is in state 47 now or next, cannot grab.
      if (actor.attached) {
         return false;
      } else if (actor.nextState == 47 || actor.state == 47) {
         return false;
      } else {
         int pixPrevX = toPixel(actor.prevX);
         int pixPrevY = toPixel(actor.prevY);
         int pixPosX = toPixel(actor.posX);
         int pixPosY = toPixel(actor.posY);
         // The scratch slots are filled after computeCollision and before findPath; -1 from
         // findPath means nothing was found to grab.
         computeCollision(pixPrevX, pixPrevY, pixPosX, pixPosY);
         collisionScratch[0] = actor.prevX;
         collisionScratch[1] = actor.prevY;
         collisionScratch[2] = actor.posX;
         collisionScratch[3] = actor.posY;
         collisionScratch[4] = toFixed(actor.boundLeft);
         collisionScratch[5] = toFixed(actor.boundTop);
         collisionScratch[6] = toFixed(actor.boundRight - actor.boundLeft);
         collisionScratch[7] = toFixed(actor.boundBottom - actor.boundTop);
         if (! actor.attached && actor.hasFlag(1)) {
            actor.heldValue = -1;
         }

         collisionScratch[8] = actor.heldValue;
         collisionScratch[9] = direction;
         int itemIdx = findPath();
         if (itemIdx == -1) {
            return false;
         } else {
            // nodeLinks at the found index gives the nodeData record, whose +3 field is the item
            // type that picks the branch below.
            int itemTypeIdx = nodeLinks[itemIdx + 0];
            int itemType = nodeData[itemTypeIdx + 3];
            if (itemType != 11 && itemType != 12) {
               if (itemType == 2 || itemType == 3) {
                  // Types 2 and 3 return true without changes while the actor is in state 2 or
                  // cooldown2 is running. Otherwise the facing comes from comparing the actor's
                  // offset to the item's x with the linked +4 value, and state 2 is queued.
                  if (actor.state == 2 || Actor.cooldown2 > 0) {
                     return true;
                  } else {
                     int objx = nodeData[itemTypeIdx + 0];
                     itemTypeIdx = nodeData[itemTypeIdx + 10];
                     int itemx = toFixed(cellData[objx + 0]);
                     toFixed(cellData[objx + 1]);
                     int speed = Actor.slowTimer;
                     if (! actor.hasFlag(1)) {
                        speed = 1;
                     }

                     if (actor.posX - itemx < nodeLinks[itemTypeIdx + 4]) {
                        actor.velX = -speed;
                        actor.facing = 1;
                     } else {
                        actor.velX = -speed;
                        actor.facing = 0;
                     }

                     actor.queueState(2);
                     actor.decrementActionTimer(1);
                     actor.heldValue = -1;
                     actor.attachToPose();
                     return true;
                  }
               } else if (itemType != 1 && itemType != 5 && itemType != 6) {
                  // Any type other than 1, 2, 3, 5, 6, 11 and 12 allocates a node at the found
                  // spot and queues state 19 without checking the actor's position.
                  actor.entityIndex = allocNode(itemTypeIdx, itemIdx, collisionScratch[2], collisionScratch[3], 2);
                  actor.queueState(19);
                  actor.applyRecoil();
                  Actor.refreshActor(actor);
                  actor.heldValue = -1;
                  actor.attachToPose();
                  return true;
               } else {
                  int posy = collisionScratch[3];
                  int ch2h = collisionScratch[5] + collisionScratch[7] / 2;
                  // Types 1, 5 and 6 need velY >= 0 or flag 1, and then also flag 1 or a pixel
                  // test on posy against the actor's bottom bound.
                  if (actor.velY >= 0 || actor.hasFlag(1)) {
                     int objx = nodeData[itemTypeIdx + 0];
                     int addx0 = nodeData[itemTypeIdx + 10];
                     int addx1 = nodeData[itemTypeIdx + 11];
                     if (actor.hasFlag(1) || toPixel(posy + toFixed(cellData[objx + 1])) <= actor.boundBottom) {
                        boolean canGrab = true;
                        // The linked +4 values at nodeData +10 and +11 give the two ends relative
                        // to the cell x; an actor facing 1 left of the first end, or facing 0
                        // right of the second, is refused.
                        if (actor.facing == 1 && actor.posX < nodeLinks[addx0 + 4] + toFixed(cellData[objx + 0])) {
                           canGrab = false;
                        }
                        if (actor.facing == 0 && actor.posX > toFixed(cellData[objx + 0]) + nodeLinks[addx1 + 4]) {
                           canGrab = false;
                        }

                        if (! canGrab) {
                           return false;
                        } else {
                           actor.entityIndex = allocNode(itemTypeIdx, itemIdx, collisionScratch[2], collisionScratch[3], 2);
                           actor.attached = true;
                           // For type 1, a pixel moveDirection above 225 gives state 19. Without
                           // flag 1 the state is 11. With flag 1, types 5 and 6 keep states 11, 5
                           // or 6 and otherwise switch to 11.
                           if (itemType == 1 && toPixel(Actor.moveDirection) - 225 > 0) {
                              actor.queueState(19);
                           } else if (! actor.hasFlag(1)) {
                              actor.queueState(11);
                           } else if (itemType == 5 || itemType == 6) {
                              if (actor.state != 11 && actor.state != 5 && actor.state != 6) {
                                 actor.queueState(11);
                              }
                           }

                           actor.heldValue = -1;
                           actor.attachToPose();
                           Actor.animId = readTicks();
                           actor.applyRecoil();
                           Actor.refreshActor(actor);
                           // After a successful grab the result is the negation of
                           // checkActionInput, so a pending action makes this return false even
                           // though the actor is attached.
                           return ! actor.checkActionInput();
                        }
                     } else {
                        new StringBuffer().append("cGame_Rope.h:3098:yo 1 ").append(actor.state).toString();
                        return false;
                     }
                  } else {
                     return false;
                  }
               }
            } else {
               // Types 11 and 12 keep a negative actor reference in nodeData +8, decoded as -ref-1
               // (so -3 means actor 2); a non-negative value, or an actor that is not in state 7,
               // gives false.
               int ropeRef = nodeData[itemTypeIdx + 8];
               if (ropeRef > -1) {
                  return false;
               } else {
                  Actor rope = Actor.actorList[-ropeRef - 1];
                  if (rope.state != 7) {
                     return false;
                  }
                  rope.launchProjectile();
                  rope.queueState(8);
                  Actor.registerActor(rope);
                  Actor.refreshActor(rope);
                  return true;
               }
            }
         }
      }
   }

   static boolean isPositionFree(Actor actor, int newPosX, int newPosY) {
      // Moves the actor to the candidate spot only long enough to capture its bounds, then
      // restores the position and bounds. A nonzero result from findSpawnPath marks the spot as
      // blocked.
      boolean valid = true;
      int savedPosX = actor.posX;
      int savedPosY = actor.posY;
      int savedLeft = actor.boundLeft;
      int savedTop = actor.boundTop;
      int savedRight = actor.boundRight;
      int savedBottom = actor.boundBottom;
      actor.posX = newPosX;
      actor.posY = newPosY;
      positionProbe[0] = actor.posX;
      positionProbe[1] = actor.posY;
      positionProbe[2] = newPosX;
      positionProbe[3] = newPosY;
      positionProbe[4] = newPosX - actor.posX;
      positionProbe[5] = newPosY - actor.posY;
      Actor.refreshBounds(actor);
      positionProbe[6] = actor.boundLeft;
      positionProbe[7] = actor.boundTop;
      positionProbe[8] = actor.boundRight;
      positionProbe[9] = actor.boundBottom;
      actor.boundLeft = savedLeft;
      actor.boundTop = savedTop;
      actor.boundRight = savedRight;
      actor.boundBottom = savedBottom;
      actor.posX = savedPosX;
      actor.posY = savedPosY;
      Actor.refreshBounds(actor);
      int i = findSpawnPath();
      if (i != 0) {
         new StringBuffer().append("cGame_Level.h:2422:new position invalid collision = ").append(i).toString();
         valid = false;
      }

      return valid;
   }

   static boolean updateState(boolean cancel) {
      // While a non-zero gameState is pending and no value is set yet, iTimeCrunch is made
      // negative so that the branch below handles it.
      if (gameState != 0 && iTimeCrunch == 0) {
         iTimeCrunch = -1;
      }

      if (iTimeCrunch > 0) {
         bHUDShowing = true;
         elapsedTime3 = 300L;
         iTimeCrunch = 0;
         return true;
      } else if (iTimeCrunch < 0) {
         bHUDShowing = true;
         elapsedTime3 = 0L;
         iTimeCrunch = 0;
         if (cancel) {
            if (gameState == 4) {
               onKeyAction(itemActionId);
            } else if (gameState == 1) {
               onKeyAction(4);
            } else if (gameState == 2) {
               // Game states 2 and 3 set iCollisionLevel and set iTimeCrunch to 1, so the next
               // call takes the positive branch and sets elapsedTime3 to 300.
               iCollisionLevel = true;
               iTimeCrunch = 1;
            } else if (gameState == 3) {
               iCollisionLevel = false;
               iTimeCrunch = 1;
            }
         }

         gameState = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the cell's points with x values negated when the slot's direction bit 2 differs from
    * cell flag bit 1, and y values negated when cell flag bit 2 is set. The frame offset is
    * negated with them, then the points are moved by px and py. Example: point x 3, dx 2 and an x
    * flip with px 100 gives -3+100-2=95. The array is changed in place and returned; null comes
    * back for a missing frame, cell or points.
    */
   static int[] buildObjectPolygon(SoundChannelManager slot, int px, int py) {
      ImageSet spr = slot.getSource();
      if (slot.getSequence() != -1 && slot.getIndex() != -1) {
         int cellIndex = spr.getCellIndex(slot.getSequence(), slot.getIndex());
         if (cellIndex == -1) {
            return null;
         } else {
            int[] pts = spr.getCellPoints(cellIndex);
            if (pts == null) {
               return null;
            } else {
               int dx = spr.getOffsetX(slot.getSequence(), slot.getIndex());
               int dy = spr.getOffsetY(slot.getSequence(), slot.getIndex());
               int flip = spr.getCellFlags(slot.getSequence(), slot.getIndex());
               if ((slot.getDirection() & 2) != 0 ^ (flip & 1) != 0) {
                  for (int i = 0; i < pts.length; i += 2) {
                     pts[i] = -pts[i];
                  }

                  dx = -dx;
               }

               if ((flip & 2) != 0) {
                  for (int i = 1; i < pts.length; i += 2) {
                     pts[i] = -pts[i];
                  }

                  dy = -dy;
               }

               for (int i = 0; i < pts.length; i += 2) {
                  pts[i] += px + dx;
                  pts[i + 1] += py + dy;
               }

               return pts;
            }
         }
      } else {
         return null;
      }
   }

   static void resolveCollisions() {
      Actor self = player;
      // Side flags 2 and 3 are cleared every call so that they only describe the overlaps found
      // this frame.
      self.clearFlag2(2);
      self.clearFlag2(3);
      if (self.hasFlag(4) || Actor.flagSE) {
         int posX = toPixel(player.posX);
         int posY = toPixel(player.posY);
         // Only the player's pixel point is queried; count limits how much of nearbyActors the
         // loop reads.
         int count = collectEntities(Actor.collisionMap, posX, posY, posX, posY, Actor.actorList);
         int i = 0;
         while (i < count) {
            Actor secActor = nearbyActors[i];
            // Only other actors in the player's group that are not in state 4 and carry flag 4 are
            // pushed apart.
            if (secActor != player && secActor.groupId == player.groupId && secActor.state != 4 && secActor.hasFlag(4)) {
               secActor.clearFlag2(2);
               secActor.clearFlag2(3);
               if (clipRectsOverlap(self.boundLeft, self.boundTop, self.boundRight, self.boundBottom, secActor.boundLeft, secActor.boundTop, secActor.boundRight, secActor.boundBottom)) {
                  if (secActor.kind == 92) {
                     secActor.setFlag2(8);
                  }

                  int pa = toPixel(self.posX);
                  int pb = toPixel(secActor.posX);
                  if (pa < pb) {
                     // The actor further left gets flag 3 and the one further right gets flag 2.
                     self.setFlag2(3);
                     secActor.setFlag2(2);
                  } else {
                     self.setFlag2(2);
                     secActor.setFlag2(3);
                  }

                  int dx1 = pa - toPixel(self.prevX);
                  int dx2 = pb - toPixel(secActor.prevX);
                  // gap is the push distance in pixels, taken from the shared clipLeft and
                  // clipRight values.
                  int gap = clipRight - clipLeft;
                  int updA;
                  int updB;
                  if (dx1 != 0 && dx2 != 0) {
                     int d1dir = dx1 < 0 ? -1 : 1;
                     int d2dir = dx2 < 0 ? -1 : 1;
                     // When the two move in opposite directions and self is heading toward the
                     // other, both go back to their previous x; if they are moving apart, both
                     // stay where they are.
                     if (d1dir != d2dir) {
                        boolean rcond = pa < pb && d1dir > 0 || pa > pb && d1dir < 0;
                        if (rcond) {
                           updA = toPixel(self.prevX);
                           updB = toPixel(secActor.prevX);
                        } else {
                           updA = pa;
                           updB = pb;
                        }
                     } else if ((d1dir >= 0 || pb >= pa) && (d1dir <= 0 || pb <= pa)) {
                        updA = pa;
                        updB = pb + gap * (dx2 > 0 ? -1 : 1);
                     } else {
                        updA = pa + gap * (dx1 > 0 ? -1 : 1);
                        updB = pb;
                     }
                  } else if (dx1 != 0) {
                     int newpa;
                     // Only self moved: it is shifted by gap, forward if it has already passed the
                     // other and backward if not. If that spot is blocked, the other actor gets
                     // the opposite shift instead.
                     if (dx1 > 0 && pa > pb || dx1 < 0 && pa < pb) {
                        newpa = pa + gap * (dx1 > 0 ? 1 : -1);
                     } else {
                        newpa = pa + gap * (dx1 > 0 ? -1 : 1);
                     }

                     if (isPositionFree(self, toFixed(newpa), self.posY)) {
                        updA = newpa;
                        updB = pb;
                     } else {
                        updA = pa;
                        updB = pb - (newpa - pa);
                     }
                  } else if (dx2 != 0) {
                     int newpb;
                     if (dx2 > 0 && pb > pa || dx2 < 0 && pb < pa) {
                        newpb = pb + gap * (dx2 > 0 ? 1 : -1);
                     } else {
                        newpb = pb + gap * (dx2 > 0 ? -1 : 1);
                     }

                     if (isPositionFree(secActor, toFixed(newpb), secActor.posY)) {
                        updA = pa;
                        updB = newpb;
                     } else {
                        updA = pa - (newpb - pb);
                        updB = pb;
                     }
                  } else {
                     // Neither moved: each is pushed half the gap away from the other, and each
                     // push is dropped if isPositionFree rejects the new spot.
                     int hwidth = gap / 2;
                     int posx;
                     if (pa < pb) {
                        posx = pa - hwidth;
                        if (isPositionFree(self, toFixed(posx), self.posY)) {
                           updA = posx;
                        } else {
                           updA = pa;
                        }

                        posx = pb + hwidth;
                        if (isPositionFree(secActor, toFixed(posx), secActor.posY)) {
                           updB = posx;
                        } else {
                           updB = pb;
                        }
                     } else {
                        posx = pa + hwidth;
                        if (isPositionFree(self, toFixed(posx), self.posY)) {
                           updA = posx;
                        } else {
                           updA = pa;
                        }

                        posx = pb - hwidth;
                        if (isPositionFree(secActor, toFixed(posx), secActor.posY)) {
                           updB = posx;
                        } else {
                           updB = pb;
                        }
                     }
                  }

                  // Positions are written back in fixed point only when they changed, so an actor
                  // that is not pushed keeps its sub-pixel part.
                  if (updA != pa) {
                     self.posX = toFixed(updA);
                  }

                  if (updB != pb) {
                     secActor.posX = toFixed(updB);
                  }
               }
            }

            ++i;
         }
      }

   }

}
