package com.solsatra.android.GAND.GloftAVAT_EN;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveStoreTest {
    @Test
    public void smoke() {
        assertNotNull(org.robolectric.RuntimeEnvironment.getApplication());
    }
}
