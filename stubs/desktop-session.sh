#!/usr/bin/env bash
# Desktop stand-in: runs a command with a virtual display (xvfb-run), a D-Bus session, and XDG folders
# whose default http handler is the browser stand-in (curl, stubs/browser), so that Desktop.browse works.
# Needs Debian's xvfb, xauth, libgtk-3-0, gvfs, gvfs-backends, dbus and curl.
set -euo pipefail
xdg="$(mktemp -d)"
trap 'rm -rf "$xdg"' EXIT
cp -r "$(dirname "$0")/browser/." "$xdg"
XDG_DATA_HOME="$xdg" XDG_CONFIG_HOME="$xdg" dbus-run-session -- xvfb-run -a "$@"
