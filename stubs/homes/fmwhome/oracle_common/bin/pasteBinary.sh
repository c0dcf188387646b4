#!/bin/sh
# Stand-in for the home's pasteBinary.sh (the cloning tool). It appends its arguments to the home's call
# record clone-calls.log.
echo "pasteBinary.sh $*" >> "$(dirname "$0")/../../clone-calls.log"
