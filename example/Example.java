import org.lwjgl.glfw.GLFW;
import org.selsavo.jxkbwayland.JXKBWayland;
import org.selsavo.jxkbwayland.UnsupportedEnvironmentException;
import org.selsavo.jxkbwayland.WaylandKeyCallback;
import org.selsavo.jxkbwayland.WaylandTextInput;

/**
 * A short GLFW program that names each key typed into its window, and on Wayland prints the text
 * of the input method too. Arguments, in any order: "x11" or "wayland" to choose GLFW's platform
 * (GLFW chooses otherwise), and a number of seconds to run (until the window is closed otherwise).
 */
public class Example {

    static JXKBWayland xkb;
    static WaylandTextInput textInput;

    static void printKey(int evdevCode) {
        System.out.println("key " + evdevCode + ": " + xkb.getKeyName(evdevCode) + " '" + xkb.getKeyName(evdevCode, JXKBWayland.Keysym.CHARACTER) + "'");
    }

    public static void main(String[] args) throws Exception {
        double seconds = Double.POSITIVE_INFINITY;
        for (String arg : args) {
            switch (arg) {
                case "x11" -> GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_X11);
                case "wayland" -> GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_WAYLAND);
                default -> seconds = Double.parseDouble(arg);
            }
        }
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW cannot start");
        }
        long window = GLFW.glfwCreateWindow(320, 240, "jXKBWayland example", 0L, 0L);
        GLFW.glfwMakeContextCurrent(window);
        // Created before the first buffer swap, so that the text input exists when the window gets focus.
        xkb = new JXKBWayland();
        try {
            xkb.setKeyCallback(new WaylandKeyCallback() {
                @Override
                public void onFocusGain(int[] depressedKeys) {
                    if (textInput != null) {
                        textInput.enableTextInput(0, 0, 320, 240);
                    }
                }

                @Override
                public void onFocusLoss() {
                }

                @Override
                public void onPress(int key) {
                    printKey(key);
                }

                @Override
                public void onRelease(int key) {
                }

                @Override
                public void onRepeat(int key) {
                }
            });
            // The compositor announces its text input manager in the first events, if it has one.
            for (int i = 0; i < 50 && xkb.getTextInput() == null; i++) {
                GLFW.glfwWaitEventsTimeout(0.01);
            }
            textInput = xkb.getTextInput();
            if (textInput != null) {
                textInput.setCallback(new WaylandTextInput.IMEListener() {
                    @Override
                    public void commitText(String text) {
                        System.out.println("commit: " + text);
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
                    public void preeditText(String text, int cursorBegin, int cursorEnd) {
                        System.out.println("preedit: " + text);
                    }
                });
            }
        } catch (UnsupportedEnvironmentException e) {
            // X11: GLFW's scancodes are XKB keycodes, evdev codes plus 8.
            GLFW.glfwSetKeyCallback(window, (w, key, scancode, action, mods) -> {
                if (action == GLFW.GLFW_PRESS) {
                    xkb.synchronize();
                    printKey(scancode - 8);
                }
            });
        }
        GLFW.glfwSwapBuffers(window);
        double end = GLFW.glfwGetTime() + seconds;
        while (!GLFW.glfwWindowShouldClose(window) && GLFW.glfwGetTime() < end) {
            GLFW.glfwWaitEventsTimeout(0.1);
        }
        xkb.close();
        GLFW.glfwTerminate();
    }
}
