#!/usr/bin/env bash
# Starts the app: the server stand-in on port 8080 (the settings' baseUrl), then the launcher
# activity under Robolectric, which writes a screenshot of what shows to target/screenshot.png.
set -euo pipefail
cd "$(dirname "$0")"
java stubs/server/ApiServer.java 8080 &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/localhost/8080) 2>/dev/null; do sleep 0.5; done
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
echo "screenshot: target/screenshot.png"
