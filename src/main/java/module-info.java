/**
 * Exports the xkbcommon key-mapping API, built on LWJGL GLFW and logging.
 */
module org.selsavo.jxkbwayland {
    requires static org.jetbrains.annotations;
    requires org.lwjgl.glfw;
    requires org.lwjgl;
    requires java.logging;
    exports org.selsavo.jxkbwayland;
}
