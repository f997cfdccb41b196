package org.selsavo.jxkbwayland;

/**
 * A listener for keyboard events received from the display server.
 */
public interface WaylandKeyCallback {
    /**
     * onFocusGain receives the keys that are already held when focus arrives.
     */
    void onFocusGain(int[] depressedKeys);
    void onFocusLoss();
    void onPress(int key);
    void onRelease(int key);
    void onRepeat(int key);
}
