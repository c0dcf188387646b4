#!/bin/sh
# Stand-in for the domain's startWebLogic script: records the call in the domain's calls.log.
echo "startWebLogic $*" >> "$(dirname "$0")/../calls.log"
echo "startWebLogic: done"
