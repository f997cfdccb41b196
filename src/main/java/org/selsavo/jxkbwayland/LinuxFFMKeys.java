/*
 * Turns Linux key events from a Wayland keyboard into XKB keysym names or UTF-8 text by calling
 * libxkbcommon through the Foreign Function and Memory API. A static initializer binds the native
 * functions once. Each instance owns one XKB context, plus a keymap and state that are built
 * lazily from the keymap text held by its WaylandContext. That context reports modifier changes
 * back through onStateUpdated, which updates the XKB state, so getKeyName results follow the
 * current modifiers. Instances must be closed to release the native objects, and getKeyName
 * refuses to run after that.
 */
package org.selsavo.jxkbwayland;

import static java.lang.foreign.ValueLayout.ADDRESS;
import static java.lang.foreign.ValueLayout.JAVA_INT;

import java.io.Closeable;
import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFWNativeWayland;

public class LinuxFFMKeys implements Closeable {
    /**
     * Chooses how getKeyName formats its result: the text the key would type, or the symbolic
     * keysym name.
     */
    public enum Keysym {
        /**
         * Basically <pre>xkb_state_key_get_utf8</pre>.
         */
        CHARACTER,
        /**
         * Obtain the keysym name through a combination of
         * <pre>xkb_state_key_get_one_sym</pre> and <pre>xkb_keysym_get_name</pre>.
         */
        NAME;
    }

    /**
     * Key listener that handles a repeat like a press; the WaylandContext receives it in the
     * constructor.
     */
    public interface LinuxKeyCallback extends WaylandKeyCallback {
        void onFocusGain(int[] keycodes);
        void onFocusLoss();
        void onPress(int keycode);
        void onRelease(int keycode);

        /**
         * A repeated key reaches this older callback as another press.
         */
        @Override
        default void onRepeat(int keycode) {
            this.onPress(keycode);
        }
    }

    @NotNull
    public static final String LOGGER_NAME = "jxkbwayland";
    /**
     * The handles are bound once per class load and shared by every instance, since the library
     * lookup uses the global arena.
     */
    private static final MethodHandle MH_XKB_DEREF_CONTEXT;
    private static final MethodHandle MH_XKB_DEREF_KEYMAP, MH_XKB_DEREF_STATE;
    private static final MethodHandle MH_XKB_GET_CONTEXT;
    private static final MethodHandle MH_XKB_GET_KEYMAP, MH_XKB_GET_STATE;
    private static final MethodHandle MH_XKB_GET_SYMBOL, MH_XKB_GET_SYMBOL_NAME, MH_XKB_GET_SYMBOL_UTF8;
    private static final MethodHandle MH_XKB_UPDATE_STATE;
    /**
     * Tells xkb_context_new not to add its default include paths.
     */
    private static final int XKB_CONTEXT_NO_DEFAULT_INCLUDES = 1 << 0;
    static final int XKB_KEYMAP_FORMAT_TEXT_V1 = 1;
    static final int XKB_KEYMAP_FORMAT_TEXT_V2 = 2;
    static {
        Linker linker = Linker.nativeLinker();
        SymbolLookup libXKB;

        // Try the versioned library name first, then fall back to the unversioned one
        try {
            // Loading into the global arena keeps the library mapped for the lifetime of the JVM,
            // so the handles below never outlive it.
            libXKB = SymbolLookup.libraryLookup("libxkbcommon.so.0", Arena.global());
        } catch (IllegalArgumentException e) {
            try {
                libXKB = SymbolLookup.libraryLookup("libxkbcommon.so", Arena.global());
            } catch (IllegalArgumentException e1) {
                // The first failure is attached to the second, so the thrown exception shows why
                // both library names failed.
                e1.addSuppressed(e);
                throw e1;
            }
        }
        MH_XKB_GET_CONTEXT = linker.downcallHandle(libXKB.findOrThrow("xkb_context_new"),
                FunctionDescriptor.of(ADDRESS, JAVA_INT));
        MH_XKB_DEREF_CONTEXT = linker.downcallHandle(libXKB.findOrThrow("xkb_context_unref"),
                FunctionDescriptor.ofVoid(ADDRESS));
        // Handles marked critical(false) use the cheaper critical downcall path, which suits these
        // short calls that take no Java heap memory.
        MH_XKB_GET_KEYMAP = linker.downcallHandle(libXKB.findOrThrow("xkb_keymap_new_from_string"),
                FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS, JAVA_INT, JAVA_INT), Linker.Option.critical(false));
        MH_XKB_DEREF_KEYMAP = linker.downcallHandle(libXKB.findOrThrow("xkb_keymap_unref"),
                FunctionDescriptor.ofVoid(ADDRESS), Linker.Option.critical(false));
        MH_XKB_GET_STATE = linker.downcallHandle(libXKB.findOrThrow("xkb_state_new"),
                FunctionDescriptor.of(ADDRESS, ADDRESS), Linker.Option.critical(false));
        MH_XKB_DEREF_STATE = linker.downcallHandle(libXKB.findOrThrow("xkb_state_unref"),
                FunctionDescriptor.ofVoid(ADDRESS), Linker.Option.critical(false));
        MH_XKB_GET_SYMBOL = linker.downcallHandle(libXKB.findOrThrow("xkb_state_key_get_one_sym"),
                FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT), Linker.Option.critical(false));
        MH_XKB_GET_SYMBOL_UTF8 = linker.downcallHandle(libXKB.findOrThrow("xkb_state_key_get_utf8"),
                FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, ADDRESS, JAVA_INT), Linker.Option.critical(false));
        MH_XKB_GET_SYMBOL_NAME = linker.downcallHandle(libXKB.findOrThrow("xkb_keysym_get_name"),
                FunctionDescriptor.of(JAVA_INT, JAVA_INT, ADDRESS, JAVA_INT), Linker.Option.critical(false));
        MethodHandle xkbUpdateMask = linker.downcallHandle(libXKB.findOrThrow("xkb_state_update_mask"),
                FunctionDescriptor.of(JAVA_INT, ADDRESS, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT, JAVA_INT));
        // xkb_state_update_mask returns a component mask that nothing uses; dropping it gives the
        // handle a void return, so invokeExact can be called as a plain statement in
        // onStateUpdated.
        MH_XKB_UPDATE_STATE = MethodHandles.dropReturn(xkbUpdateMask);
    }

    /**
     * Set only by close, and only after every native object has been released.
     */
    private boolean closed = false;
    @NotNull
    private final MemorySegment context;
    @Nullable
    private MemorySegment keymap;
    @Nullable
    private MemorySegment state;
    @NotNull
    private final WaylandContext wayland;

    public LinuxFFMKeys(@NotNull LinuxKeyCallback keyCallback) {
        try {
            // invokeExact needs the exact MemorySegment cast to match the handle's type.
            this.context = (MemorySegment) MH_XKB_GET_CONTEXT.invokeExact(XKB_CONTEXT_NO_DEFAULT_INCLUDES);
        } catch (Throwable t) {
            // Errors pass through unchanged; any other failure is wrapped with its cause.
            if (t instanceof Error) {
                throw (Error) t;
            } else {
                throw new IllegalStateException("Unable to create XKB context", t);
            }
        }
        // The display address comes from GLFW, and modifier updates from Wayland are routed to
        // onStateUpdated on this instance.
        this.wayland = new WaylandContext(MemorySegment.ofAddress(GLFWNativeWayland.glfwGetWaylandDisplay()), this::onStateUpdated);
        this.wayland.setKeyCallback(keyCallback);
    }

    @Override
    public void close() throws IOException {
        // A second close returns at once, so the native objects are not released twice.
        if (this.closed) {
            return;
        }
        this.wayland.close();
        try {
            MH_XKB_DEREF_CONTEXT.invokeExact(this.context);
        } catch (Throwable e) {
            throw new IOException("Cannot dereference XKB context", e);
        }
        // The state is released before the keymap it was built from, the same order
        // refreshKeyboard uses.
        if (this.state != null) {
            try {
                MH_XKB_DEREF_STATE.invokeExact(this.state);
            } catch (Throwable e) {
                throw new IOException("Cannot dereference XKB state", e);
            }
            this.state = null;
        }
        if (keymap != null) {
            try {
                MH_XKB_DEREF_KEYMAP.invokeExact(this.keymap);
            } catch (Throwable e) {
                throw new IOException("Cannot dereference XKB keymap", e);
            }
            this.keymap = null;
        }
        this.closed = true;
    }

    @Nullable
    public final String getKeyName(int evcode) {
        // Uses an arena created for this one call.
        return this.getKeyName(evcode, Keysym.NAME);
    }

    /**
     * Get the key name for the specified keycode. The result depends on the current
     * keyboard state and may thus be affected by modifiers.
     *
     * @param evcode The keycode to get the name for.
     * @param arena The arena to allocate any necessary data.
     * @return The key name, or {@code null}.
     */
    @Nullable
    public final String getKeyName(int evcode, @NotNull Arena arena) {
        return this.getKeyName(evcode, arena, Keysym.NAME);
    }

    /**
     * Get the key name for the specified keycode. The result depends on the current
     * keyboard state and may thus be affected by modifiers.
     *
     * @param evcode The keycode to get the name for.
     * @param arena The arena to allocate any necessary data.
     * @param nameMethod The key name method to invoke. This may affect the format of the key name.
     * @return The key name, or {@code null}.
     */
    @Nullable
    public String getKeyName(int evcode, @NotNull Arena arena, @NotNull Keysym nameMethod) {
        if (this.closed) {
            throw new UnsupportedOperationException("Cannot call #getKeyName(int) when the context has been closed.");
        }
        // Builds the state on first use, when no modifier update has created it yet.
        if (this.state == null || this.state.equals(MemorySegment.NULL)) {
            this.refreshKeyboard();
        }
        // Still null when the WaylandContext has no keymap text yet; callers then get null instead
        // of an exception.
        if (this.state == null || this.state.equals(MemorySegment.NULL)) {
            return null;
        }

        // Both native functions write NUL-terminated text into this 128-byte buffer and return the
        // full length they needed, which may exceed the buffer.
        MemorySegment segment = arena.allocate(128);
        int len;
        if (nameMethod == Keysym.CHARACTER) {
            try {
                // Wayland key events carry evdev codes, and XKB keycodes are those codes plus 8,
                // so evcode 30 is looked up as keycode 38.
                len = (int) MH_XKB_GET_SYMBOL_UTF8.invokeExact(this.state, evcode + 8, segment, 128);
            } catch (Throwable t) {
                if (t instanceof Error) {
                    throw (Error) t;
                } else if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                } else {
                    throw new RuntimeException("Cannot get XKB keysym name", t);
                }
            }
        } else if (nameMethod == Keysym.NAME) {
            int keysym;
            try {
                // Only the single keysym for the key under the current state is named; this yields
                // no name when the key produces several keysyms.
                keysym = (int) MH_XKB_GET_SYMBOL.invokeExact(this.state, evcode + 8);
            } catch (Throwable e) {
                if (e instanceof Error) {
                    throw (Error) e;
                } else if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    throw new RuntimeException("Cannot get XKB keysym", e);
                }
            }
            try {
                len = (int) MH_XKB_GET_SYMBOL_NAME.invokeExact(keysym, segment, 128);
            } catch (Throwable t) {
                if (t instanceof Error) {
                    throw (Error) t;
                } else if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                } else {
                    throw new RuntimeException("Cannot get XKB keysym name", t);
                }
            }
        } else {
            throw new IllegalArgumentException("'nameMethod' is " + nameMethod);
        }
        // A 130-byte result returns 130, but only 127 bytes and the NUL fit, so any length of 128
        // or more means the text was cut.
        if (len >= 128) {
            throw new IllegalStateException("Trunctuated string: " + segment);
        }
        // Reads up to the first NUL and copies the bytes into a Java String, so the result stays
        // valid after the arena closes.
        return segment.getString(0L, StandardCharsets.UTF_8);
    }

    @Nullable
    public final String getKeyName(int evcode, @NotNull Keysym nameMethod) {
        // The confined arena frees the buffer when the method returns, which is safe because the
        // String has already been copied out.
        try (Arena arena = Arena.ofConfined()) {
            return this.getKeyName(evcode, arena, nameMethod);
        }
    }

    @Nullable
    public WaylandTextInput getTextInput() {
        return wayland.getTextInput();
    }

    /**
     * Receives the modifier masks and group from the WaylandContext. If no state can be built yet,
     * the update is dropped.
     */
    private void onStateUpdated(int depressedModifiers, int latchedModifiers, int lockedModifiers, int group) {
        try {
            if (state == null || state.equals(MemorySegment.NULL)) {
                this.refreshKeyboard();
            }
            if (state == null || state.equals(MemorySegment.NULL)) {
                return;
            }
            // The group is passed as the locked layout, and the depressed and latched layouts are
            // always 0.
            MH_XKB_UPDATE_STATE.invokeExact(this.state, depressedModifiers, latchedModifiers, lockedModifiers, 0, 0, group);
        } catch (Throwable t) {
            if (t instanceof Error) {
                throw (Error) t;
            }
            // Checked failures are wrapped with only their text, not as the cause.
            throw new RuntimeException("Cannot update state: " + t);
        }
    }

    /**
     * Throws away the current keymap and state, then compiles new ones from the WaylandContext's
     * latest keymap text.
     */
    private void refreshKeyboard() {
        if (this.closed) {
            throw new UnsupportedOperationException("Cannot call #refreshKeymap() when the context has been closed.");
        }

        String keymapSource = this.wayland.getKeymap();
        // Without keymap text the existing keymap and state are left as they are, and callers see
        // state still null on first use.
        if (keymapSource == null) {
            return;
        }

        // Old objects are released before the new keymap is compiled, so a compile failure leaves
        // both fields null.
        if (this.state != null) {
            try {
                MH_XKB_DEREF_STATE.invokeExact(this.state);
            } catch (Throwable t) {
                throw new IllegalStateException("Cannot dereference XKB state", t);
            }
            this.state = null;
        }
        if (this.keymap != null) {
            try {
                MH_XKB_DEREF_KEYMAP.invokeExact(this.keymap);
            } catch (Throwable t) {
                throw new IllegalStateException("Cannot dereference XKB keymap", t);
            }
            this.keymap = null;
        }

        try (Arena arena = Arena.ofConfined()) {
            // Allocate keymapSource as a c-string
            MemorySegment keymapString = arena.allocateFrom(keymapSource);
            // The keymap text is compiled as format V1, the xkb_v1 format that Wayland sends, with no
            // compile flags.
            this.keymap = (MemorySegment) MH_XKB_GET_KEYMAP.invokeExact(this.context, keymapString, XKB_KEYMAP_FORMAT_TEXT_V1, 0);
        } catch (Throwable t) {
            if (t instanceof Error) {
                throw (Error) t;
            } else {
                throw new RuntimeException("Unable to get new keymap", t);
            }
        }
        // A NULL address from xkb_keymap_new_from_string means the text did not compile, and no
        // state can be built without a keymap.
        if (this.keymap == null || this.keymap.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("MH_XKB_GET_KEYMAP returned null.");
        }

        try {
            // A new state starts with no modifiers active; it only reflects real modifiers after
            // the next onStateUpdated call.
            this.state = (MemorySegment) MH_XKB_GET_STATE.invokeExact(this.keymap);
        } catch (Throwable t) {
            if (t instanceof Error) {
                throw (Error) t;
            } else {
                throw new RuntimeException("Unable to get new XKB state", t);
            }
        }
        // A null state here leaves a valid keymap in place, and the next lookup compiles the
        // keymap again.
        if (this.state == null || this.state.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("MH_XKB_GET_STATE returned null.");
        }
    }
}
