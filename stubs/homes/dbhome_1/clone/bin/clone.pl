#!/bin/sh
# Stand-in for the home's clone/bin/clone.pl ORACLE_BASE=<base> ORACLE_HOME=<home> ... (run through
# the home's perl): registers the copied home ORACLE_HOME in the central inventory of its
# oraInst.loc with this build's installer (OUIInstaller -clone, on the classpath bin/opatchauto
# exports as OPATCHAUTO_CLASSPATH), writes the clone's root.sh (which appends its calls to the
# clone's root_calls.log) and prints what it did. Appends each call to the home's clone_calls.log.
for a in "$@"; do case "$a" in ORACLE_HOME=*) oh="${a#ORACLE_HOME=}" ;; esac; done
echo "clone.pl $*" >> "$oh/clone_calls.log"
echo "Starting to clone the Oracle home $oh"
java -cp "$OPATCHAUTO_CLASSPATH" oracle.sysman.nextgen.OUIInstaller -clone "$oh" || exit $?
printf '#!/bin/sh\necho "root.sh $*" >> "$(dirname "$0")/root_calls.log"\n' > "$oh/root.sh" && chmod +x "$oh/root.sh"
echo "The cloning of $oh was successful."
