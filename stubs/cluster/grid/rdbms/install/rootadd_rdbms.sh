#!/bin/sh
# Stand-in for rootadd_rdbms.sh of the sample home (run as root after the binaries are patched:
# it sets the owner and mode of the root-owned files); nothing to set here (exit code 0). Every
# call is appended to the home's rootadd_rdbms_calls.log.
home="$(cd "$(dirname "$0")/../.." && pwd)"
echo "rootadd_rdbms.sh $*" >> "$home/rootadd_rdbms_calls.log"
