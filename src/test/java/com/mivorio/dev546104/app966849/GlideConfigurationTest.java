/*
 * Checks that Glide, built for the test application, decodes images to ARGB_8888 instead of its
 * default format.
 */
package com.mivorio.dev546104.app966849;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideStartedInTheAppDecodesToArgb8888() throws Exception {
        // Glide.get builds the singleton with the app's configuration on first use.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide keeps the format to itself (package-private); its default is PREFER_RGB_565.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // getDecodeFormat is not public, so it must be made accessible before invoke can read the
        // format.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
