package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A level's actors in play: the quake's meter, a thanator's strike, the grab's wait, the level records read to their end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActorTest {
    /** A level record: kind, no key, x, y (pixels), then the kind's own bytes. */
    private static byte[] record(int kind, int x, int y, int length) {
        byte[] r = new byte[length];
        r[0] = (byte) kind;
        r[1] = r[2] = -1;
        r[3] = (byte) x;
        r[4] = (byte) (x >> 8);
        r[5] = (byte) y;
        r[6] = (byte) (y >> 8);
        return r;
    }

    @Test
    public void actorsOfALevelInPlay() throws Exception {
        AppHost host = PlayTest.startLevel();
        Actor player = GameLevel.player;

        // The quake move empties the energy meter; it fills again over three seconds.
        player.queueState(28);
        host.serve(500);
        assertTrue("emptied", Actor.energy < 100);
        host.serve(3000);
        assertEquals("full again", 100, Actor.energy);
        player.queueState(0);
        host.serve(500);

        // A thanator's strike, played to its end 100 pixels right of the player, misses it.
        player.posX = player.prevX = GameEngine.toFixed(200);
        host.serve(300);
        int points = player.tier;
        Actor.loadActor(record(37, player.boundRight + 100, GameEngine.fromFixed(player.posY), 11), 0);
        Actor thanator = Actor.actorList[Actor.actorCount - 1];
        thanator.handleStrikeState(0);
        for (int ms = 0; ms < 2000 && thanator.sprite.getSequence() == 3; ms += 20) {
            host.serve(20);
            thanator.updateAnimation();
            thanator.handleStrikeState(1);
        }
        assertEquals("struck", 4, thanator.sprite.getSequence());
        host.serve(300);
        assertNotEquals("not knocked back", 36, player.state);
        assertEquals("no point taken", points, player.tier);

        // Grabbing a partner whose frame has no point list waits for one, the game running on.
        Actor.partner = thanator;
        player.queueState(39);
        host.serve(300);
        int frames = GameEngine.frameCount;
        host.serve(300);
        assertEquals("waiting", 39, player.state);
        assertTrue("still running", GameEngine.frameCount > frames);

        // Level records are read to their end: a viperwolf's 9 bytes, and on a retry (the same
        // records into the same slots) its kept slot and record passed over; a kind-47 player's 3.
        int slot = Actor.actorCount;
        byte[] wolf = record(90, 300, 200, 9);
        assertEquals(9, Actor.loadActor(wolf, 0));
        Actor kept = Actor.actorList[slot];
        Actor.actorCount = slot;
        assertEquals(9, Actor.loadActor(wolf, 0));
        assertSame(kept, Actor.actorList[slot]);
        assertEquals(slot + 1, Actor.actorCount);
        assertEquals(3, Actor.loadActor(new byte[] {47, -1, -1}, 0));
    }
}
