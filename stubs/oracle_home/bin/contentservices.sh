#!/bin/sh
# Stands in for the installed home's own content services tool: logs the values it is given, and
# fails when it gets no database connect string (its placeholder left unfilled).
case "$2" in %*%) exit 1;; esac
echo "contentservices $*" >> tools.log
