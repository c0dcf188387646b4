#!/bin/sh
# Stand-in for the domain's startManagedWebLogic.sh, which starts a managed server (<server> <admin url>): the servers can't run
# here. It appends its name and arguments to the domain's call record calls.log and says it is done.
echo "startManagedWebLogic.sh $*" >> "$(dirname "$0")/../calls.log"
echo "Server $1 started (RUNNING)"
