#!/usr/bin/env bash
# Starts the app as a phone would, under Robolectric, with the film-card and server stand-ins on this machine.
# Prints what each screen shows and writes target/main-screen.png.
set -e
cd "$(dirname "$0")/.."
bash build/install.sh
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=false "$@"
