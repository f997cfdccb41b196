/*
 * Binds libxkbcommon-x11 and libX11-xcb through the Java foreign function API so that an X11
 * Display pointer can yield an XKB keymap and keyboard state for the core keyboard. The static
 * initializer loads libxkbcommon-x11 once and prepares the keymap and state downcalls. The
 * constructor turns the Display into an xcb connection, sets up the XKB extension and records the
 * core keyboard device id. getKeymap and getKeystate reuse that connection and id. close only sets
 * a flag, after which every call throws; text input and key callbacks are always refused.
 */
package org.selsavo.jxkbwayland;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class X11Context implements DisplayServerContext {
    private static final MethodHandle MH_GET_KEYMAP_FROM_DEVICE;
    private static final MethodHandle MH_GET_STATE_FROM_DEVICE;
    @NotNull
    private static final SymbolLookup LIB_XKB_X11;

    static {
        Linker linker = Linker.nativeLinker();
        SymbolLookup libXKBX11;
        try {
            // Names are tried from most to least specific, and libraryLookup throws
            // IllegalArgumentException when a name cannot be loaded. The global arena keeps the
            // library loaded for the life of the JVM, so the static handles stay usable.
            libXKBX11 = SymbolLookup.libraryLookup("libxkbcommon-x11.so.0.13.1", Arena.global());
        } catch (IllegalArgumentException e1) {
            try {
                libXKBX11 = SymbolLookup.libraryLookup("libxkbcommon-x11.so.0.13", Arena.global());
            } catch (IllegalArgumentException e2) {
                try {
                    libXKBX11 = SymbolLookup.libraryLookup("libxkbcommon-x11.so.0", Arena.global());
                } catch (IllegalArgumentException e3) {
                    try {
                        libXKBX11 = SymbolLookup.libraryLookup("libxkbcommon-x11.so", Arena.global());
                    } catch (IllegalArgumentException e4) {
                        // Each earlier failure is attached to the last one, so the thrown error
                        // carries the cause for every name tried.
                        e4.addSuppressed(e3);
                        e4.addSuppressed(e2);
                        e4.addSuppressed(e1);
                        throw new RuntimeException("Cannot initialize jXKBWayland for X11: Unable to find the libxkbcommon-x11 library", e4);
                    }
                }
            }
        }
        LIB_XKB_X11 = libXKBX11;
        // Arguments are the XKB context, the xcb connection, the device id and an int flags value;
        // the result is a keymap pointer.
        MH_GET_KEYMAP_FROM_DEVICE = linker.downcallHandle(
                LIB_XKB_X11.findOrThrow("xkb_x11_keymap_new_from_device"),
                FunctionDescriptor.of(
                        ValueLayout.ADDRESS,
                        ValueLayout.ADDRESS,
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_INT));
        // Arguments are the keymap, the xcb connection and the device id; the result is a state
        // pointer.
        MH_GET_STATE_FROM_DEVICE = linker.downcallHandle(
                LIB_XKB_X11.findOrThrow("xkb_x11_state_new_from_device"),
                FunctionDescriptor.of(
                        ValueLayout.ADDRESS,
                        ValueLayout.ADDRESS,
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT));
    }

    /**
     * Set by close and checked by checkFreed at the start of every public method.
     */
    private boolean closed;
    /**
     * Passed to both the keymap and the state downcalls so that both describe the same keyboard.
     */
    private final int keyboardDeviceId;
    @NotNull
    private final MemorySegment xcbConnection;

    public X11Context(@NotNull MemorySegment x11Display, @NotNull KeyStateCallback callback) {
        // The confined arena owns the libX11-xcb lookup and the out-parameter buffers. It is
        // closed when the constructor returns, so none of them may be used after setup.
        try (Arena arena = Arena.ofConfined()) {
            SymbolLookup libX11Xcb;

            try {
                libX11Xcb = SymbolLookup.libraryLookup("libX11-xcb.so.1.0.0", arena);
            } catch (IllegalArgumentException e1) {
                try {
                    libX11Xcb = SymbolLookup.libraryLookup("libX11-xcb.so.1", arena);
                } catch (IllegalArgumentException e2) {
                    try {
                        libX11Xcb = SymbolLookup.libraryLookup("libX11-xcb.so", arena);
                    } catch (IllegalArgumentException e3) {
                        e3.addSuppressed(e2);
                        e3.addSuppressed(e1);
                        throw new RuntimeException("Cannot initialize jXKBWayland for X11: Unable to find the libX11-xcb library.", e3);
                    }
                }
            }

            Linker linker = Linker.nativeLinker();
            MethodHandle xGetXCBConnection = linker.downcallHandle(
                    libX11Xcb.findOrThrow("XGetXCBConnection"),
                    FunctionDescriptor.of(
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS
                    )
            );
            MethodHandle xkbSetupXCB = linker.downcallHandle(
                    LIB_XKB_X11.findOrThrow("xkb_x11_setup_xkb_extension"),
                    FunctionDescriptor.of(
                            ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,
                            ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS,
                            ValueLayout.ADDRESS
                    )
            );
            MethodHandle xkbGetKeyboardDeviceId = linker.downcallHandle(
                    LIB_XKB_X11.findOrThrow("xkb_x11_get_core_keyboard_device_id"),
                    FunctionDescriptor.of(
                            ValueLayout.JAVA_INT,
                            ValueLayout.ADDRESS
                    )
            );

            MemorySegment xcbConnection;
            try {
                xcbConnection = (MemorySegment) xGetXCBConnection.invokeExact(x11Display);
            } catch (Throwable t) {
                throw new IllegalStateException("Cannot convert Display* to xcb_connection_t*", t);
            }
            // Both a Java null and a native NULL are rejected before the connection reaches any
            // XKB call.
            if (xcbConnection == null || xcbConnection.address() == 0) {
                throw new NullPointerException("xcbConnection is " + (xcbConnection == null ? "null" : "pointing to NULL"));
            }

            // Version outputs are 16-bit and the base event and error outputs are single bytes,
            // matching what the setup call writes. None of them is read afterwards.
            MemorySegment majorVersionOut = arena.allocate(ValueLayout.JAVA_SHORT);
            MemorySegment minorVersionOut = arena.allocate(ValueLayout.JAVA_SHORT);
            MemorySegment baseEventOut = arena.allocate(ValueLayout.JAVA_BYTE);
            MemorySegment baseErrorOut = arena.allocate(ValueLayout.JAVA_BYTE);

            // Request XKB extension version 1.0 without any setup flags
            int result;
            try {
                result = (int) xkbSetupXCB.invokeExact(xcbConnection, 1, 0, 0, majorVersionOut, minorVersionOut, baseEventOut, baseErrorOut);
            } catch (Throwable e) {
                throw new IllegalStateException("Failed to call xkb_x11_setup_xkb_extension");
            }

            // Zero means the XKB extension could not be set up on this connection, so setup stops
            // before the device id is requested.
            if (result == 0) {
                throw new IllegalStateException("Failed to setup XKB: xkb_x11_setup_xkb_extension did not succeed (returned 0)");
            }

            int keyboardDeviceId;
            try {
                keyboardDeviceId = (int) xkbGetKeyboardDeviceId.invokeExact(xcbConnection);
            } catch (Throwable t) {
                throw new IllegalStateException("Failed to call xkb_x11_get_core_keyboard_device_id", t);
            }

            // Both fields are assigned only after every native step has succeeded, so a failing
            // constructor throws before either is set.
            this.keyboardDeviceId = keyboardDeviceId;
            this.xcbConnection = xcbConnection;
        }
    }

    protected void checkFreed() {
        if (this.closed) {
            throw new IllegalStateException("Use-after-free");
        }
    }

    @Override
    public void close() {
        // A second close fails the check and throws IllegalStateException instead of doing
        // nothing.
        this.checkFreed();
        this.closed = true;
    }

    @Override
    @Nullable
    public MemorySegment getKeymap(@NotNull MemorySegment xkbContext) {
        this.checkFreed();
        try {
            // The final 0 is the flags argument. The result is returned without a NULL check.
            return (MemorySegment) MH_GET_KEYMAP_FROM_DEVICE.invokeExact(xkbContext, this.xcbConnection, this.keyboardDeviceId, 0);
        } catch (Throwable t) {
            // Errors such as OutOfMemoryError pass through unchanged. Every other Throwable that
            // invokeExact may raise is wrapped in IllegalStateException.
            if (t instanceof Error) {
                throw (Error) t;
            } else {
                throw new IllegalStateException("Failed to get keymap from device", t);
            }
        }
    }

    @Override
    @NotNull
    public MemorySegment getKeystate(@NotNull MemorySegment keymap) {
        this.checkFreed();
        try {
            // requireNonNull catches a Java null and the equals check below catches a native NULL.
            // Both NullPointerExceptions are caught below and end up wrapped in
            // IllegalStateException.
            MemorySegment ret = Objects.requireNonNull((MemorySegment) MH_GET_STATE_FROM_DEVICE.invokeExact(keymap, this.xcbConnection, this.keyboardDeviceId));
            if (ret.equals(MemorySegment.NULL)) {
                throw new NullPointerException("xkb_x11_state_new_from_device returned NULL pointer.");
            }

            return ret;
        } catch (Throwable t) {
            // As in getKeymap, only Errors escape unwrapped, including the NullPointerExceptions
            // raised above.
            if (t instanceof Error) {
                throw (Error) t;
            } else {
                throw new IllegalStateException("Failed to get keymap from device", t);
            }
        }
    }

    @Override
    @Nullable
    public WaylandTextInput getTextInput() throws UnsupportedEnvironmentException {
        this.checkFreed();
        // checkFreed runs first, so a closed context reports use-after-free rather than the
        // unsupported environment.
        throw new UnsupportedEnvironmentException("GLFW on X11 does not support multiplexing preedit events, please implement IMEs using the GLFW callbacks manually (as doing it automatically might cause memory leaks).");
    }

    @Override
    public void setKeyCallback(@NotNull WaylandKeyCallback callback) throws UnsupportedEnvironmentException {
        this.checkFreed();
        // The callback is never stored, so on X11 key events must be handled through the GLFW
        // callbacks.
        throw new UnsupportedEnvironmentException("GLFW on X11 does not support multiplexing key events. Please implement key handling using the GLFW callbacks manually (as doing it automatically might cause memory leaks).");
    }

}
