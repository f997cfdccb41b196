/*
 * Checks JXKBWayland under GLFW's X11 platform: key names from the X server's keymap, Shift picked
 * up only after synchronize, the Wayland-only calls refused, the null platform refused, close
 * being repeatable, and memory staying flat over many open and close cycles. The AfterEach
 * terminates GLFW after every test, so each test starts from an uninitialised GLFW.
 */
package org.selsavo.jxkbwayland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * JXKBWayland as a GLFW program uses it on X11, under the Xvfb that with-displays.sh starts.
 */
class X11Test {

    static JXKBWayland start(int platform) {
        // The platform hint only takes effect when set before glfwInit.
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, platform);
        assertTrue(GLFW.glfwInit());
        return new JXKBWayland();
    }

    @AfterEach
    void terminate() {
        GLFW.glfwTerminate();
    }

    @Test
    void namesKeysAndFollowsShiftAfterSynchronize() throws Exception {
        try (JXKBWayland xkb = start(GLFW.GLFW_PLATFORM_X11)) {
            assertEquals("q", xkb.getKeyName(16));
            assertEquals("F12", xkb.getKeyName(88));
            assertEquals("q", xkb.getKeyName(16, JXKBWayland.Keysym.CHARACTER));

            // xdotool holds Shift_L for as long as it lives.
            Process shift = new ProcessBuilder("xdotool", "keydown", "Shift_L", "sleep", "30", "keyup", "Shift_L").start();
            try {
                // xdotool presses Shift on its own schedule, so this retries every 20 ms for up to
                // ten seconds; synchronize re-reads the modifier state each round, since on X11
                // nothing else updates it here.
                long end = System.nanoTime() + 10_000_000_000L;
                do {
                    Thread.sleep(20);
                    xkb.synchronize();
                } while (!"Q".equals(xkb.getKeyName(16, JXKBWayland.Keysym.CHARACTER)) && System.nanoTime() < end);
                assertEquals("Q", xkb.getKeyName(16, JXKBWayland.Keysym.CHARACTER));
                // getKeyName without a Keysym follows the modifiers too: code 2 is named exclam
                // while Shift is held.
                assertEquals("exclam", xkb.getKeyName(2));
            } finally {
                // Ending xdotool ends the Shift hold before the context is closed.
                shift.destroy();
                shift.waitFor();
            }
        }
    }

    @Test
    void keyCallbackAndTextInputAreWaylandOnly() throws Exception {
        try (JXKBWayland xkb = start(GLFW.GLFW_PLATFORM_X11)) {
            // On X11 both calls throw rather than return null.
            assertThrows(UnsupportedEnvironmentException.class, () -> xkb.setKeyCallback(new WaylandTest.Recorder()));
            assertThrows(UnsupportedEnvironmentException.class, xkb::getTextInput);
        }
    }

    @Test
    void nullPlatformIsUnsupported() {
        // glfwInit itself succeeds here, so the exception comes from the JXKBWayland constructor.
        assertThrows(UnsupportedOperationException.class, () -> start(GLFW.GLFW_PLATFORM_NULL));
    }

    @Test
    void closedContextClosesOnceAndNamesNoKeys() throws Exception {
        JXKBWayland xkb = start(GLFW.GLFW_PLATFORM_X11);
        xkb.close();
        // A second close is harmless, but any later use throws.
        xkb.close();
        assertThrows(UnsupportedOperationException.class, () -> xkb.getKeyName(16));
    }

    /** The process's resident memory in KiB, as /proc/self/status gives it. */
    static long residentKiB() throws IOException {
        // A line such as "VmRSS:   123456 kB" becomes 123456 once non-digits are stripped; with no
        // such line the sum is 0.
        return Files.readAllLines(Path.of("/proc/self/status")).stream().filter(line -> line.startsWith("VmRSS:"))
                .mapToLong(line -> Long.parseLong(line.replaceAll("\\D", ""))).sum();
    }

    @Test
    void closeReleasesTheKeymapAndItsState() throws Exception {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
        assertTrue(GLFW.glfwInit());
        // Each keymap with its state and context takes about 60 KiB, so 300 of them left behind
        // would grow every batch by some 18 MiB. The least growth of three batches leaves out the
        // JVM's own warming up.
        long least = Long.MAX_VALUE;
        for (int batch = 0; batch < 3; batch++) {
            long before = residentKiB();
            for (int i = 0; i < 300; i++) {
                try (JXKBWayland xkb = new JXKBWayland()) {
                    assertEquals("q", xkb.getKeyName(16));
                }
            }
            least = Math.min(least, residentKiB() - before);
        }
        // 300 leaked keymaps at about 60 KiB each would add some 18000 KiB, well above this 8192
        // KiB bound.
        assertTrue(least < 8 * 1024, "grew by " + least + " KiB");
    }
}
