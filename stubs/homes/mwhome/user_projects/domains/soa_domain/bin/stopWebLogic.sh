#!/bin/sh
# Stand-in for the domain's stopWebLogic script: records the call in the domain's calls.log.
echo "stopWebLogic $*" >> "$(dirname "$0")/../calls.log"
echo "stopWebLogic: done"
