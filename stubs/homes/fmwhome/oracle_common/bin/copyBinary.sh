#!/bin/sh
# Stand-in for the home's copyBinary.sh (the cloning tool). It appends its arguments to the home's call
# record clone-calls.log.
echo "copyBinary.sh $*" >> "$(dirname "$0")/../../clone-calls.log"
