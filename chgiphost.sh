#!/bin/sh
# Starts the host name and IP address change on $ORACLE_HOME; build it first with mvn -B package.
exec java ${ORACLE_HOME+"-DORACLE_HOME=$ORACLE_HOME"} -cp "$(dirname "$0")/target/classes" oracle.chgip.StartUp "$@"
