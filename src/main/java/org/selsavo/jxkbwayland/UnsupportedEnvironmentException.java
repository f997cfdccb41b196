/*
 * Checked exception declared by the text-input and key-callback methods for display servers that
 * cannot provide those features.
 */
package org.selsavo.jxkbwayland;

import org.jetbrains.annotations.NotNull;

public class UnsupportedEnvironmentException extends Exception {

    private static final long serialVersionUID = 7268413860356944596L;

    public UnsupportedEnvironmentException(@NotNull String message) {
        super(message);
    }
}
