package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules the joined game rests on: the state switch, actor state queueing, box overlap, the boss's beam, ground hits. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /** The joined game with its state handlers recorded instead of run. */
    static class RecordingGame extends GameLevel {
        final List<String> calls = new ArrayList<>();

        RecordingGame(GameScreen screen) {
            super(screen, DeviceManager.getInstance(screen));
        }

        @Override void dispatchState(int phase) {
            calls.add(currentState + ":" + phase);
        }
    }

    @Test
    public void stateSwitchLeavesAtTheFrameEndAndEntersOnTheNext() {
        RecordingGame game = new RecordingGame(Robolectric.buildActivity(DeviceManagerTest.TestScreen.class).setup().get());
        GameLevel.hud = new ImageSet[3];     // the soft-key bar's sprites, not loaded here
        GameLevel.currentState = 5;
        GameLevel.stateEntering = true;
        game.updateState();
        assertEquals(Arrays.asList("5:0", "5:1", "5:2"), game.calls);

        game.calls.clear();
        GameLevel.setGameState(13);
        assertEquals(5, GameLevel.currentState);
        game.updateState();
        assertEquals(Arrays.asList("5:1", "5:2", "5:3"), game.calls);
        assertEquals(13, GameLevel.currentState);
        assertEquals(5, GameLevel.previousState);

        game.calls.clear();
        game.updateState();
        assertEquals(Arrays.asList("13:0", "13:1", "13:2"), game.calls);
    }

    @Test
    public void sineIsOddAndCosineKeepsTheSignOfItsQuadrant() {
        new RecordingGame(Robolectric.buildActivity(DeviceManagerTest.TestScreen.class).setup().get());
        GameEngine.loadPackIndex("/1", 0, 1);   // the tables the game loads at its start
        int one = GameEngine.sinFixed(GameEngine.angle90);
        assertTrue(one > 0);
        assertEquals(-one, GameEngine.sinFixed(-GameEngine.angle90));
        assertEquals(-one, GameEngine.cosFixed(GameEngine.angle180));
        assertEquals(one, GameEngine.cosFixed(0));
    }

    @Test
    public void actorStateIsQueuedThenCommitted() {
        Actor actor = new Actor();
        actor.nextState = -1;
        actor.state = 0;
        actor.queueState(3);
        assertEquals(0, actor.state);
        assertEquals(3, actor.nextState);
        Actor.advanceState(actor);
        assertEquals(3, actor.state);
        assertEquals(0, actor.prevState);
        assertEquals(-1, actor.nextState);
    }

    @Test
    public void actorStateQueueRefusals() {
        Actor actor = new Actor();
        actor.nextState = -1;
        actor.state = 4;
        actor.queueState(2);                 // no hit while dying
        assertEquals(-1, actor.nextState);
        actor.queueState(5);                 // only respawn leaves state 4
        assertEquals(-1, actor.nextState);
        actor.queueState(34);
        assertEquals(34, actor.nextState);

        actor.state = 0;
        actor.nextState = 4;                 // a queued death is never replaced
        actor.queueState(1);
        assertEquals(4, actor.nextState);
    }

    @Test
    public void boxesOverlapOnlyWhenTheyShareArea() {
        assertTrue(GameLevel.rectsOverlap(0, 0, 10, 10, 9, 9, 10, 10));
        assertFalse(GameLevel.rectsOverlap(0, 0, 10, 10, 10, 0, 10, 10));   // edges touching
        assertFalse(GameLevel.rectsOverlap(0, 0, 10, 10, 0, 10, 10, 10));
        assertTrue(GameLevel.rectsOverlap(0, 0, 10, 10, 2, 2, 3, 3));       // inside
    }

    @Test
    public void theBeamOfTheBossHurtsThePlayerItCrosses() {
        Actor player = GameLevel.player = new Actor();
        player.state = 0;
        player.nextState = -1;
        player.boundLeft = 100;
        player.boundTop = 100;
        player.boundRight = 124;
        player.boundBottom = 140;
        Actor.triggerFired = false;
        Actor.clipLeft = 300;                // a beam drawn leftward from x 300 to x 50, above the player
        Actor.clipRight = 50;
        Actor.clipTop = Actor.clipBottom = 80;
        new Actor().checkTrigger();
        assertEquals(-1, player.nextState);
        Actor.clipTop = Actor.clipBottom = 120;   // across the player
        new Actor().checkTrigger();
        assertEquals(2, player.nextState);
        assertTrue(Actor.triggerFired);
    }

    /** A map of 4x4 cells of 36 pixels in layer 3 whose bottom row is solid (tile type 0). */
    private static void groundMap() {
        SoundChannelManager.initLayers(144, 144, 36, 36);
        SoundChannelManager.setupLayer(3, new byte[] {4, 0, 4, 0}, new byte[4 * 4 * 2], null, null, -1, 0, 0, 0);
        GameLevel.tileMap = GameLevel.tileTypes = new byte[16];
        Arrays.fill(GameLevel.tileTypes, (byte) -1);
        Arrays.fill(GameLevel.tileTypes, 12, 16, (byte) 0);
    }

    /** The map's hit flags for a box 20 wide and 30 high, feet at y, moved down from y0 to y1. */
    private static int fallFlags(int x, int y0, int y1) {
        int[] c = GameLevel.counters2;
        c[0] = GameEngine.toFixed(x);
        c[1] = GameEngine.toFixed(y0);
        c[2] = GameEngine.toFixed(x);
        c[3] = GameEngine.toFixed(y1);
        c[4] = 0;
        c[5] = GameEngine.toFixed(y1 - y0);
        c[6] = x - 10;
        c[7] = y1 - 30;
        c[8] = x + 10;
        c[9] = y1;
        return GameLevel.collideWithMap();
    }

    @Test
    public void aFallingBoxHitsTheGroundWithItsBottomOnlyOnceItReachesTheSolidRow() {
        new RecordingGame(Robolectric.buildActivity(DeviceManagerTest.TestScreen.class).setup().get());
        groundMap();
        assertEquals("falling through the air", 0, fallFlags(60, 20, 60));
        assertEquals("falling into the solid row", 2, fallFlags(60, 90, 115));
    }
}
