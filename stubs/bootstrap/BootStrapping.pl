#!/bin/sh
# Stand-in for BootStrapping.pl, the bootstrap script of the shipped opatchauto, which the home's
# perl runs from <home>/OPatch/auto/database/bin (link this file there). The shipped script decides
# where opatchauto bootstraps from and prepares it; this one runs the Java handler that decides it,
# com.oracle.glcm.patch.auto.db.utils.PatchVersionReader, on the patch named in patchloc.txt of the
# patchwork folder (PatchVersionReader writes bootstrap.properties there), and exits with its code.
# Reads -GRID_HOME= (default: the home), -GRID_VERSION=, -DETECT_OH= (the home; default: the home
# this file is linked into) and -PATCHWORK_PATH= (default: the home's
# OPatch/auto/dbtmp/bootstrap_<short host name>/patchwork); what follows -ARGS is not read.
# Each call is appended to <home>/bootstrap_calls.log.
root=$(cd "$(dirname "$(readlink -f "$0")")/../.." && pwd)
for a in "$@"; do
  case "$a" in
    -GRID_HOME=*) gh=${a#*=} ;;
    -GRID_VERSION=*) gv=${a#*=} ;;
    -DETECT_OH=*) oh=${a#*=} ;;
    -PATCHWORK_PATH=*) pw=${a#*=} ;;
    -ARGS) break ;;
  esac
done
[ -n "$oh" ] || oh=$(cd "$(dirname "$0")/../../../.." && pwd)
[ -n "$pw" ] || pw="$oh/OPatch/auto/dbtmp/bootstrap_$(hostname | cut -d. -f1 | tr 'A-Z' 'a-z')/patchwork"
echo "BootStrapping.pl $*" >> "$oh/bootstrap_calls.log"
exec java -DOPatch.ORACLE_HOME="$oh" -DOPatchauto.GRID_HOME="${gh:-$oh}" -DOPatchauto.GRID_VERSION="$gv" \
  -DOPatchauto.PATCHWORK_PATH="$pw" -cp "$root/target/patching-tools.jar:$(cat "$root/target/classpath.txt")" \
  com.oracle.glcm.patch.auto.db.utils.PatchVersionReader "$(cat "$pw/patchloc.txt")"
