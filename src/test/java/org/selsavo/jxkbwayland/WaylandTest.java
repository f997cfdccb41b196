package org.selsavo.jxkbwayland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * JXKBWayland and LinuxFFMKeys as a GLFW program uses them on the headless sway that
 * with-displays.sh starts, typed at by the stand-ins in stubs/.
 */
class WaylandTest {

    /** Records key events as "focus [keys]", "press N", "release N" and "loss". */
    static class Recorder implements LinuxFFMKeys.LinuxKeyCallback {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onFocusGain(int[] keycodes) {
            this.events.add("focus " + Arrays.toString(keycodes));
        }

        @Override
        public void onFocusLoss() {
            this.events.add("loss");
        }

        @Override
        public void onPress(int keycode) {
            this.events.add("press " + keycode);
        }

        @Override
        public void onRelease(int keycode) {
            this.events.add("release " + keycode);
        }
    }

    /** A running stand-in from stubs/wayland-standin, once it has said "ready". */
    record StandIn(Process process, BufferedReader out) {
        static StandIn start(String... args) throws IOException {
            List<String> command = new ArrayList<>(List.of("stubs/wayland-standin"));
            command.addAll(List.of(args));
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            StandIn standIn = new StandIn(process, new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)));
            assertEquals("ready", standIn.out.readLine());
            return standIn;
        }

        /** Sends "down CODE" or "up CODE" to the keyboard and waits until the compositor has it. */
        void send(String command) throws IOException {
            this.process.getOutputStream().write((command + "\n").getBytes(StandardCharsets.UTF_8));
            this.process.getOutputStream().flush();
            assertEquals("ok", this.out.readLine());
        }

        void stop() throws InterruptedException {
            this.process.destroy();
            this.process.waitFor();
        }
    }

    private final List<StandIn> standIns = new ArrayList<>();
    private StandIn keyboard;
    private long window;

    @BeforeEach
    void startKeyboard() throws IOException {
        // The keyboard must exist before the library binds the seat.
        this.keyboard = StandIn.start("keyboard", "de");
        this.standIns.add(this.keyboard);
    }

    @AfterEach
    void stop() throws InterruptedException {
        GLFW.glfwTerminate();
        for (StandIn standIn : this.standIns) {
            standIn.stop();
        }
    }

    private void startGlfw() {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_WAYLAND);
        assertTrue(GLFW.glfwInit());
        this.window = GLFW.glfwCreateWindow(320, 240, "jXKBWayland test", 0L, 0L);
        assertNotEquals(0L, this.window);
        GLFW.glfwMakeContextCurrent(this.window);
    }

    /** The first buffer swap maps the window; sway then gives it keyboard focus. */
    private void mapAndFocus() throws InterruptedException {
        GLFW.glfwSwapBuffers(this.window);
        pollUntil(() -> GLFW.glfwGetWindowAttrib(this.window, GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE);
    }

    private static void pollUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out waiting for the compositor");
            GLFW.glfwPollEvents();
            Thread.sleep(10);
        }
    }

    @Test
    void namesKeysFromTheCompositorsKeymapAndModifiers() throws Exception {
        this.startGlfw();
        try (JXKBWayland xkb = new JXKBWayland()) {
            assertNull(xkb.getKeyName(16));
            this.mapAndFocus();
            pollUntil(() -> xkb.getKeyName(21) != null);
            assertEquals("z", xkb.getKeyName(21));
            assertEquals("q", xkb.getKeyName(16, JXKBWayland.Keysym.CHARACTER));

            this.keyboard.send("down 42");
            pollUntil(() -> "Q".equals(xkb.getKeyName(16, JXKBWayland.Keysym.CHARACTER)));
            this.keyboard.send("up 42");
        }
    }

    @Test
    void keyCallbackReceivesFocusPressAndRelease() throws Exception {
        this.startGlfw();
        Recorder recorder = new Recorder();
        try (JXKBWayland xkb = new JXKBWayland()) {
            xkb.setKeyCallback(recorder);
            // A key held before focus arrives comes with the focus.
            this.keyboard.send("down 42");
            this.mapAndFocus();
            pollUntil(() -> !recorder.events.isEmpty());
            this.keyboard.send("down 30");
            this.keyboard.send("up 30");
            this.keyboard.send("up 42");
            pollUntil(() -> recorder.events.size() >= 4);
        }
        assertEquals(List.of("focus [42]", "press 30", "release 30", "release 42"), recorder.events);

        // A key typed after close, while the window keeps its focus, reaches GLFW alone.
        this.keyboard.send("down 30");
        pollUntil(() -> GLFW.glfwGetKey(this.window, GLFW.GLFW_KEY_A) == GLFW.GLFW_PRESS);
        this.keyboard.send("up 30");
        assertEquals(4, recorder.events.size());
    }

    @Test
    void linuxFFMKeysReceivesAndNamesKeys() throws Exception {
        this.startGlfw();
        Recorder recorder = new Recorder();
        try (LinuxFFMKeys keys = new LinuxFFMKeys(recorder)) {
            this.mapAndFocus();
            // The library's own keyboard is bound a poll later than GLFW's.
            pollUntil(() -> !recorder.events.isEmpty());
            this.keyboard.send("down 21");
            this.keyboard.send("up 21");
            pollUntil(() -> recorder.events.contains("release 21"));
            assertTrue(recorder.events.contains("press 21"));
            assertEquals("z", keys.getKeyName(21));
        }
    }

    @Test
    void textInputDeliversTheInputMethodsText() throws Exception {
        // sway sends enter to a text input only if the input method came first.
        this.standIns.add(StandIn.start("ime", "vor", "1", "2", "übergeben", "3", "4"));
        this.startGlfw();
        List<String> received = new CopyOnWriteArrayList<>();
        WaylandTextInput textInput;
        try (JXKBWayland xkb = new JXKBWayland()) {
            // The text input must exist before the window's first buffer swap.
            pollUntil(() -> {
                try {
                    return xkb.getTextInput() != null;
                } catch (UnsupportedEnvironmentException e) {
                    throw new AssertionError(e);
                }
            });
            textInput = xkb.getTextInput();
            assertNotNull(textInput);
            textInput.setCallback(new WaylandTextInput.IMEListener() {
                @Override
                public void commitText(String text) {
                    received.add("commit " + text);
                }

                @Override
                public void deleteSurroundingText(int beforeLength, int afterLength) {
                    received.add("delete " + beforeLength + " " + afterLength);
                }

                @Override
                public void done() {
                    received.add("done");
                }

                @Override
                public void leave() {
                    received.add("leave");
                }

                @Override
                public void preeditText(String text, int cursorBegin, int cursorEnd) {
                    received.add("preedit " + text + " " + cursorBegin + " " + cursorEnd);
                }
            });
            this.mapAndFocus();
            textInput.enableTextInput(10, 20, 30, 40);
            pollUntil(() -> received.contains("done"));
            // sway activates the input method once for GLFW's own text input too, and relays both
            // answers to the newest text input, the library's.
            assertEquals(List.of("preedit vor 1 2", "commit übergeben", "delete 3 4", "done"), received.subList(0, 4));

            // A second window takes the focus, and with it the text input's.
            long other = GLFW.glfwCreateWindow(320, 240, "jXKBWayland second window", 0L, 0L);
            GLFW.glfwMakeContextCurrent(other);
            GLFW.glfwSwapBuffers(other);
            pollUntil(() -> received.contains("leave"));
            textInput.disableTextInput();
        }
        // Closing JXKBWayland closes its text input too.
        assertThrows(UnsupportedOperationException.class, () -> textInput.enableTextInput(10, 20, 30, 40));
    }
}
