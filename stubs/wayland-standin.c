/*
 * Stand-ins for the devices and host programs that a headless Wayland compositor lacks; the
 * library's tests and its example type with them. Not part of the library.
 *
 *   wayland-standin keyboard LAYOUT
 *     A keyboard device: a zwp_virtual_keyboard_v1 with the keymap that libxkbcommon makes from
 *     LAYOUT (rules evdev). Prints "ready", then reads lines "down CODE" and "up CODE" (evdev key
 *     codes) from standard input, sends each key and the modifiers that its xkb_state then gives,
 *     and prints "ok". It stays until standard input ends.
 *
 *   wayland-standin ime PREEDIT CURSOR_BEGIN CURSOR_END COMMIT BEFORE AFTER
 *     An input method: a zwp_input_method_v2 on the seat. Prints "ready"; after each activate,
 *     once the done event follows, it sets PREEDIT with its cursor, commits the string COMMIT,
 *     deletes BEFORE and AFTER bytes of surrounding text and commits. It runs until it is killed
 *     or the compositor goes away.
 *
 * Both protocols are wlroots' own, so their interface tables are written out here.
 */
#define _GNU_SOURCE
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <sys/mman.h>
#include <wayland-client.h>
#include <xkbcommon/xkbcommon.h>

static const struct wl_interface *no_types[] = { NULL, NULL, NULL, NULL };

static const struct wl_interface zwp_virtual_keyboard_v1_interface;
static const struct wl_interface *create_keyboard_types[] = { &wl_seat_interface, &zwp_virtual_keyboard_v1_interface };
static const struct wl_message keyboard_manager_requests[] = {
    { "create_virtual_keyboard", "on", create_keyboard_types },
};
static const struct wl_interface zwp_virtual_keyboard_manager_v1_interface = {
    "zwp_virtual_keyboard_manager_v1", 1, 1, keyboard_manager_requests, 0, NULL,
};
static const struct wl_message keyboard_requests[] = {
    { "keymap", "uhu", no_types },
    { "key", "uuu", no_types },
    { "modifiers", "uuuu", no_types },
    { "destroy", "", no_types },
};
static const struct wl_interface zwp_virtual_keyboard_v1_interface = {
    "zwp_virtual_keyboard_v1", 1, 4, keyboard_requests, 0, NULL,
};

static const struct wl_interface zwp_input_method_v2_interface;
static const struct wl_interface *get_input_method_types[] = { &wl_seat_interface, &zwp_input_method_v2_interface };
static const struct wl_message input_method_manager_requests[] = {
    { "get_input_method", "on", get_input_method_types },
    { "destroy", "", no_types },
};
static const struct wl_interface zwp_input_method_manager_v2_interface = {
    "zwp_input_method_manager_v2", 1, 2, input_method_manager_requests, 0, NULL,
};
/* The popup surface and keyboard grab are never asked for, so their types stay empty. */
static const struct wl_message input_method_requests[] = {
    { "commit_string", "s", no_types },
    { "set_preedit_string", "sii", no_types },
    { "delete_surrounding_text", "uu", no_types },
    { "commit", "u", no_types },
    { "get_input_popup_surface", "no", no_types },
    { "grab_keyboard", "n", no_types },
    { "destroy", "", no_types },
};
static const struct wl_message input_method_events[] = {
    { "activate", "", no_types },
    { "deactivate", "", no_types },
    { "surrounding_text", "suu", no_types },
    { "text_change_cause", "u", no_types },
    { "content_type", "uu", no_types },
    { "done", "", no_types },
    { "unavailable", "", no_types },
};
static const struct wl_interface zwp_input_method_v2_interface = {
    "zwp_input_method_v2", 1, 7, input_method_requests, 7, input_method_events,
};

static struct wl_seat *seat;
static struct wl_proxy *keyboard_manager, *input_method_manager;

static void global_add(void *data, struct wl_registry *registry, uint32_t name, const char *interface, uint32_t version) {
    if (!seat && strcmp(interface, "wl_seat") == 0) {
        seat = wl_registry_bind(registry, name, &wl_seat_interface, 1);
    } else if (strcmp(interface, zwp_virtual_keyboard_manager_v1_interface.name) == 0) {
        keyboard_manager = wl_registry_bind(registry, name, &zwp_virtual_keyboard_manager_v1_interface, 1);
    } else if (strcmp(interface, zwp_input_method_manager_v2_interface.name) == 0) {
        input_method_manager = wl_registry_bind(registry, name, &zwp_input_method_manager_v2_interface, 1);
    }
}

static void global_remove(void *data, struct wl_registry *registry, uint32_t name) {
}

static const struct wl_registry_listener registry_listener = { global_add, global_remove };

static int fail(const char *what) {
    fprintf(stderr, "wayland-standin: %s\n", what);
    return 1;
}

static int run_keyboard(struct wl_display *display, const char *layout) {
    if (!keyboard_manager) {
        return fail("the compositor has no zwp_virtual_keyboard_manager_v1");
    }
    struct xkb_context *context = xkb_context_new(XKB_CONTEXT_NO_FLAGS);
    struct xkb_rule_names names = { .rules = "evdev", .layout = layout };
    struct xkb_keymap *keymap = context ? xkb_keymap_new_from_names(context, &names, XKB_KEYMAP_COMPILE_NO_FLAGS) : NULL;
    if (!keymap) {
        return fail("libxkbcommon cannot make a keymap of that layout");
    }
    struct xkb_state *state = xkb_state_new(keymap);
    char *text = xkb_keymap_get_as_string(keymap, XKB_KEYMAP_FORMAT_TEXT_V1);
    size_t size = strlen(text) + 1;
    int fd = memfd_create("keymap", MFD_CLOEXEC);
    if (fd < 0 || write(fd, text, size) != (ssize_t) size) {
        return fail("cannot write the keymap to a memfd");
    }

    struct wl_proxy *keyboard = wl_proxy_marshal_flags(keyboard_manager, 0, &zwp_virtual_keyboard_v1_interface, 1, 0, seat, NULL);
    wl_proxy_marshal_flags(keyboard, 0, NULL, 1, 0, WL_KEYBOARD_KEYMAP_FORMAT_XKB_V1, fd, (uint32_t) size);
    if (wl_display_roundtrip(display) < 0) {
        return fail("the compositor refused the keyboard");
    }
    printf("ready\n");
    fflush(stdout);

    char line[64], word[16];
    unsigned code;
    while (fgets(line, sizeof line, stdin)) {
        if (sscanf(line, "%15s %u", word, &code) != 2 || (strcmp(word, "down") != 0 && strcmp(word, "up") != 0)) {
            fprintf(stderr, "wayland-standin: not a command: %s", line);
            continue;
        }
        int down = strcmp(word, "down") == 0;
        struct timespec now;
        clock_gettime(CLOCK_MONOTONIC, &now);
        uint32_t time = (uint32_t) (now.tv_sec * 1000 + now.tv_nsec / 1000000);
        wl_proxy_marshal_flags(keyboard, 1, NULL, 1, 0, time, code, down ? WL_KEYBOARD_KEY_STATE_PRESSED : WL_KEYBOARD_KEY_STATE_RELEASED);
        xkb_state_update_key(state, code + 8, down ? XKB_KEY_DOWN : XKB_KEY_UP);
        wl_proxy_marshal_flags(keyboard, 2, NULL, 1, 0,
                xkb_state_serialize_mods(state, XKB_STATE_MODS_DEPRESSED),
                xkb_state_serialize_mods(state, XKB_STATE_MODS_LATCHED),
                xkb_state_serialize_mods(state, XKB_STATE_MODS_LOCKED),
                xkb_state_serialize_layout(state, XKB_STATE_LAYOUT_EFFECTIVE));
        if (wl_display_roundtrip(display) < 0) {
            return fail("lost the compositor");
        }
        printf("ok\n");
        fflush(stdout);
    }
    wl_proxy_marshal_flags(keyboard, 3, NULL, 1, WL_MARSHAL_FLAG_DESTROY);
    wl_display_roundtrip(display);
    return 0;
}

struct input_method {
    char **argv;
    uint32_t done_count;
    int activated;
    int unavailable;
};

static void im_activate(void *data, struct wl_proxy *im) {
    ((struct input_method *) data)->activated = 1;
}

static void im_ignore(void *data, struct wl_proxy *im) {
}

static void im_surrounding_text(void *data, struct wl_proxy *im, const char *text, uint32_t cursor, uint32_t anchor) {
}

static void im_one_value(void *data, struct wl_proxy *im, uint32_t value) {
}

static void im_two_values(void *data, struct wl_proxy *im, uint32_t hint, uint32_t purpose) {
}

static void im_done(void *data, struct wl_proxy *im) {
    struct input_method *method = data;
    method->done_count++;
    if (!method->activated) {
        return;
    }
    method->activated = 0;
    char **argv = method->argv;
    wl_proxy_marshal_flags(im, 1, NULL, 1, 0, argv[0], atoi(argv[1]), atoi(argv[2]));
    wl_proxy_marshal_flags(im, 0, NULL, 1, 0, argv[3]);
    wl_proxy_marshal_flags(im, 2, NULL, 1, 0, (uint32_t) atoi(argv[4]), (uint32_t) atoi(argv[5]));
    wl_proxy_marshal_flags(im, 3, NULL, 1, 0, method->done_count);
}

static void im_unavailable(void *data, struct wl_proxy *im) {
    ((struct input_method *) data)->unavailable = 1;
}

static const struct {
    void (*activate)(void *, struct wl_proxy *);
    void (*deactivate)(void *, struct wl_proxy *);
    void (*surrounding_text)(void *, struct wl_proxy *, const char *, uint32_t, uint32_t);
    void (*text_change_cause)(void *, struct wl_proxy *, uint32_t);
    void (*content_type)(void *, struct wl_proxy *, uint32_t, uint32_t);
    void (*done)(void *, struct wl_proxy *);
    void (*unavailable)(void *, struct wl_proxy *);
} input_method_listener = { im_activate, im_ignore, im_surrounding_text, im_one_value, im_two_values, im_done, im_unavailable };

static int run_input_method(struct wl_display *display, char **argv) {
    if (!input_method_manager) {
        return fail("the compositor has no zwp_input_method_manager_v2");
    }
    struct input_method method = { .argv = argv };
    struct wl_proxy *im = wl_proxy_marshal_flags(input_method_manager, 0, &zwp_input_method_v2_interface, 1, 0, seat, NULL);
    wl_proxy_add_listener(im, (void (**)(void)) &input_method_listener, &method);
    if (wl_display_roundtrip(display) < 0 || method.unavailable) {
        return fail("the seat has an input method already");
    }
    printf("ready\n");
    fflush(stdout);
    while (wl_display_dispatch(display) >= 0 && !method.unavailable) {
    }
    return 0;
}

int main(int argc, char **argv) {
    int keyboard = argc == 3 && strcmp(argv[1], "keyboard") == 0;
    if (!keyboard && !(argc == 8 && strcmp(argv[1], "ime") == 0)) {
        fprintf(stderr, "usage: %s keyboard LAYOUT\n       %s ime PREEDIT CURSOR_BEGIN CURSOR_END COMMIT BEFORE AFTER\n", argv[0], argv[0]);
        return 2;
    }
    struct wl_display *display = wl_display_connect(NULL);
    if (!display) {
        return fail("cannot connect to the Wayland display");
    }
    struct wl_registry *registry = wl_display_get_registry(display);
    wl_registry_add_listener(registry, &registry_listener, NULL);
    wl_display_roundtrip(display);
    if (!seat) {
        return fail("the compositor has no wl_seat");
    }
    int status = keyboard ? run_keyboard(display, argv[2]) : run_input_method(display, argv + 2);
    wl_display_disconnect(display);
    return status;
}
