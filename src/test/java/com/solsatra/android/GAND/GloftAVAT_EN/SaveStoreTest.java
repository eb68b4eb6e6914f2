/*
 * Checks SaveStore's file layout by reading the app's private files directly: opening with
 * creation writes a counter file, each save writes the next numbered slot file and raises the
 * counter, saveSlot rewrites an existing slot, and opening a missing store without creation fails.
 */
package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.InputStream;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveStoreTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        AppContext.context = ctx;
    }

    /**
     * Reads a whole file through the same application context the store was given, so the bytes
     * compared are exactly those the store wrote.
     */
    private byte[] file(String name) throws Exception {
        try (InputStream in = ctx.openFileInput(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void saveWritesNextSlotAndCounter() throws Exception {
        SaveStore s = SaveStore.open("rec/a", true);
        assertArrayEquals(new byte[] {0}, file("recSa"));
        assertEquals(1, s.save(new byte[] {9, 1, 2, 3, 9}, 1, 3));
        // Offset 1 and length 3 take {1, 2, 3} from the array; in the slot file they follow a
        // five-byte prefix.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 3, 1, 2, 3}, file("recSa_1"));
        assertEquals(2, s.save(new byte[] {7, 8}, 0, 2));
        // Reopening without creation reads the counter back from its file, 2 after two saves.
        SaveStore again = SaveStore.open("rec/a", false);
        assertEquals(2, again.getValue());
        assertArrayEquals(new byte[] {1, 2, 3}, again.readSlotBytes(1));
        assertArrayEquals(new byte[] {7, 8}, again.readSlotBytes(2));
        assertEquals(2, again.readSlotInt(2));
        assertNull(again.readSlotBytes(3));
    }

    @Test
    public void saveSlotWritesOnlyAfterAFirstSave() throws Exception {
        SaveStore s = SaveStore.open("slots", true);
        s.saveSlot(1, new byte[] {5}, 0, 1);
        // Before any save the write is dropped, so slot 1 stays unreadable.
        assertNull(s.readSlotBytes(1));
        s.save(new byte[] {1}, 0, 1);
        // Offset 1 and length 2 of {4, 5, 6} give {5, 6}; rewriting a slot leaves the counter at
        // 1.
        s.saveSlot(1, new byte[] {4, 5, 6}, 1, 2);
        assertArrayEquals(new byte[] {5, 6}, s.readSlotBytes(1));
        assertEquals(1, s.getValue());
    }

    @Test
    public void openWithoutCreationThrowsSlotExceptionForMissingStore() {
        try {
            SaveStore.open("none", false);
            fail("no SlotException");
        } catch (Exception e) {
            assertTrue(e instanceof SlotException);
        }
        // The failed open leaves no file named "none" behind.
        assertFalse(Arrays.asList(ctx.fileList()).contains("none"));
    }
}
