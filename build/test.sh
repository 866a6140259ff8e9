#!/usr/bin/env bash
# Installs what is missing, builds the app and runs its tests under Robolectric.
set -e
cd "$(dirname "$0")/.."
bash build/install.sh
mvn -B test "$@"
