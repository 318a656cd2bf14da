#!/bin/sh
# Stands in for the installed home's own web tier configuration tool: logs the values it is given.
echo "webconfig $*" >> tools.log
