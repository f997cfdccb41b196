/*
 * Wraps libxkbcommon through the Java foreign-function API to turn evdev key codes into keysym
 * names or UTF-8 text, using whichever X11 or Wayland connection GLFW runs on. A static
 * initializer loads the library and binds the downcall handles once. Each instance owns an xkb
 * context and lazily fetches a keymap and state from a DisplayServerContext. The display server
 * feeds modifier changes back through onStateUpdated, while X11 callers use synchronize to re-read
 * the keymap. Closing releases the native objects.
 */
package org.selsavo.jxkbwayland;

import static java.lang.foreign.ValueLayout.ADDRESS;

import java.io.Closeable;
import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeWayland;
import org.lwjgl.glfw.GLFWNativeX11;

/**
 * An abstraction of the xkbcommon native library that mainly allows to extract
 * keysym mappings for keyboards on Wayland and X11 platforms, using the display
 * server connection provided by GLFW. The platform-specific API is made invisible
 * to the users. This class is however not thread-safe. It depends on LWJGL3.
 *
 * @see WaylandTextInput
 */
public class JXKBWayland implements Closeable {

    /**
     * Package-visible, like MH_XKB_GET_KEYMAP and MH_XKB_GET_STATE, so other classes in this
     * package can reach the same loaded library.
     */
    @NotNull
    static final SymbolLookup LIB_XKB;
    @NotNull
    public static final String LOGGER_NAME = "jxkbwayland";
    @NotNull
    private static final MethodHandle MH_XKB_DEREF_CONTEXT;
    @NotNull
    private static final MethodHandle MH_XKB_DEREF_KEYMAP;
    @NotNull
    private static final MethodHandle MH_XKB_DEREF_STATE;
    @NotNull
    private static final MethodHandle MH_XKB_GET_CONTEXT;
    @NotNull
    static final MethodHandle MH_XKB_GET_KEYMAP;
    @NotNull
    static final MethodHandle MH_XKB_GET_STATE;
    @NotNull
    private static final MethodHandle MH_XKB_GET_SYMBOL;
    @NotNull
    private static final MethodHandle MH_XKB_GET_SYMBOL_NAME;
    @NotNull
    private static final MethodHandle MH_XKB_GET_SYMBOL_UTF8;
    @NotNull
    private static final MethodHandle MH_XKB_UPDATE_STATE;
    /**
     * Flag for xkb_context_new that stops it from adding the default include search paths.
     */
    private static final int XKB_CONTEXT_NO_DEFAULT_INCLUDES = 1;
    /**
     * Format identifiers accepted by xkb_keymap_new_from_string.
     */
    static final int XKB_KEYMAP_FORMAT_TEXT_V1 = 1;
    static final int XKB_KEYMAP_FORMAT_TEXT_V2 = 2;

    static {
        Linker linker = Linker.nativeLinker();
        SymbolLookup lib;
        try {
            // The versioned soname is tried first and the unversioned name is the fallback;
            // Arena.global keeps the library mapped for the JVM's lifetime.
            lib = SymbolLookup.libraryLookup("libxkbcommon.so.0", Arena.global());
        } catch (IllegalArgumentException e) {
            try {
                lib = SymbolLookup.libraryLookup("libxkbcommon.so", Arena.global());
            } catch (IllegalArgumentException t2) {
                // If both lookups fail, the second error is thrown with the first attached. That
                // fails class initialization, so any later use of the class raises
                // NoClassDefFoundError.
                t2.addSuppressed(e);
                throw t2;
            }
        }
        // findOrThrow makes a missing symbol fail here, at class load, rather than at the first
        // call.
        MH_XKB_GET_CONTEXT = linker.downcallHandle(
                lib.findOrThrow("xkb_context_new"),
                FunctionDescriptor.of(ADDRESS, ValueLayout.JAVA_INT));
        MH_XKB_DEREF_CONTEXT = linker.downcallHandle(
                lib.findOrThrow("xkb_context_unref"),
                FunctionDescriptor.ofVoid(ADDRESS));

        // These handles are marked critical, a linker option for short native calls that must not
        // call back into Java; false means no Java heap segments may be passed.
        MH_XKB_GET_KEYMAP = linker.downcallHandle(
                lib.findOrThrow("xkb_keymap_new_from_string"),
                FunctionDescriptor.of(ADDRESS, ADDRESS, ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT),
                Linker.Option.critical(false));
        MH_XKB_DEREF_KEYMAP = linker.downcallHandle(
                lib.findOrThrow("xkb_keymap_unref"),
                FunctionDescriptor.ofVoid(ADDRESS),
                Linker.Option.critical(false));
        MH_XKB_GET_STATE = linker.downcallHandle(
                lib.findOrThrow("xkb_state_new"),
                FunctionDescriptor.of(ADDRESS, ADDRESS),
                Linker.Option.critical(false));
        MH_XKB_DEREF_STATE = linker.downcallHandle(
                lib.findOrThrow("xkb_state_unref"),
                FunctionDescriptor.ofVoid(ADDRESS),
                Linker.Option.critical(false));
        MH_XKB_GET_SYMBOL = linker.downcallHandle(
                lib.findOrThrow("xkb_state_key_get_one_sym"),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ADDRESS, ValueLayout.JAVA_INT),
                Linker.Option.critical(false));
        MH_XKB_GET_SYMBOL_UTF8 = linker.downcallHandle(
                lib.findOrThrow("xkb_state_key_get_utf8"),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ADDRESS, ValueLayout.JAVA_INT, ADDRESS, ValueLayout.JAVA_INT),
                Linker.Option.critical(false));
        // xkb_keysym_get_name writes a NUL-terminated name into the buffer and returns its length.
        MH_XKB_GET_SYMBOL_NAME = linker.downcallHandle(
                lib.findOrThrow("xkb_keysym_get_name"),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ADDRESS, ValueLayout.JAVA_INT),
                Linker.Option.critical(false));
        MethodHandle xkbUpdateMask = linker.downcallHandle(
                lib.findOrThrow("xkb_state_update_mask"),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
        // dropReturn discards the int component mask, so onStateUpdated can call this handle with
        // invokeExact as a void statement.
        MH_XKB_UPDATE_STATE = MethodHandles.dropReturn(xkbUpdateMask);
        LIB_XKB = lib;
    }

    /**
     * Becomes true only at the end of close; getKeyName and refreshKeyboard refuse to run once it
     * is set.
     */
    private boolean closed;
    @NotNull
    private final MemorySegment context;
    @NotNull
    private final DisplayServerContext displayServer;
    /**
     * keymap and state stay null until the display server first provides a keymap. refreshKeyboard
     * replaces them as a pair, and close releases them.
     */
    @Nullable
    private MemorySegment keymap;
    @Nullable
    private MemorySegment state;

    public JXKBWayland() {
        this.closed = false;

        try {
            // Checked throwables from invokeExact are wrapped, while Errors pass through
            // unchanged.
            this.context = (MemorySegment) MH_XKB_GET_CONTEXT.invokeExact(XKB_CONTEXT_NO_DEFAULT_INCLUDES);
        } catch (Throwable t) {
            if (t instanceof Error) {
                throw (Error) t;
            } else {
                throw new IllegalStateException("Unable to create XKB context", t);
            }
        }

        // glfwGetPlatform needs GLFW to be initialized already; its result decides which
        // connection backs this instance.
        int glfwPlatform = GLFW.glfwGetPlatform();
        if (glfwPlatform == GLFW.GLFW_PLATFORM_WAYLAND) {
            MemorySegment wlDisplay = MemorySegment.ofAddress(GLFWNativeWayland.glfwGetWaylandDisplay());
            // The method reference routes modifier updates from the display server into this
            // object's xkb state.
            this.displayServer = new WaylandContext(wlDisplay, this::onStateUpdated);
        } else if (glfwPlatform == GLFW.GLFW_PLATFORM_X11) {
            MemorySegment x11Display = MemorySegment.ofAddress(GLFWNativeX11.glfwGetX11Display());
            this.displayServer = new X11Context(x11Display, this::onStateUpdated);
        } else {
            try {
                // The context was created before the platform check, so it is released here before
                // the platform is rejected.
                MH_XKB_DEREF_CONTEXT.invokeExact(this.context);
            } catch (Throwable t) {
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                } else if (t instanceof Error) {
                    throw (Error) t;
                } else {
                    throw new RuntimeException(t);
                }
            }
            throw new UnsupportedOperationException("Unsupported GLFW platform (" + glfwPlatform + "). Only X11 and Wayland are supported.");
        }
    }

    @Override
    public void close() throws IOException {
        // Repeated calls return early once a close has fully succeeded.
        if (this.closed) {
            return;
        }
        this.displayServer.close();
        try {
            MH_XKB_DEREF_CONTEXT.invokeExact(context);
        } catch (Throwable e) {
            throw new IOException("Cannot dereference XKB context", e);
        }

        if (this.state != null) {
            try {
                MH_XKB_DEREF_STATE.invokeExact(this.state);
            } catch (Throwable e) {
                throw new IOException("Cannot dereference XKB state", e);
            }

            this.state = null;
        }

        if (this.keymap != null) {
            try {
                MH_XKB_DEREF_KEYMAP.invokeExact(this.keymap);
            } catch (Throwable e) {
                throw new IOException("Cannot dereference XKB keymap", e);
            }

            this.keymap = null;
        }
        // Reached only if every release succeeded; an exception above leaves closed false.
        this.closed = true;
    }

    /**
     * Resolves the keysym name of the given evdev key code.
     * Returns '{@code null}' if no keymap is available yet.
     */
    @Used
    @Nullable
    public final String getKeyName(int evcode) {
        return this.getKeyName(evcode, Keysym.NAME);
    }

    @Used
    @Nullable
    public final String getKeyName(int evcode, @NotNull Arena arena) {
        return this.getKeyName(evcode, arena, Keysym.NAME);
    }

    @Used
    @Nullable
    public String getKeyName(int evcode, @NotNull Arena arena, @NotNull Keysym nameMethod) {
        if (this.closed) {
            throw new UnsupportedOperationException("Cannot call #getKeyName(int) when the context has been closed.");
        }

        // The keymap is fetched lazily on first use. If the display server has none yet, the
        // method returns null instead of failing.
        if (this.state == null || this.state.equals(MemorySegment.NULL)) {
            this.refreshKeyboard();
        }

        if (this.state == null || this.state.equals(MemorySegment.NULL)) {
            return null;
        }

        // The 128-byte buffer comes from the caller's arena and lives as long as that arena.
        MemorySegment segment = arena.allocate(128L);

        // XKB keycodes are evdev codes offset by 8
        int len;
        // Both branches read the current state, so held modifiers affect the result. CHARACTER
        // asks for the UTF-8 text directly, while NAME first resolves one keysym and then looks up
        // its name.
        if (nameMethod == Keysym.CHARACTER) {
            try {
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
                keysym = (int) MH_XKB_GET_SYMBOL.invokeExact(this.state, evcode + 8);
            } catch (Throwable t) {
                if (t instanceof Error) {
                    throw (Error) t;
                } else if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                } else {
                    throw new RuntimeException("Cannot get XKB keysym", t);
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

        // Both xkb calls return the length they needed, excluding the terminator, so a value of
        // 128 or more means the text did not fit the buffer.
        if (len >= 128) {
            throw new IllegalStateException("Trunctuated string: " + segment);
        }

        // getString reads up to the first NUL and copies it into a Java String, so the result
        // stays valid after the arena closes.
        return segment.getString(0, StandardCharsets.UTF_8);
    }

    @Used
    @Nullable
    public final String getKeyName(int evcode, @NotNull Keysym nameMethod) {
        // The confined arena frees the buffer as soon as the name has been copied out.
        try (Arena arena = Arena.ofConfined()) {
            return this.getKeyName(evcode, arena, nameMethod);
        }
    }

    @Used
    @Nullable
    public WaylandTextInput getTextInput() throws UnsupportedEnvironmentException {
        return this.displayServer.getTextInput();
    }

    /**
     * Receives masks from the display server. The keymap is loaded first if it is missing, and the
     * update is dropped while none exists.
     */
    private void onStateUpdated(int depressedModifiers, int latchedModifiers, int lockedModifiers, int group) {
        try {
            if (this.state == null || this.state.equals(MemorySegment.NULL)) {
                this.refreshKeyboard();
            }
            if (this.state == null || this.state.equals(MemorySegment.NULL)) {
                return;
            }

            // Arguments follow xkb_state_update_mask: the depressed, latched and locked modifier
            // masks, then the depressed and latched layouts set to 0, with group passed as the
            // locked layout.
            MH_XKB_UPDATE_STATE.invokeExact(this.state, depressedModifiers, latchedModifiers, lockedModifiers, 0, 0, group);
        } catch (Throwable t) {
            if (t instanceof Error) {
                throw (Error) t;
            } else {
                throw new RuntimeException("Cannot update state: " + t);
            }
        }
    }

    private void refreshKeyboard() {
        if (this.closed) {
            throw new UnsupportedOperationException("Cannot call #refreshKeymap() when the context has been closed.");
        }
        // A null keymap leaves the current keymap and state untouched, so a failed fetch never
        // clears a working mapping.
        MemorySegment keymapSegment = this.displayServer.getKeymap(this.context);
        if (keymapSegment == null) {
            return;
        }

        // The old state and keymap are released before the new pair is stored, so each refresh
        // drops its references to the previous native objects.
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
        this.keymap = keymapSegment;
        // The state is built by the display server from the new keymap; a NULL segment is rejected
        // just below.
        this.state = this.displayServer.getKeystate(keymapSegment);

        if (this.state.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("DisplayServerContext#getKeystate returned null.");
        }
    }

    public void setKeyCallback(@NotNull WaylandKeyCallback callback) throws UnsupportedEnvironmentException {
        this.displayServer.setKeyCallback(callback);
    }

    /**
     * Synchronize the X11 display server connection, querying and updating the relevant key status.
     * <br/>
     * <br/>This method only does something if the display server is X11 as Wayland use asynchronous callbacks
     * to update said states.
     */
    public void synchronize() {
        // On X11 every call fetches a fresh keymap and state, replacing the previous pair.
        if (this.displayServer instanceof X11Context) {
            this.refreshKeyboard();
        }
    }

    public enum Keysym {
        /**
         * Keysym will contain the character the key produces (eg. 'q').
         */
        CHARACTER,
        /**
         * Keysym will contain the name of the key (eg. 'F12').
         */
        NAME;
    }
}
