#!/usr/bin/env bash
# Runs a command under a fresh Xvfb (X11) and a fresh headless sway (Wayland), then stops both.
# The command gets DISPLAY, WAYLAND_DISPLAY and XDG_RUNTIME_DIR; its exit code is the script's.
# Usage: bash with-displays.sh COMMAND [ARG...]
set -eu

run=$(mktemp -d)
xvfb=
sway=
stop() {
    [ -z "$sway" ] || kill "$sway" 2>/dev/null || true
    [ -z "$xvfb" ] || kill "$xvfb" 2>/dev/null || true
    wait 2>/dev/null || true
    rm -rf "$run"
}
trap stop EXIT

# Xvfb picks a free display number and writes it to fd 3.
Xvfb -displayfd 3 -screen 0 640x480x24 -nolisten tcp 3>"$run/display" 2>"$run/xvfb.log" &
xvfb=$!

# sway refuses to run as root, so it runs as nobody in a runtime folder of its own.
mkdir "$run/wl"
chown nobody:nogroup "$run/wl"
chmod 0700 "$run/wl"
printf 'xwayland disable\noutput * resolution 640x480\n' >"$run/sway.config"
chmod 0644 "$run/sway.config"
chmod 0711 "$run"
setpriv --reuid=nobody --regid=nogroup --clear-groups \
    env -i PATH=/usr/bin:/bin HOME="$run/wl" XDG_RUNTIME_DIR="$run/wl" \
    WLR_BACKENDS=headless WLR_LIBINPUT_NO_DEVICES=1 WLR_RENDERER=pixman \
    sway -c "$run/sway.config" >"$run/sway.log" 2>&1 &
sway=$!

socket=
for _ in $(seq 100); do
    [ -n "$socket" ] || socket=$(cd "$run/wl" && ls 2>/dev/null | grep -E '^wayland-[0-9]+$' | head -n 1) || true
    if [ -s "$run/display" ] && [ -n "$socket" ]; then
        break
    fi
    sleep 0.1
done
if [ ! -s "$run/display" ] || [ -z "$socket" ]; then
    echo "with-displays.sh: the display servers did not start" >&2
    cat "$run/xvfb.log" "$run/sway.log" >&2
    exit 1
fi

DISPLAY=":$(head -n 1 "$run/display")" WAYLAND_DISPLAY="$socket" XDG_RUNTIME_DIR="$run/wl" "$@"
