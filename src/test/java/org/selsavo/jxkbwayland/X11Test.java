package org.selsavo.jxkbwayland;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * JXKBWayland as a GLFW program uses it on X11, under the Xvfb that with-displays.sh starts.
 */
class X11Test {

    static JXKBWayland start(int platform) {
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
                long end = System.nanoTime() + 10_000_000_000L;
                do {
                    Thread.sleep(20);
                    xkb.synchronize();
                } while (!"Q".equals(xkb.getKeyName(16, JXKBWayland.Keysym.CHARACTER)) && System.nanoTime() < end);
                assertEquals("Q", xkb.getKeyName(16, JXKBWayland.Keysym.CHARACTER));
                assertEquals("exclam", xkb.getKeyName(2));
            } finally {
                shift.destroy();
                shift.waitFor();
            }
        }
    }

    @Test
    void keyCallbackAndTextInputAreWaylandOnly() throws Exception {
        try (JXKBWayland xkb = start(GLFW.GLFW_PLATFORM_X11)) {
            assertThrows(UnsupportedEnvironmentException.class, () -> xkb.setKeyCallback(new WaylandTest.Recorder()));
            assertThrows(UnsupportedEnvironmentException.class, xkb::getTextInput);
        }
    }

    @Test
    void nullPlatformIsUnsupported() {
        assertThrows(UnsupportedOperationException.class, () -> start(GLFW.GLFW_PLATFORM_NULL));
    }

    @Test
    void closedContextClosesOnceAndNamesNoKeys() throws Exception {
        JXKBWayland xkb = start(GLFW.GLFW_PLATFORM_X11);
        xkb.close();
        xkb.close();
        assertThrows(UnsupportedOperationException.class, () -> xkb.getKeyName(16));
    }
}
