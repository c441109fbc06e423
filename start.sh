#!/usr/bin/env bash
# Starts the replacement servers in stubs/ (cloud server and third-party web APIs) on this machine and the
# program pointed at them. App folder: $MEMENTOFX_APPDIR, default ~/.mementofx.
set -euo pipefail
cd "$(dirname "$0")"
APPDIR=${MEMENTOFX_APPDIR:-$HOME/.mementofx}
CLOUD_PORT=${CLOUD_PORT:-8765}
WEB_PORT=${WEB_PORT:-8095}
mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
mkdir -p "$APPDIR" "$HOME/.mementofx/logs"
java -cp "$CP" stubs.cloud.CloudServer "$CLOUD_PORT" "$APPDIR/cloud-server" &
java -cp "$CP" stubs.web.WebApisServer "$WEB_PORT" &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
# The program reaches its cloud server through the app folder's config.properties.
CONFIG="$APPDIR/config.properties"
touch "$CONFIG"
sed -i '/^private_server=/d;/^private_server_host=/d' "$CONFIG"
printf 'private_server=true\nprivate_server_host=127.0.0.1:%s\n' "$CLOUD_PORT" >> "$CONFIG"
WEB="http://127.0.0.1:$WEB_PORT"
# exec:java runs the program in Maven's JVM, so these settings reach it as system properties.
mvn -q -B exec:java -Dmementofx.appdir="$APPDIR" \
    -Dautofill.googlebooks.url="$WEB/" -Dautofill.tmdb.url="$WEB/3/" -Dautofill.musicbrainz.url="$WEB/ws/2/" \
    -Dautofill.coverart.url="$WEB/" -Dscripts.github.api.url="$WEB/" -Dupdate.url="$WEB/desktop/update.properties"
