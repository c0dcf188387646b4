#!/bin/sh
# Stand-in for the domain's startWebLogic.sh, which starts the admin server: the servers can't run
# here. It appends its name and arguments to the domain's call record calls.log and says it is done.
echo "startWebLogic.sh $*" >> "$(dirname "$0")/../calls.log"
echo "Server AdminServer started (RUNNING)"
