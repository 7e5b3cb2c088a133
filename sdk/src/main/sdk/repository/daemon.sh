#!/bin/sh
# Starts the local server in the foreground: daemon.sh console
# Settings come from props.ini: the lines before the jvm marker are the server's arguments,
# the lines after it are JVM options; lines starting with # are comments.
if [ "$1" != "console" ]; then
  echo "Usage: daemon.sh console" >&2
  exit 1
fi
cd "$(dirname "$0")" || exit 1
set -f
ARGS=""
JVM=""
part=args
while IFS= read -r line || [ -n "$line" ]; do
  case "$line" in
    "#jvm") part=jvm ;;
    "#"*|"") ;;
    *) if [ $part = jvm ]; then JVM="$JVM $line"; else ARGS="$ARGS $line"; fi ;;
  esac
done < props.ini
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" $JVM -cp "lib/*" standin.localserver.LocalServerMain $ARGS
