/*
 * Describes an input-method session modelled on the zwp_text_input_v3 Wayland protocol. Callers
 * enable it with a cursor rectangle, receive preedit, commit and delete events through an
 * IMEListener, then disable or close it. ZWPTextInputManagerV3 is the only permitted
 * implementation.
 */
package org.selsavo.jxkbwayland;

import java.io.Closeable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public sealed interface WaylandTextInput extends Closeable permits ZWPTextInputManagerV3 {

    public enum InputChangeCause {
        /**
         * The numbers match the change_cause values of zwp_text_input_v3, so they can be passed to
         * the protocol unchanged.
         */
        INPUT_METHOD(0),
        OTHER(1);

        private final int zwpTextInputV3Ordinal;

        private InputChangeCause(int zwpTextInputV3Ordinal) {
            this.zwpTextInputV3Ordinal = zwpTextInputV3Ordinal;
        }

        public int getZWPTextInputV3Ordinal() {
            return this.zwpTextInputV3Ordinal;
        }
    }

    public interface IMEListener {
        void commitText(@Nullable String text);
        void deleteSurroundingText(int beforeLength, int afterLength);
        void done();
        void leave();
        /**
         * cursorBegin and cursorEnd mark the cursor span within the preedit text, as in the
         * protocol's preedit_string event.
         */
        void preeditText(@Nullable String text, int cursorBegin, int cursorEnd);
    }

    @Override
    void close();

    void disableTextInput();

    /**
     * The four-argument form records the change as coming from the input method.
     */
    default void enableTextInput(int cursorX, int cursorY, int width, int height) {
        this.enableTextInput(cursorX, cursorY, width, height, InputChangeCause.INPUT_METHOD);
    }

    void enableTextInput(int cursorX, int cursorY, int width, int height, @NotNull InputChangeCause cause);

    void setCallback(@NotNull IMEListener listener);
}
