#!/bin/sh
# Stand-in for the home's clone/bin/clone.pl ORACLE_BASE=<base> ORACLE_HOME=<home> ... (run through
# the home's perl): registers the copied home ORACLE_HOME in the central inventory of its
# oraInst.loc with this build's installer (OUIInstaller -clone, on the classpath bin/opatchauto
# exports as OPATCHAUTO_CLASSPATH) and prints what it did. Appends each call to the home's
# clone_calls.log.
for a in "$@"; do case "$a" in ORACLE_HOME=*) oh="${a#ORACLE_HOME=}" ;; esac; done
echo "clone.pl $*" >> "$oh/clone_calls.log"
echo "Starting to clone the Oracle home $oh"
java -cp "$OPATCHAUTO_CLASSPATH" oracle.sysman.nextgen.OUIInstaller -clone "$oh" || exit $?
echo "The cloning of $oh was successful."
