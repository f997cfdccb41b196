/*
 * Binds the Wayland text-input-v3 manager global, creates one text-input object for a seat, and
 * forwards input-method events to a replaceable IMEListener. The constructor writes the
 * wl_interface and wl_message structs for both protocol objects into native memory, sends the bind
 * and get_text_input requests, and installs upcall stubs as the text-input listener.
 * enableTextInput and disableTextInput send double-buffered state requests followed by commit.
 * Every native struct and stub lives in one arena, which close frees only after both proxies have
 * been destroyed. After close, every public method except close throws
 * UnsupportedOperationException.
 */
package org.selsavo.jxkbwayland;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An object representing an implementation of the
 * <a href="https://wayland.app/protocols/text-input-unstable-v3">zwp_text_input_manager_v3</a>
 * protocol.
 */
final class ZWPTextInputManagerV3 implements WaylandTextInput {

    /**
     * Each opcode must equal the request's index in the text-input request list built in the
     * constructor: destroy 0, enable 1, disable 2, set_text_change_cause 4, set_cursor_rectangle
     * 6, commit 7. Reordering that list without updating these values sends the wrong request.
     */
    private static final int OPCODE_COMMIT = 7;
    private static final int OPCODE_CURSOR_RECT = 6;
    private static final int OPCODE_DESTROY = 0;
    private static final int OPCODE_DISABLE = 2;
    private static final int OPCODE_ENABLE = 1;
    private static final int OPCODE_SET_TEXT_CHANGE_CAUSE = 4;
    /**
     * Upper bound on the protocol version written into both interface structs and requested at
     * bind; higher advertised versions are capped to this and logged.
     */
    private static final int PROTOCOL_VERSION_MAX = 2;

    /**
     * Tracks whether the last state change was an enable, so enableTextInput can skip an identical
     * repeat.
     */
    private boolean enabled = false;
    /**
     * Starts as a no-op listener from the constructor and is replaced by setCallback; every event
     * upcall dispatches to whatever listener is current at that moment.
     */
    @NotNull
    private IMEListener listener;
    /**
     * The rectangle last sent by enableTextInput; the -1 start values only matter together with
     * enabled, which is false until the first enable.
     */
    private int prevCH = -1;
    private int prevCW = -1;
    private int prevCX = -1;
    private int prevCY = -1;
    /**
     * Both proxy pointers are set together in the constructor and cleared in close; a null
     * textInput is the closed marker checked by the public methods.
     */
    private @Nullable MemorySegment textInput;
    private @Nullable MemorySegment textInputManager;
    /**
     * Owns every interface struct, message string, type array and upcall stub, so libwayland can
     * keep using them until close releases them all at once.
     */
    @NotNull
    private final Arena upcallArena = Arena.ofConfined();

    /**
     * The version argument is the global's advertised version; managerId is its registry name,
     * passed to the bind request below.
     */
    ZWPTextInputManagerV3(@NotNull MemorySegment wlRegistry, int managerId, @NotNull MemorySegment wlSeat, int version) {
        if (version > ZWPTextInputManagerV3.PROTOCOL_VERSION_MAX) {
            Logger.getLogger(JXKBWayland.LOGGER_NAME).warning("Version for zwp_text_input_manager might be too new: " + version);
        }

        // Default listener so upcalls arriving before setCallback have a non-null target.
        this.listener = new IMEListener() {

            @Override
            public void commitText(@Nullable String commitText) {
            }

            @Override
            public void deleteSurroundingText(int beforeLength, int afterLength) {
            }

            @Override
            public void done() {
            }

            @Override
            public void leave() {
            }

            @Override
            public void preeditText(@Nullable String preeditText, int cursorBegin, int cursorEnd) {
            }
        };

        // A zeroed table of four null type pointers, shared by every message whose arguments are
        // not objects or new ids; four covers the longest such signature here,
        // set_cursor_rectangle's "iiii".
        MemorySegment emptyTypeSegment = this.upcallArena.allocate(ValueLayout.ADDRESS, 4);
        List<@NotNull MemorySegment> requestSegments = new ArrayList<>();
        // Request order here defines the opcodes: libwayland uses a request's index in this array
        // as its opcode, which the OPCODE_ constants depend on.
        requestSegments.addAll(Arrays.asList(
                this.createMessage("destroy", "", MemorySegment.NULL),
                this.createMessage("enable", "", MemorySegment.NULL),
                this.createMessage("disable", "", MemorySegment.NULL),
                this.createMessage("set_surrounding_text", "sii", emptyTypeSegment),
                this.createMessage("set_text_change_cause", "u", emptyTypeSegment),
                this.createMessage("set_content_type", "uu", emptyTypeSegment),
                this.createMessage("set_cursor_rectangle", "iiii", emptyTypeSegment),
                this.createMessage("commit", "", MemorySegment.NULL)));

        if (version >= 2) {
            // A leading digit in a libwayland signature gives the version the message was added
            // in, "?" marks a nullable argument, and "a" marks an array.
            requestSegments.addAll(Arrays.asList(
                this.createMessage("set_available_actions", "2a", emptyTypeSegment),
                this.createMessage("show_input_panel", "2", MemorySegment.NULL),
                this.createMessage("hide_input_panel", "2", MemorySegment.NULL)));
        }

        // wl_interface expects one contiguous array of wl_message structs, so the separately
        // allocated messages are copied together.
        MemorySegment requests = this.createMessageArray(requestSegments);

        MemorySegment surfacePointer = this.upcallArena.allocate(ValueLayout.ADDRESS);
        // Type table for the single "o" argument of enter and leave, telling libwayland that the
        // object is a wl_surface.
        surfacePointer.set(ValueLayout.ADDRESS, 0, WaylandContext.WAYLAND.findOrThrow("wl_surface_interface"));

        List<@NotNull MemorySegment> eventSegments = new ArrayList<>();
        // Event order must match the callback table filled later: enter is slot 0, leave 1,
        // preedit_string 2, commit_string 3, delete_surrounding_text 4, done 5.
        eventSegments.addAll(Arrays.asList(
                this.createMessage("enter", "o", surfacePointer),
                this.createMessage("leave", "o", surfacePointer),
                this.createMessage("preedit_string", "?sii", emptyTypeSegment),
                this.createMessage("commit_string", "?s", emptyTypeSegment),
                this.createMessage("delete_surrounding_text", "uu", emptyTypeSegment),
                this.createMessage("done", "u", emptyTypeSegment)));

        if (version >= 2) {
            eventSegments.addAll(Arrays.asList(
                    this.createMessage("action", "2uu", emptyTypeSegment),
                    this.createMessage("language", "2s", emptyTypeSegment),
                    this.createMessage("preedit_hint", "2uuu", emptyTypeSegment)));
        }

        MemorySegment events = this.createMessageArray(eventSegments);

        // Describes zwp_text_input_v3 to libwayland. Method and event counts come from the list
        // sizes, so they grow by three each when version is 2 or higher.
        MemorySegment textInputInterface = this.upcallArena.allocate(WaylandContext.LAYOUT_WL_INTERFACE);
        textInputInterface.set(ValueLayout.ADDRESS, WaylandContext.LAYOUT_WL_INTERFACE.byteOffset(MemoryLayout.PathElement.groupElement("name")),
                this.upcallArena.allocateFrom("zwp_text_input_v3"));
        textInputInterface.set(ValueLayout.JAVA_INT, WaylandContext.LAYOUT_WL_INTERFACE.byteOffset(MemoryLayout.PathElement.groupElement("version")),
                Math.min(version, ZWPTextInputManagerV3.PROTOCOL_VERSION_MAX));
        textInputInterface.set(ValueLayout.JAVA_INT, WaylandContext.LAYOUT_WL_INTERFACE.byteOffset(MemoryLayout.PathElement.groupElement("method_count")),
                requestSegments.size());
        textInputInterface.set(ValueLayout.ADDRESS, WaylandContext.LAYOUT_WL_INTERFACE.byteOffset(MemoryLayout.PathElement.groupElement("methods")), requests);
        textInputInterface.set(ValueLayout.JAVA_INT, WaylandContext.LAYOUT_WL_INTERFACE.byteOffset(MemoryLayout.PathElement.groupElement("event_count")),
                eventSegments.size());
        textInputInterface.set(ValueLayout.ADDRESS, WaylandContext.LAYOUT_WL_INTERFACE.byteOffset(MemoryLayout.PathElement.groupElement("events")), events);

        // Type table for get_text_input's "no" signature: the new id is a zwp_text_input_v3, and
        // the object argument is a wl_seat.
        MemorySegment textInputCtorTypes = this.upcallArena.allocate(ValueLayout.ADDRESS, 2);
        textInputCtorTypes.setAtIndex(ValueLayout.ADDRESS, 0, textInputInterface);
        textInputCtorTypes.setAtIndex(ValueLayout.ADDRESS, 1, WaylandContext.WAYLAND.findOrThrow("wl_seat_interface"));

        // The manager's own requests: destroy at opcode 0 and get_text_input at opcode 1, matching
        // the opcodes used in close and below.
        @SuppressWarnings("null") @NotNull MemorySegment @NotNull[] managerRequestSegments = new @NotNull MemorySegment @NotNull[] {
            this.createMessage("destroy", "", MemorySegment.NULL),
            this.createMessage("get_text_input", "no", textInputCtorTypes)
        };
        MemorySegment managerRequests = this.createMessageArray(Arrays.asList(managerRequestSegments));

        MemorySegment textInputManagerInterface = this.upcallArena.allocate(WaylandContext.LAYOUT_WL_INTERFACE);
        textInputManagerInterface.set(ValueLayout.ADDRESS, WaylandContext.LAYOUT_WL_INTERFACE.byteOffset(MemoryLayout.PathElement.groupElement("name")),
                this.upcallArena.allocateFrom("zwp_text_input_manager_v3"));
        textInputManagerInterface.set(ValueLayout.JAVA_INT, WaylandContext.LAYOUT_WL_INTERFACE.byteOffset(MemoryLayout.PathElement.groupElement("version")),
                Math.min(version, ZWPTextInputManagerV3.PROTOCOL_VERSION_MAX));

        textInputManagerInterface.set(ValueLayout.JAVA_INT, WaylandContext.LAYOUT_WL_INTERFACE.byteOffset(MemoryLayout.PathElement.groupElement("method_count")),
                managerRequestSegments.length);
        textInputManagerInterface.set(ValueLayout.ADDRESS, WaylandContext.LAYOUT_WL_INTERFACE.byteOffset(MemoryLayout.PathElement.groupElement("methods")),
                managerRequests);
        // The manager has no events, so its event array is NULL with a count of zero.
        textInputManagerInterface.set(ValueLayout.JAVA_INT, WaylandContext.LAYOUT_WL_INTERFACE.byteOffset(MemoryLayout.PathElement.groupElement("event_count")),
                0);
        textInputManagerInterface.set(ValueLayout.ADDRESS, WaylandContext.LAYOUT_WL_INTERFACE.byteOffset(MemoryLayout.PathElement.groupElement("events")),
                MemorySegment.NULL);

        try {
            // Sends wl_registry.bind (opcode 0) for global managerId with the capped version. The
            // address stored at offset 0 of the interface struct is passed as the interface-name
            // argument, and the returned proxy is the new manager.
            MemorySegment textInputManager = (MemorySegment) WaylandContext.MH_WL_PROXY_MARSHAL_FLAGS_RIRI.invokeExact(wlRegistry, 0, textInputManagerInterface,
                    Math.min(version, ZWPTextInputManagerV3.PROTOCOL_VERSION_MAX), 0, managerId,
                    textInputManagerInterface.get(ValueLayout.ADDRESS, 0L), Math.min(version, ZWPTextInputManagerV3.PROTOCOL_VERSION_MAX));
            // A null or NULL result means no manager proxy exists, so construction stops before
            // any text-input request is sent.
            if ((textInputManager == null) || textInputManager.equals(MemorySegment.NULL)) {
                throw new IllegalStateException("MH_WL_PROXY_MARSHAL_FLAGS returned null. For: zwp_text_input_manager_v3");
            }

            // Sends get_text_input (opcode 1) on the manager for wlSeat. The new text-input proxy
            // inherits the manager proxy's version, and the MemorySegment.NULL argument fills the
            // new-id slot.
            MemorySegment textInput = (MemorySegment) WaylandContext.MH_WL_PROXY_MARSHAL_FLAGS_RRR.invokeExact(textInputManager, 1, textInputInterface,
                    (int) WaylandContext.MH_WL_PROXY_VERSION.invokeExact(textInputManager), 0, MemorySegment.NULL, wlSeat);
            if ((textInput == null) || textInput.equals(MemorySegment.NULL)) {
                throw new IllegalStateException("MH_WL_PROXY_MARSHAL_FLAGS returned null. For: zwp_text_input_manager_v3 (marshalled)");
            }

            // Proxies are stored only after both creations succeed, so close sees either both or
            // neither.
            this.textInputManager = textInputManager;
            this.textInput = textInput;

            // One pointer slot per event: six entries, or nine when version is 2 or higher.
            @SuppressWarnings("null")
            MemorySegment callbackPointers = this.upcallArena.allocate(ValueLayout.ADDRESS, eventSegments.size());

            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // enter is acknowledged but ignored. leave reaches the listener.
            MethodHandle mhOnEnter = MethodHandles.empty(MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, MemorySegment.class));
            // bindTo fixes this instance as the receiver, leaving a handle whose parameters match
            // the native callback: user data, the proxy, then the event arguments.
            MethodHandle mhOnLeave = lookup.findVirtual(ZWPTextInputManagerV3.class, "onLeave",
                    MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, MemorySegment.class)).bindTo(this);

            MethodHandle mhOnPreeditString = lookup.findVirtual(ZWPTextInputManagerV3.class, "onPreeditString",
                    MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, MemorySegment.class, int.class, int.class)).bindTo(this);
            MethodHandle mhOnCommitString = lookup.findVirtual(ZWPTextInputManagerV3.class, "onCommitString",
                    MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, MemorySegment.class)).bindTo(this);
            MethodHandle mhOnDeleteText = lookup.findVirtual(ZWPTextInputManagerV3.class, "onDeleteSurroundingText",
                    MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, int.class, int.class)).bindTo(this);
            MethodHandle mhOnDone = lookup.findVirtual(ZWPTextInputManagerV3.class, "onDone",
                    MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, int.class)).bindTo(this);

            // Listener entries are pointer-sized and laid out in event order
            callbackPointers.set(ValueLayout.ADDRESS, 0, Linker.nativeLinker().upcallStub(mhOnEnter,
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS), this.upcallArena));
            // Slot n sits at byte offset n * 8; for example, leave is event 1, so its stub goes at
            // offset 8.
            callbackPointers.set(ValueLayout.ADDRESS, 8, Linker.nativeLinker().upcallStub(mhOnLeave,
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS), this.upcallArena));
            callbackPointers.set(ValueLayout.ADDRESS, 16, Linker.nativeLinker().upcallStub(mhOnPreeditString,
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT), this.upcallArena));
            callbackPointers.set(ValueLayout.ADDRESS, 24, Linker.nativeLinker().upcallStub(mhOnCommitString,
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS), this.upcallArena));
            callbackPointers.set(ValueLayout.ADDRESS, 32, Linker.nativeLinker().upcallStub(mhOnDeleteText,
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT), this.upcallArena));
            callbackPointers.set(ValueLayout.ADDRESS, 40, Linker.nativeLinker().upcallStub(mhOnDone,
                    FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT), this.upcallArena));

            // The version-2 events action, language and preedit_hint get do-nothing stubs at slots
            // 6 to 8, offsets 48 to 64, so every slot in the table holds a callable function.
            if (version >= 2) {
                MethodHandle mhOnAction = MethodHandles.empty(MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, int.class, int.class));
                MethodHandle mhOnLanguage = MethodHandles.empty(MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class, MemorySegment.class));
                MethodHandle mhOnPreeditHint = MethodHandles.empty(MethodType.methodType(void.class, MemorySegment.class, MemorySegment.class,
                        int.class, int.class, int.class));

                callbackPointers.set(ValueLayout.ADDRESS, 48, Linker.nativeLinker().upcallStub(mhOnAction,
                        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT), this.upcallArena));
                callbackPointers.set(ValueLayout.ADDRESS, 56, Linker.nativeLinker().upcallStub(mhOnLanguage,
                        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS), this.upcallArena));
                callbackPointers.set(ValueLayout.ADDRESS, 64, Linker.nativeLinker().upcallStub(mhOnPreeditHint,
                        FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT, ValueLayout.JAVA_INT), this.upcallArena));
            }

            // Registers the table with NULL user data, which is why the data parameter of every
            // handler goes unused.
            int status = (int) WaylandContext.MH_WL_ADD_PROXY_LISTENER.invokeExact(textInput, callbackPointers, MemorySegment.NULL);
            if (status != 0) {
                // We likely leak memory at this point (FIXME)
                throw new IllegalStateException("Cannot add wayland proxy listener: MH_WL_ADD_PROXY_LISTENER returned " + status);
            }
        } catch (Throwable t) {
            // invokeExact is declared to throw Throwable; errors and unchecked exceptions pass
            // through unchanged, and checked ones are wrapped so the constructor throws only
            // unchecked types.
            if (t instanceof Error) {
                throw (Error) t;
            } else if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }
        }
    }

    @Override
    public void close() {
        // A second close returns here, because textInput is cleared during the first.
        if (this.textInput == null) {
            return;
        }

        assert this.textInputManager != null;
        try {
            // The destroy request must go out before wl_proxy_destroy frees the client-side proxy.
            WaylandContext.MH_WL_PROXY_MARSHAL_FLAGS_V.invokeExact(this.textInput, ZWPTextInputManagerV3.OPCODE_DESTROY, MemorySegment.NULL,
                    (int) WaylandContext.MH_WL_PROXY_VERSION.invokeExact(this.textInput), 0);
            WaylandContext.MH_WL_PROXY_DESTROY.invokeExact(this.textInput);
            this.textInput = null;

            // Opcode 0 on the manager is its destroy request, from the manager request list built
            // in the constructor.
            WaylandContext.MH_WL_PROXY_MARSHAL_FLAGS_V.invokeExact(this.textInputManager, 0, MemorySegment.NULL,
                    (int) WaylandContext.MH_WL_PROXY_VERSION.invokeExact(this.textInputManager), 0);
            WaylandContext.MH_WL_PROXY_DESTROY.invokeExact(this.textInputManager);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

        this.textInputManager = null;

        // Freed last, because libwayland may reference the interface structs and stubs until both
        // proxies are destroyed.
        this.upcallArena.close();
    }

    /**
     * Fills one wl_message with name, signature and types pointers in its first three address
     * slots. Both strings are copied into the arena as NUL-terminated C strings, so they live as
     * long as the object.
     */
    @NotNull
    private MemorySegment createMessage(@NotNull String name, @NotNull String signature, @NotNull MemorySegment types) {
        MemorySegment segment = this.upcallArena.allocate(WaylandContext.LAYOUT_WL_MESSAGE);
        segment.setAtIndex(ValueLayout.ADDRESS, 0, this.upcallArena.allocateFrom(name));
        segment.setAtIndex(ValueLayout.ADDRESS, 1, this.upcallArena.allocateFrom(signature));
        segment.setAtIndex(ValueLayout.ADDRESS, 2, types);
        return segment;
    }

    @NotNull
    private MemorySegment createMessageArray(@NotNull List<@NotNull MemorySegment> messages) {
        // Copies each message struct into consecutive slots; with a message size of S bytes,
        // message i starts at byte i * S, so its array index is its opcode.
        MemorySegment segment = this.upcallArena.allocate(WaylandContext.LAYOUT_WL_MESSAGE, messages.size());
        for (int i = 0; i < messages.size(); i++) {
            MemorySegment.copy(messages.get(i), 0L, segment, i * WaylandContext.LAYOUT_WL_MESSAGE.byteSize(), WaylandContext.LAYOUT_WL_MESSAGE.byteSize());
        }
        return segment;
    }

    /**
     * Sends disable and then commit, because text-input-v3 state is double-buffered and takes
     * effect only on commit. Clearing enabled makes the next enableTextInput send its requests
     * even for an unchanged rectangle.
     */
    @Override
    public void disableTextInput() {
        MemorySegment textInput = this.textInput;
        if (textInput == null) {
            throw new UnsupportedOperationException("Closed");
        }

        try {
            // Each request is marshalled with the proxy's own version, read back from libwayland.
            int version = (int) WaylandContext.MH_WL_PROXY_VERSION.invokeExact(textInput);
            WaylandContext.MH_WL_PROXY_MARSHAL_FLAGS_V.invokeExact(textInput, ZWPTextInputManagerV3.OPCODE_DISABLE, MemorySegment.NULL, version, 0);
            WaylandContext.MH_WL_PROXY_MARSHAL_FLAGS_V.invokeExact(textInput, ZWPTextInputManagerV3.OPCODE_COMMIT, MemorySegment.NULL, version, 0);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }

        this.enabled = false;
    }

    /**
     * Sends enable, the cursor rectangle and the change cause, then one commit that applies them
     * together. A repeated call while enabled with the same rectangle sends nothing; the cause is
     * not compared. For example, (10, 20, 1, 16) twice sends one batch, and (11, 20, 1, 16) next
     * sends a full batch again.
     */
    @SuppressWarnings("null")
    @Override
    public void enableTextInput(int cursorX, int cursorY, int width, int height, @NotNull InputChangeCause cause) {
        @Nullable MemorySegment textInput = this.textInput;
        if (textInput == null) {
            throw new UnsupportedOperationException("Closed");
        }

        if (this.enabled && (this.prevCX == cursorX) && (this.prevCY == cursorY) && (this.prevCW == width) && (this.prevCH == height)) {
            return;
        }

        try {
            int version = (int) WaylandContext.MH_WL_PROXY_VERSION.invokeExact(textInput);
            WaylandContext.MH_WL_PROXY_MARSHAL_FLAGS_V.invokeExact(textInput, ZWPTextInputManagerV3.OPCODE_ENABLE, MemorySegment.NULL, version, 0);
            WaylandContext.MH_WL_PROXY_MARSHAL_FLAGS_VIIII.invokeExact(textInput, ZWPTextInputManagerV3.OPCODE_CURSOR_RECT, MemorySegment.NULL, version, 0,
                    cursorX, cursorY, width, height);
            // The cause goes on the wire as its protocol enum value from getZWPTextInputV3Ordinal,
            // not as its Java ordinal.
            WaylandContext.MH_WL_PROXY_MARSHAL_FLAGS_VI.invokeExact(textInput, ZWPTextInputManagerV3.OPCODE_SET_TEXT_CHANGE_CAUSE, MemorySegment.NULL,
                    version, 0, cause.getZWPTextInputV3Ordinal());
            WaylandContext.MH_WL_PROXY_MARSHAL_FLAGS_V.invokeExact(textInput, ZWPTextInputManagerV3.OPCODE_COMMIT, MemorySegment.NULL, version, 0);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }

        // The cache is updated only after every request was marshalled without throwing.
        this.enabled = true;
        this.prevCX = cursorX;
        this.prevCY = cursorY;
        this.prevCW = width;
        this.prevCH = height;
    }

    /**
     * Upcall for commit_string. The "?s" signature allows a null string pointer, which reaches the
     * listener as a null String.
     */
    @SuppressWarnings("unused")
    private void onCommitString(MemorySegment data, @NotNull MemorySegment recv, @NotNull MemorySegment str) {
        if (str.equals(MemorySegment.NULL)) {
            this.listener.commitText(null);
        } else {
            // The native pointer arrives as a zero-length segment, so reinterpret gives it a
            // 4096-byte bound, and getString reads UTF-8 up to the terminating NUL within that
            // bound.
            this.listener.commitText(str.reinterpret(4096L).getString(0L));
        }
    }

    /**
     * Upcall for delete_surrounding_text; the two unsigned counts are passed through unchanged as
     * Java ints.
     */
    @SuppressWarnings("unused")
    private void onDeleteSurroundingText(MemorySegment data, @NotNull MemorySegment recv, int beforeLen, int afterLen) {
        this.listener.deleteSurroundingText(beforeLen, afterLen);
    }

    /**
     * Upcall for done. The serial is dropped, and the listener only learns that the pending events
     * are complete.
     */
    @SuppressWarnings("unused")
    private void onDone(MemorySegment data, @NotNull MemorySegment recv, int serial) {
        this.listener.done();
    }

    /**
     * Upcall for leave; the surface argument is ignored.
     */
    @SuppressWarnings("unused")
    private void onLeave(MemorySegment data, @NotNull MemorySegment recv, @Nullable MemorySegment surface) {
        this.listener.leave();
    }

    /**
     * Upcall for preedit_string. A NULL string pointer becomes null, and both cursor positions are
     * forwarded unchanged.
     */
    @SuppressWarnings("unused")
    private void onPreeditString(MemorySegment data, @NotNull MemorySegment recv, @NotNull MemorySegment str, int cursorBegin, int cursorEnd) {
        if (str.equals(MemorySegment.NULL)) {
            this.listener.preeditText(null, cursorBegin, cursorEnd);
        } else {
            this.listener.preeditText(str.reinterpret(4096L).getString(0L), cursorBegin, cursorEnd);
        }
    }

    /**
     * Swaps the target of all later event upcalls. A null listener is rejected with
     * NullPointerException, and any call after close throws.
     */
    @Override
    public void setCallback(@NotNull IMEListener listener) {
        if (this.textInput == null) {
            throw new UnsupportedOperationException("Closed");
        }

        this.listener = Objects.requireNonNull(listener);
    }
}
