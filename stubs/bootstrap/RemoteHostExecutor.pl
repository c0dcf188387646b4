#!/bin/sh
# Stand-in for RemoteHostExecutor.pl, the script of the shipped opatchauto that the database
# support runs with a home's perl on a (remote) host, from <home>/OPatch/auto/database/bin (link
# this file there), to run a Java handler of the home: it runs the class named by
# -JVM_HANDLER=<class> (dots or slashes) with the other arguments, each -<name>=<value> given as
# -<name> <value>, with ORACLE_HOME, OPatch.ORACLE_HOME and OPatchAuto.HOME the home it is linked
# into, and exits with its code. Each call is appended to <home>/remotehostexecutor_calls.log.
root=$(cd "$(dirname "$(readlink -f "$0")")/../.." && pwd)
home=$(cd "$(dirname "$0")/../../../.." && pwd)
echo "RemoteHostExecutor.pl $*" >> "$home/remotehostexecutor_calls.log"
handler=
n=$#
while [ $n -gt 0 ]; do
  a=$1; shift; n=$((n - 1))
  case "$a" in
    -JVM_HANDLER=*) handler=$(echo "${a#*=}" | tr '/' '.') ;;
    -*=*) set -- "$@" "${a%%=*}" "${a#*=}" ;;
    *) set -- "$@" "$a" ;;
  esac
done
exec java -DORACLE_HOME="$home" -DOPatch.ORACLE_HOME="$home" -DOPatchAuto.HOME="$home" \
  -cp "$root/target/patching-tools.jar:$(cat "$root/target/classpath.txt")" "$handler" "$@"
