package com.obtenor.paint.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored cloud credentials go through AES_ECB_Cipher keyed by the package name. */
@RunWith(RobolectricTestRunner.class)
public class AesEcbCipherTest {

    @Test
    public void credentialsReadBackAfterEncryption() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String stored = AES_ECB_Cipher.INSTANCE.encrypt(ctx, "user:secret");
        assertNotEquals("user:secret", stored);
        assertEquals("user:secret", AES_ECB_Cipher.INSTANCE.decrypt(ctx, stored));
    }
}
