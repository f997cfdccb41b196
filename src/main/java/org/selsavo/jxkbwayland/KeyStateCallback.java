/*
 * Receives xkb modifier masks and the active layout group from a display server.
 */
package org.selsavo.jxkbwayland;

@FunctionalInterface
interface KeyStateCallback {
    void onUpdate(int depressedModifiers, int latchedModifiers, int lockedModifiers, int group);
}
