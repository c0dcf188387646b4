#!/bin/sh
# Stand-in for the database driver script of opatchauto: the sharded support reads only its owner
# (the owner of the software in this home).
exit 0
