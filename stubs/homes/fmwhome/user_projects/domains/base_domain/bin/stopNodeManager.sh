#!/bin/sh
# Stand-in for the domain's stopNodeManager.sh, which stops the node manager: the servers can't run
# here. It appends its name and arguments to the domain's call record calls.log and says it is done.
echo "stopNodeManager.sh $*" >> "$(dirname "$0")/../calls.log"
echo "Node manager stopped"
