#!/bin/sh
# Stand-in for the home's root.sh (run as root after an install or clone): appends its call to
# the home's root_calls.log.
echo "root.sh $*" >> "$(dirname "$0")/root_calls.log"
