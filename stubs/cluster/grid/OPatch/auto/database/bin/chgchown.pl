#!/bin/sh
# Stand-in for the home's chgchown.pl <home> <folder>: makes the folder (the parent of a clone
# home) and gives it the owner and group of the home. Appends each call to the home's
# chgchown_calls.log.
echo "chgchown.pl $*" >> "$1/chgchown_calls.log"
mkdir -p "$2" && chown "$(stat -c %u:%g "$1")" "$2"
