/*
 * Connects a Java keyboard handler to a Wayland display through the foreign function API. The
 * static block binds libwayland-client and libc functions, and the constructor asks the display
 * for its registry and attaches a listener whose entries are upcall stubs into this object. When
 * the registry announces wl_seat, onWlRegistryGlobalAdd binds it, runs any queued seat actions,
 * obtains the seat's wl_keyboard and attaches a six-entry listener, so keyboard events flow into
 * the private onWlKeyboard methods. The keymap event stores the compositor's keymap text, which
 * getKeymap passes to MH_XKB_GET_KEYMAP; key and focus events go to the WaylandKeyCallback, and
 * modifier events go to the KeyStateCallback. A zwp_text_input_manager_v3 global becomes a
 * WaylandTextInput once a seat exists. Every stub and listener struct lives in upcallArena, which
 * close frees only after destroying the listened proxies.
 */
package org.selsavo.jxkbwayland;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.StructLayout;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class WaylandContext implements DisplayServerContext {
    /**
     * Set -Dorg.selsavo.jxkbwayland.dumpWaylandProtocols=true to log every announced global
     * with its version and name id.
     */
    private static final boolean DUMP_AVAILABLE_WAYLAND_PROTOCOLS = Boolean.getBoolean("org.selsavo.jxkbwayland.dumpWaylandProtocols");

    @NotNull
    static final StructLayout LAYOUT_WL_INTERFACE;
    @NotNull
    static final StructLayout LAYOUT_WL_MESSAGE;
    @NotNull
    private static final MethodHandle MH_SYSTEM_CLOSE;
    @NotNull
    private static final MethodHandle MH_SYSTEM_MMAP;
    @NotNull
    private static final MethodHandle MH_SYSTEM_MUNMAP;
    /**
     * Downcall to wl_proxy_add_listener(proxy, listener, data), which returns 0 on success;
     * callers here pass NULL as data because every upcall is already bound to this instance.
     */
    @NotNull
    static final MethodHandle MH_WL_ADD_PROXY_LISTENER;
    /**
     * Downcall to wl_proxy_destroy; close runs it on each listened proxy before upcallArena frees
     * the listeners.
     */
    @NotNull
    static final MethodHandle MH_WL_PROXY_DESTROY;

    /**
     * Handle enabling you to call variadic wayland methods with 6 arg terms and no variadic arguments
     */
    @NotNull
    static final MethodHandle MH_WL_PROXY_MARSHAL_FLAGS;

    /**
     * Handle enabling you to call wayland methods with no return, but 5 explicit args in the function declaration
     */
    @NotNull
    static final MethodHandle MH_WL_PROXY_MARSHAL_FLAGS_V;

    /**
     * Handle enabling you to call variadic wayland methods with no return, but 6 explicit args in the function declaration
     */
    @NotNull
    static final MethodHandle MH_WL_PROXY_MARSHAL_FLAGS_VI;

    /**
     * Handle enabling you to call variadic wayland methods with no return, but 9 explicit args in the function declaration
     */
    @NotNull
    static final MethodHandle MH_WL_PROXY_MARSHAL_FLAGS_VIIII;

    /**
     * Handle enabling you to call wayland methods with return, but 7 explicit args in the function declaration
     */
    @NotNull
    static final MethodHandle MH_WL_PROXY_MARSHAL_FLAGS_RRR;

    /**
     * Handle enabling you to call variadic wayland methods with return, but 8 explicit args in the function declaration
     */
    @NotNull
    static final MethodHandle MH_WL_PROXY_MARSHAL_FLAGS_RIRI;
    /**
     * Downcall to wl_proxy_get_version, taking a proxy pointer and returning the version it was
     * created with.
     */
    @NotNull
    static final MethodHandle MH_WL_PROXY_VERSION;
    /**
     * Linux values of MAP_PRIVATE and PROT_READ, passed to mmap when the keymap descriptor is
     * mapped read-only.
     */
    private static final int MMAP_PRIVATE = 0x02;

    private static final int MMAP_PROT_READ = 0x01;
    /**
     * libwayland-client, loaded into the global arena so it stays loaded for the life of the
     * process; the *_interface symbols are looked up from it by address.
     */
    @NotNull
    static final SymbolLookup WAYLAND;

    /**
     * Receiver of focus and key events; while it is null, enter, leave and key events are dropped,
     * but modifier events still reach keyStateCallback.
     */
    @Nullable
    private WaylandKeyCallback keyCallback;
    /**
     * Keymap text from the latest keymap event, decoded as UTF-8; each new event replaces it, so
     * getKeymap builds from the newest one.
     */
    @Nullable
    private String keymap = null;
    /**
     * The registry and the keyboards, whose listeners live in upcallArena. close() destroys them
     * before it frees the listeners.
     */
    @NotNull
    private final List<@NotNull MemorySegment> listenedProxies = new ArrayList<>();
    /**
     * Receives every modifier event as depressed, latched, locked and group values, whether or not
     * keyCallback is set.
     */
    @NotNull
    private final KeyStateCallback keyStateCallback;

    /**
     * Callbacks that have to be executed after the wl_seat object has been retrieved.
     */
    @NotNull
    private final List<@NotNull Consumer<@NotNull MemorySegment>> postSeatActions = new ArrayList<>();
    /**
     * Created once both a text input manager and a seat have been seen; close() closes it before
     * any proxy is destroyed.
     */
    @Nullable
    private WaylandTextInput textInput;
    /**
     * Shared arena, so the upcall stubs it owns can be called from whichever thread dispatches the
     * display.
     */
    @NotNull
    private final Arena upcallArena;
    /**
     * The bound wl_seat, or null until the registry announces one; it decides whether a text input
     * manager is built at once or queued in postSeatActions.
     */
    @Nullable
    private MemorySegment wlSeatInstance;

    static {
        SymbolLookup libWayland;
        try {
            // libraryLookup throws IllegalArgumentException when the library cannot be loaded, and
            // that exception triggers the fallback to the unversioned name.
            libWayland = SymbolLookup.libraryLookup("libwayland-client.so.0", Arena.global());
        } catch (IllegalArgumentException iae) {
            try {
                libWayland = SymbolLookup.libraryLookup("libwayland-client.so", Arena.global());
            } catch (IllegalArgumentException iae2) {
                // If both names fail, the thrown exception carries the first failure as
                // suppressed, and class initialization fails, so no WaylandContext can be created.
                iae2.addSuppressed(iae);
                throw iae2;
            }
        }
        WAYLAND = libWayland;

        // Each findOrThrow throws NoSuchElementException for a missing symbol, which also aborts
        // class initialization.
        Linker linker = Linker.nativeLinker();
        MH_WL_ADD_PROXY_LISTENER = linker.downcallHandle(WAYLAND.findOrThrow("wl_proxy_add_listener"),
                FunctionDescriptor.of(ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS,
                        ValueLayout.ADDRESS,
                        ValueLayout.ADDRESS));
        // wl_proxy_marshal_flags takes the proxy, opcode, interface, version and flags, then the
        // request arguments. The handles below differ only in how many trailing ints or pointers
        // they pass and whether they return the new proxy.
        MH_WL_PROXY_MARSHAL_FLAGS = linker.downcallHandle(WAYLAND.findOrThrow("wl_proxy_marshal_flags"),
                FunctionDescriptor.of(ValueLayout.ADDRESS,
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS),
                Linker.Option.firstVariadicArg(6));

        MH_WL_PROXY_MARSHAL_FLAGS_V = linker.downcallHandle(WAYLAND.findOrThrow("wl_proxy_marshal_flags"),
                FunctionDescriptor.ofVoid(
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_INT));
        MH_WL_PROXY_MARSHAL_FLAGS_VI = linker.downcallHandle(WAYLAND.findOrThrow("wl_proxy_marshal_flags"),
                FunctionDescriptor.ofVoid(
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_INT));
        MH_WL_PROXY_MARSHAL_FLAGS_VIIII = linker.downcallHandle(WAYLAND.findOrThrow("wl_proxy_marshal_flags"),
                FunctionDescriptor.ofVoid(
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_INT));

        MH_WL_PROXY_MARSHAL_FLAGS_RRR = linker.downcallHandle(WAYLAND.findOrThrow("wl_proxy_marshal_flags"),
                FunctionDescriptor.of(ValueLayout.ADDRESS,
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS,
                        ValueLayout.ADDRESS),
                Linker.Option.firstVariadicArg(6));
        // Matches the wl_registry bind call in onWlRegistryGlobalAdd. The name id (int), interface
        // name (pointer) and version (int) follow the five fixed arguments, with the pointer and
        // version in the variadic positions.
        MH_WL_PROXY_MARSHAL_FLAGS_RIRI = linker.downcallHandle(WAYLAND.findOrThrow("wl_proxy_marshal_flags"),
                FunctionDescriptor.of(ValueLayout.ADDRESS,
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS,
                        ValueLayout.JAVA_INT),
                Linker.Option.firstVariadicArg(6));
        MH_WL_PROXY_VERSION = linker.downcallHandle(WAYLAND.findOrThrow("wl_proxy_get_version"),
                FunctionDescriptor.of(ValueLayout.JAVA_INT,
                        ValueLayout.ADDRESS));
        MH_WL_PROXY_DESTROY = linker.downcallHandle(WAYLAND.findOrThrow("wl_proxy_destroy"),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));

        // mmap(addr, length, prot, flags, fd, offset); the result comes back as a zero-length
        // segment whose address must be checked against -1.
        MH_SYSTEM_MMAP = linker.downcallHandle(SymbolLookup.loaderLookup().findOrThrow("mmap"),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT));
        // munmap(addr, length) returns 0 on success.
        MH_SYSTEM_MUNMAP = linker.downcallHandle(SymbolLookup.loaderLookup().findOrThrow("munmap"),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
        // The status that close returns is dropped, so the call is a plain statement.
        MH_SYSTEM_CLOSE = MethodHandles.dropReturn(linker.downcallHandle(SymbolLookup.loaderLookup().findOrThrow("close"),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.JAVA_INT)));

        // Offsets on a 64-bit target are name 0, version 8, method_count 12, methods 16,
        // event_count 24 and events 32, for 40 bytes in total. The 4 padding bytes are required
        // because structLayout rejects a pointer that is not 8-byte aligned.
        LAYOUT_WL_INTERFACE = MemoryLayout.structLayout(
                ValueLayout.ADDRESS.withName("name"),
                ValueLayout.JAVA_INT.withName("version"),
                ValueLayout.JAVA_INT.withName("method_count"),
                ValueLayout.ADDRESS.withName("methods"), // wl_message*
                ValueLayout.JAVA_INT.withName("event_count"),
                MemoryLayout.paddingLayout(4),
                ValueLayout.ADDRESS.withName("events") // wl_message*
        );

        // Three pointers at offsets 0, 8 and 16, 24 bytes in all on a 64-bit target.
        LAYOUT_WL_MESSAGE = MemoryLayout.structLayout(
                ValueLayout.ADDRESS.withName("name"),
                ValueLayout.ADDRESS.withName("signature"),
                ValueLayout.ADDRESS.withName("types") // wl_interface**
        );
    }

    public WaylandContext(@NotNull MemorySegment wlDisplay, @NotNull KeyStateCallback keyStateCallback) {
        this.keyStateCallback = Objects.requireNonNull(keyStateCallback);

        // A NULL display means there is no native Wayland connection, so none of the requests
        // below could be sent.
        if (wlDisplay.equals(MemorySegment.NULL)) {
            throw new UnsupportedOperationException("Cannot obtain wayland handle. Platform not initialized?");
        }

        int status;
        try {
            // Created before the stubs because each stub's lifetime is tied to it; the stubs stay
            // callable until close() closes this arena.
            this.upcallArena = Arena.ofShared();

            // bindTo(this) fixes the receiver, leaving a handle whose parameters match the
            // wl_registry global event: data, registry, name id, interface string and version.
            MethodHandle mhOnWlRegistryGlobalAdd = MethodHandles.lookup().findVirtual(WaylandContext.class, "onWlRegistryGlobalAdd",
                    MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, int.class, MemorySegment.class, int.class))
                    .bindTo(this);
            @Nullable
            MemorySegment upcallHandleRegistryAdd = Linker.nativeLinker().upcallStub(mhOnWlRegistryGlobalAdd,
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.JAVA_INT), this.upcallArena);
            MethodHandle mhOnWlRegistryGlobalRemove = MethodHandles.lookup().findVirtual(WaylandContext.class, "onWlRegistryGlobalRemove",
                    MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, int.class))
                    .bindTo(this);
            @Nullable
            MemorySegment upcallHandleRegistryRemove = Linker.nativeLinker().upcallStub(mhOnWlRegistryGlobalRemove,
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT), this.upcallArena);

            @NotNull
            MemorySegment wlRegistryItf = WAYLAND.findOrThrow("wl_registry_interface");

            // Opcode 1 on wl_display is the get_registry request. The trailing NULL fills the
            // new_id slot, and libwayland creates the registry proxy and returns it.
            @Nullable
            MemorySegment wlRegistry = (MemorySegment) MH_WL_PROXY_MARSHAL_FLAGS.invokeExact(wlDisplay, 1, wlRegistryItf, 1, 0, MemorySegment.NULL);

            if (wlRegistry == null || wlRegistry.equals(MemorySegment.NULL)) {
                throw new IllegalStateException("MH_WL_PROXY_MARSHAL_FLAGS returned null. For: wlRegistry");
            }
            // Recorded so close() destroys the registry before its listener is freed.
            this.listenedProxies.add(wlRegistry);

            // Matches wl_registry_listener, with the global handler first and then global_remove;
            // the slot order must follow the protocol's event order.
            @NotNull
            StructLayout structLayoutRegistryListener = MemoryLayout.structLayout(
                    ValueLayout.ADDRESS,
                    ValueLayout.ADDRESS
            );

            @NotNull
            MemorySegment registryListenerStruct = this.upcallArena.allocate(structLayoutRegistryListener);
            registryListenerStruct.setAtIndex(ValueLayout.ADDRESS, 0, upcallHandleRegistryAdd);
            registryListenerStruct.setAtIndex(ValueLayout.ADDRESS, 1, upcallHandleRegistryRemove);

            // The global events reach onWlRegistryGlobalAdd only when the display's queue is
            // dispatched, not during this constructor.
            status = (int) MH_WL_ADD_PROXY_LISTENER.invokeExact(wlRegistry, registryListenerStruct, MemorySegment.NULL);
        } catch (Throwable t) {
            // Errors pass through unchanged; everything else, including the Throwable that
            // invokeExact declares, is wrapped.
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new IllegalStateException("Cannot add wayland registry listener", t);
        }

        // wl_proxy_add_listener returns -1 when the proxy already has a listener.
        if (status != 0) {
            throw new IllegalStateException("Cannot add wayland registry listener: MH_WL_ADD_PROXY_LISTENER returned " + status);
        }
    }

    @Override
    public void close() {
        if (this.textInput != null) {
            this.textInput.close();
            this.textInput = null;
        }
        // A destroyed proxy gets no further events, so libwayland calls none of the listeners that
        // closing the arena frees.
        try {
            // Destroys proxies in the order they were added: the registry first, then each
            // keyboard. The seat proxy is not in this list.
            for (@NotNull MemorySegment proxy : this.listenedProxies) {
                MH_WL_PROXY_DESTROY.invokeExact(proxy);
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        // This frees every upcall stub and listener struct.
        this.upcallArena.close();
    }

    @Override
    @Nullable
    public MemorySegment getKeymap(@NotNull MemorySegment xkbContext) {
        // Read once into a local, so a keymap event arriving during this call cannot swap the text
        // between the null check and its use.
        @Nullable
        String keymapText = this.keymap;
        if (keymapText == null) {
            return null;
        }
        @Nullable
        MemorySegment keymap = null;
        // The confined arena holds the NUL-terminated copy of the text only for the native call
        // and frees it when the block ends.
        try (Arena arena = Arena.ofConfined()) {
            @NotNull
            MemorySegment keymapString = arena.allocateFrom(keymapText);
            keymap = (MemorySegment) JXKBWayland.MH_XKB_GET_KEYMAP.invokeExact(xkbContext, keymapString, JXKBWayland.XKB_KEYMAP_FORMAT_TEXT_V1, 0);
        } catch (Throwable t) {
            // RuntimeExceptions pass through unwrapped here, whereas getKeystate wraps them.
            if (t instanceof Error) {
                throw (Error) t;
            } else if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException("Unable to get new keymap", t);
            }
        }

        // A failed native call comes back as a segment at address 0 rather than Java null, so the
        // NULL comparison is the check that catches it.
        if (keymap == null) {
            throw new NullPointerException("MH_XKB_GET_KEYMAP yielded null.");
        }
        if (MemorySegment.NULL.equals(keymap)) {
            throw new NullPointerException("MH_XKB_GET_KEYMAP yielded NULL.");
        }
        return keymap;
    }

    /**
     * The keymap text that the compositor sent last, or null before its first keymap event.
     */
    @Nullable
    String getKeymap() {
        return this.keymap;
    }

    @Override
    @NotNull
    public MemorySegment getKeystate(@NotNull MemorySegment keymap) {
        @Nullable
        MemorySegment ret;
        try {
            ret = (MemorySegment) JXKBWayland.MH_XKB_GET_STATE.invokeExact(keymap);
        } catch (Throwable t) {
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException("Unable to get new XKB state", t);
        }
        if (ret == null) {
            throw new NullPointerException("MH_XKB_GET_STATE yielded null.");
        }
        // Compares the raw address, which has the same effect as the NULL comparison in getKeymap.
        if (ret.address() == 0L) {
            throw new NullPointerException("MH_XKB_GET_STATE yielded NULL.");
        }
        return ret;
    }

    @Override
    @Nullable
    public WaylandTextInput getTextInput() {
        return this.textInput;
    }

    /**
     * 1 is the code that the wl_keyboard keymap event uses for the XKB text v1 format;
     * onWlKeyboardKeymap rejects any other format, including 0 for no keymap.
     */
    public int getXKBFormatVersion() {
        return 1;
    }

    private void onWlKeyboardEnter(@Nullable MemorySegment data, @NotNull MemorySegment wlKeyboard, int serial, @NotNull MemorySegment surface, @NotNull MemorySegment keys) {
        @Nullable
        WaylandKeyCallback callback = this.keyCallback;
        // Without a callback the event is dropped before the key array is read, so the array is
        // not checked either.
        if (callback == null) {
            return;
        }
        if (keys.equals(MemorySegment.NULL)) {
            throw new IllegalArgumentException("Illegal argument: 'keys' binds to the null address!");
        }
        // Mirror of wl_array: the size in bytes, the allocated capacity, then the data pointer, 24
        // bytes on a 64-bit target.
        @NotNull
        StructLayout keysLayout = MemoryLayout.structLayout(ValueLayout.JAVA_LONG,
                // Unsigned long, but we can't represent that in java easily.
                // We assume that this won't be larger than 2^63-1.
                ValueLayout.JAVA_LONG, ValueLayout.ADDRESS);
        int[] depressedKeys;
        try (Arena arena = Arena.ofConfined()) {
            // The native pointer arrives with zero length; reinterpret widens it to the struct
            // size and ties it to the confined arena, so access is limited to this block.
            @NotNull
            MemorySegment keysStruct = keys.reinterpret(keysLayout.byteSize(), arena, null);
            long size = keysStruct.getAtIndex(ValueLayout.JAVA_LONG, 0);
            // Each key is a 32-bit keycode, so size must be a multiple of 4. For example, 12 bytes
            // gives three keys, while 6 bytes is rejected.
            if (size % ValueLayout.JAVA_INT.byteSize() != 0) {
                throw new IndexOutOfBoundsException("byte[" + size + "] cannot be cast to int[?]");
            }
            // Index 2 at ADDRESS stride is offset 16, the data pointer. toArray copies the
            // keycodes onto the heap, so the array stays valid after the arena closes; a size of 0
            // yields an empty array.
            depressedKeys = keysStruct.getAtIndex(ValueLayout.ADDRESS, 2).reinterpret(size, arena, null).toArray(ValueLayout.JAVA_INT);
        }

        // Called on the dispatch thread; any exception escaping an upcall cannot be passed to
        // native code, and the linker terminates the JVM instead.
        callback.onFocusGain(depressedKeys);
    }

    private void onWlKeyboardKey(@Nullable MemorySegment data, @NotNull MemorySegment wlKeyboard, int serial, int time, int key, int state) {
        @Nullable
        WaylandKeyCallback callback = this.keyCallback;
        if (callback == null) {
            return;
        }
        // Only the keycode is forwarded, not the serial or time. A state outside 0 to 2 throws,
        // which ends the JVM because this runs as an upcall.
        if (state == 0 /* RELEASED */) {
            callback.onRelease(key);
        } else if (state == 1 /* PRESSED */) {
            callback.onPress(key);
        } else if (state == 2 /* REPEATED */) {
            callback.onRepeat(key);
        } else {
            throw new IllegalStateException("Unknown key state enum: " + state + " is not in https://wayland.freedesktop.org/docs/html/apa.html#protocol-spec-wl_keyboard-enum-key_state");
        }
    }

    /**
     * Reads the XKB keymap that the compositor shares through the given file descriptor.
     */
    private void onWlKeyboardKeymap(@Nullable MemorySegment data, @NotNull MemorySegment wlKeyboard, int format, int fd, int size) {
        if (format != this.getXKBFormatVersion()) {
            throw new IllegalStateException("Unexpected XKB keymap format: " + format);
        }
        try {
            // Maps size bytes of the descriptor read-only from offset 0; the (long) cast is needed
            // because invokeExact requires the handle's exact parameter types.
            @NotNull
            MemorySegment mappedBuffer = (MemorySegment) MH_SYSTEM_MMAP.invokeExact(MemorySegment.NULL, (long) size, MMAP_PROT_READ, MMAP_PRIVATE, fd, 0);
            // The descriptor is handed over with the event, so it is closed here. A mapping stays
            // valid after its descriptor is closed.
            MH_SYSTEM_CLOSE.invokeExact(fd);
            // mmap signals failure with MAP_FAILED, address -1, not with NULL; the descriptor is
            // already closed at this point in either case.
            if (mappedBuffer.address() == -1L) {
                throw new IllegalStateException("MH_SYSTEM_MMAP returned " + mappedBuffer.address());
            }
            // reinterpret is required because the returned segment has length zero, and toArray
            // copies the bytes before munmap, so the text survives the unmapping.
            byte[] keymapData = mappedBuffer.reinterpret(size).toArray(ValueLayout.JAVA_BYTE);
            int status = (int) MH_SYSTEM_MUNMAP.invokeExact(mappedBuffer, (long) size);
            if (status != 0) {
                throw new IllegalStateException("MH_SYSTEM_MUNMAP returned " + status);
            }
            // Only stored here; a native keymap is built later, when getKeymap(MemorySegment) is
            // called.
            this.keymap = new String(keymapData, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException("Cannot read fd handle: " + fd, t);
        }
    }

    /**
     * Fires when the focused surface loses keyboard focus; the surface and serial are unused.
     */
    private void onWlKeyboardLeave(@Nullable MemorySegment data, @NotNull MemorySegment wlKeyboard, int serial, @Nullable MemorySegment surface) {
        if (this.keyCallback != null) {
            this.keyCallback.onFocusLoss();
        }
    }

    /**
     * Runs even when no key callback is set; the serial is dropped.
     */
    private void onWlKeyboardModifiers(@Nullable MemorySegment data, @NotNull MemorySegment wlKeyboard, int serial, int modifiersDepressed, int modifiersLatched, int modifiersLocked, int group) {
        this.keyStateCallback.onUpdate(modifiersDepressed, modifiersLatched, modifiersLocked, group);
    }

    /**
     * Still given an upcall stub in onWlRegistryGlobalAdd, since each slot of the keyboard
     * listener must hold a callable function pointer.
     */
    private void onWlKeyboardRepeatInfo(@Nullable MemorySegment data, @NotNull MemorySegment wlKeyboard, int rate, int delay) {
        // Ignored
    }

    private void onWlRegistryGlobalAdd(MemorySegment data, @NotNull MemorySegment registry, int id, MemorySegment interfaceNamePtr, int version) {
        // The confined arena only bounds the name pointer and is closed after the branches below;
        // nothing allocated from it is kept.
        try (Arena arena = Arena.ofConfined()) {
            // The announced name must end with a NUL within 256 bytes, otherwise getString throws.
            String interfaceName = interfaceNamePtr.reinterpret(256, arena, null).getString(0L);
            if (DUMP_AVAILABLE_WAYLAND_PROTOCOLS) {
                Logger.getLogger(JXKBWayland.LOGGER_NAME).info(interfaceName + " \tv" + version + " (" + id + ")");
            }

            // Each wl_seat global gets its own seat proxy, keyboard and listener; wlSeatInstance
            // keeps the last seat bound.
            if (interfaceName.equals("wl_seat")) {
                @NotNull
                MemorySegment wlKeyboardItf = WAYLAND.findOrThrow("wl_keyboard_interface");
                @NotNull
                MemorySegment wlSeatItf = WAYLAND.findOrThrow("wl_seat_interface");
                // Opcode 0 on wl_registry is bind; the seat is bound at the version the compositor
                // announced.
                @Nullable
                MemorySegment wlSeat = (MemorySegment) MH_WL_PROXY_MARSHAL_FLAGS_RIRI.invokeExact(registry, 0, wlSeatItf, version, 0, id, interfaceNamePtr, version);
                if (wlSeat == null || wlSeat.equals(MemorySegment.NULL)) {
                    throw new IllegalStateException("MH_WL_PROXY_MARSHAL_FLAGS returned null. For: wlSeat");
                }

                this.wlSeatInstance = wlSeat;

                // Queued actions run before the keyboard is requested, and the list is cleared
                // afterwards, so each action runs once, against the first seat that arrives after
                // it was queued.
                for (@NotNull Consumer<@NotNull MemorySegment> action : this.postSeatActions) {
                    action.accept(wlSeat);
                }

                this.postSeatActions.clear();
                // Opcode 1 on wl_seat is get_keyboard. The keyboard proxy takes the seat's
                // announced version, and NULL fills the new_id slot.
                @Nullable
                MemorySegment wlKeyboard = (MemorySegment) MH_WL_PROXY_MARSHAL_FLAGS.invokeExact(wlSeat, 1, wlKeyboardItf, version, 0, MemorySegment.NULL);
                if (wlKeyboard == null || wlKeyboard.equals(MemorySegment.NULL)) {
                    throw new IllegalStateException("MH_WL_PROXY_MARSHAL_FLAGS returned null. For: wlKeyboard");
                }
                // Added before its listener exists, so close() destroys it even if a later step
                // below fails.
                this.listenedProxies.add(wlKeyboard);

                Linker linker = Linker.nativeLinker();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // Each handler is bound to this instance and wrapped in a stub owned by
                // upcallArena; each FunctionDescriptor must match its handler's MethodType, or
                // upcallStub throws.
                MethodHandle mhOnWlKeymap = lookup.findVirtual(WaylandContext.class, "onWlKeyboardKeymap",
                        MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, int.class, int.class, int.class))
                        .bindTo(this);
                @Nullable
                MemorySegment upcallHandleKeymap = linker.upcallStub(mhOnWlKeymap,
                        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT), this.upcallArena);
                MethodHandle mhOnWlEnter = lookup.findVirtual(WaylandContext.class, "onWlKeyboardEnter",
                        MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, int.class, MemorySegment.class, MemorySegment.class))
                        .bindTo(this);
                @Nullable
                MemorySegment upcallHandleEnter = linker.upcallStub(mhOnWlEnter,
                        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS, ValueLayout.ADDRESS), this.upcallArena);
                MethodHandle mhOnWlLeave = lookup.findVirtual(WaylandContext.class, "onWlKeyboardLeave",
                        MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, int.class, MemorySegment.class))
                        .bindTo(this);
                @Nullable
                MemorySegment upcallHandleLeave = linker.upcallStub(mhOnWlLeave,
                        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.ADDRESS), this.upcallArena);
                MethodHandle mhOnWlKey = lookup.findVirtual(WaylandContext.class, "onWlKeyboardKey",
                        MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, int.class, int.class, int.class, int.class))
                        .bindTo(this);
                @Nullable
                MemorySegment upcallHandleKey = linker.upcallStub(mhOnWlKey,
                        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT), this.upcallArena);
                MethodHandle mhOnWlModifiers = lookup.findVirtual(WaylandContext.class, "onWlKeyboardModifiers",
                        MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, int.class, int.class, int.class, int.class, int.class))
                        .bindTo(this);
                @Nullable
                MemorySegment upcallHandleModifiers = linker.upcallStub(mhOnWlModifiers,
                        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT), this.upcallArena);
                MethodHandle mhOnWlRepeatInfo = lookup.findVirtual(WaylandContext.class, "onWlKeyboardRepeatInfo",
                        MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, int.class, int.class))
                        .bindTo(this);
                @Nullable
                MemorySegment upcallHandleRepeatInfo = linker.upcallStub(mhOnWlRepeatInfo,
                        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT), this.upcallArena);

                // Six pointer slots in the wl_keyboard_listener order: keymap, enter, leave, key,
                // modifiers, repeat_info. The assignments below must keep that order because
                // libwayland picks a slot by event opcode.
                @NotNull
                MemoryLayout @NotNull [] structLayoutElements = new MemoryLayout[6];
                Arrays.fill(structLayoutElements, ValueLayout.ADDRESS);
                @NotNull
                StructLayout listenerStructLayout = MemoryLayout.structLayout(structLayoutElements);

                @NotNull
                MemorySegment listenerStruct = this.upcallArena.allocate(listenerStructLayout);
                listenerStruct.setAtIndex(ValueLayout.ADDRESS, 0, upcallHandleKeymap);
                listenerStruct.setAtIndex(ValueLayout.ADDRESS, 1, upcallHandleEnter);
                listenerStruct.setAtIndex(ValueLayout.ADDRESS, 2, upcallHandleLeave);
                listenerStruct.setAtIndex(ValueLayout.ADDRESS, 3, upcallHandleKey);
                listenerStruct.setAtIndex(ValueLayout.ADDRESS, 4, upcallHandleModifiers);
                listenerStruct.setAtIndex(ValueLayout.ADDRESS, 5, upcallHandleRepeatInfo);

                // NULL user data, since every handler reads its state through its bound receiver.
                int status = (int) MH_WL_ADD_PROXY_LISTENER.invokeExact(wlKeyboard, listenerStruct, MemorySegment.NULL);
                if (status != 0) {
                    throw new IllegalStateException("Cannot add wayland keymap listener: MH_WL_ADD_PROXY_LISTENER returned " + status);
                }
            } else if (interfaceName.equals("zwp_text_input_manager_v3")) {
                // The manager needs a seat, so its setup is wrapped in an action that runs now if
                // a seat exists, or later from the wl_seat branch if not.
                @NotNull
                Consumer<@NotNull MemorySegment> action = seat -> {
                    this.textInput = new ZWPTextInputManagerV3(registry, id, seat, version);
                };
                @Nullable
                MemorySegment seat = this.wlSeatInstance;
                if (seat == null) {
                    this.postSeatActions.add(action);
                } else {
                    action.accept(seat);
                }
            }
        } catch (Throwable t) {
            // Any failure, including one in the text input branch, is rethrown with this message;
            // because this is an upcall, the escaping exception terminates the JVM.
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException("Cannot get wayland seat from registry.", t);
        }
    }

    /**
     * Prints a stack trace and returns; nothing bound from the removed global is released here.
     */
    private void onWlRegistryGlobalRemove(MemorySegment data, MemorySegment registry, int id) {
        // TODO we should probably handle this better.
        try {
            throw new RuntimeException("Debug: #onWlRegistryGlobalRemove");
        } catch (RuntimeException re) {
            re.printStackTrace();
        }
    }

    /**
     * Handlers read keyCallback at each event, so a replacement takes effect at the next event;
     * before the first call, only keymap and modifier events are handled.
     */
    @Override
    public void setKeyCallback(@NotNull WaylandKeyCallback callback) {
        this.keyCallback = callback;
    }
}
