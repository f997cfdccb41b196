/*
 * Sealed contract implemented by X11Context and WaylandContext: supplies an xkb keymap and key
 * state from one display-server connection, optional text input and a key callback hook, and is
 * closed with its owner.
 */
package org.selsavo.jxkbwayland;

import java.io.Closeable;
import java.lang.foreign.MemorySegment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

sealed interface DisplayServerContext extends Closeable permits X11Context, WaylandContext {

    @Override
    void close();

    @Nullable MemorySegment getKeymap(@NotNull MemorySegment xkbContext);

    @NotNull MemorySegment getKeystate(@NotNull MemorySegment keymap);

    @Nullable WaylandTextInput getTextInput() throws UnsupportedEnvironmentException;

    void setKeyCallback(@NotNull WaylandKeyCallback callback) throws UnsupportedEnvironmentException;
}
