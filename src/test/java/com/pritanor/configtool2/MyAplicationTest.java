package com.pritanor.configtool2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MyAplication's X5 init. The TBS SDK answers its init once per JVM: surefire gives this class a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class MyAplicationTest {

    @Test
    public void x5InitIsRecordedAndBroadcast() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyAplication);
        for (int i = 0; i < 100 && !MyAplication.isInit; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(MyAplication.isInit);
        assertFalse(MyAplication.isX5OK); // no X5 core here: the SDK falls back to the system WebView
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("OnInitX5Finish", sent.getAction());
        assertFalse(sent.getBooleanExtra("isOK", true));
    }
}
