/*
 * Declares the native entry point that receives blow strengths from AudioBlow.
 */
package cn.quanozo;

class AudioBlowNative {
    /*
     * 参数描述：超过声音强度阈值（0~1）的强度值
     */
    native static void blowAction(float volume);
}
