#!/bin/sh
# Stand-in for the home's RemoteHostExecutor.pl (run through the home's perl as the home owner):
# runs the class named by -JVM_HANDLER= (with / or .) with the other arguments in a JVM of this
# build (the classpath bin/opatchauto exports as OPATCHAUTO_CLASSPATH). Appends each call to the
# home's RemoteHostExecutor_calls.log.
home="$(cd "$(dirname "$0")/../../../.." && pwd)"
echo "RemoteHostExecutor.pl $*" >> "$home/RemoteHostExecutor_calls.log"
handler=
for a in "$@"; do
  shift
  case "$a" in -JVM_HANDLER=*) handler=$(echo "${a#-JVM_HANDLER=}" | tr / .) ;; *) set -- "$@" "$a" ;; esac
done
exec java -cp "$OPATCHAUTO_CLASSPATH" "$handler" "$@"
