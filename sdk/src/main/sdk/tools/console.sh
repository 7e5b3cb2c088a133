#!/bin/sh
# Runs a console command: console.sh <command> [options]
TOOLS="$(cd "$(dirname "$0")" && pwd)"
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Dlog4j.configuration="file:$TOOLS/console-log4j.properties" -Dconsole.log.dir="$TOOLS/log" \
  -cp "$TOOLS/lib/cmd/*" com.sap.jpaas.infrastructure.console.ConsoleMain "$@"
