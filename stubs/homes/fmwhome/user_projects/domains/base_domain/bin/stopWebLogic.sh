#!/bin/sh
# Stand-in for the domain's stopWebLogic.sh, which stops the admin server: the servers can't run
# here. It appends its name and arguments to the domain's call record calls.log and says it is done.
echo "stopWebLogic.sh $*" >> "$(dirname "$0")/../calls.log"
echo "Server AdminServer stopped (SHUTDOWN)"
