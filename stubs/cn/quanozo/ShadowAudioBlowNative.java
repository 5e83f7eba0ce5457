// Stand-in for the viewer engine's native library (libquanozo, which can't be had here): a
// Robolectric shadow of the `native` method of cn.quanozo.AudioBlowNative. The engine keeps the
// blow volume AudioBlow reports (0 until a blow is detected).
package cn.quanozo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "cn.quanozo.AudioBlowNative", isInAndroidSdk = false)
public class ShadowAudioBlowNative {
    private static volatile float blowVolume;

    /** Forgets the blow volume (Robolectric keeps static state between tests). */
    public static void reset() {
        blowVolume = 0;
    }

    /** The volume of the last blow the engine was given. */
    public static float getBlowVolume() {
        return blowVolume;
    }

    @Implementation
    protected static void blowAction(float volume) {
        blowVolume = volume;
    }
}
