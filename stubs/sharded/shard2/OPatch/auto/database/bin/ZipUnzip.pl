#!/bin/sh
# Stand-in for the zip tool of the home's opatchauto scripts (run through the home's perl):
# "zip <folder> <zip file>" packs the folder under its own name, "unzip <zip file> <folder>"
# unpacks the zip into the folder (with the JDK's jar). Each call is appended to the home's
# ZipUnzip_calls.log.
home="$(cd "$(dirname "$0")/../../../.." && pwd)"
echo "ZipUnzip.pl $*" >> "$home/ZipUnzip_calls.log"
case "$1" in
  zip) d="$(cd "$(dirname "$2")" && pwd)" && jar cfM "$3" -C "$d" "$(basename "$2")" ;;
  unzip) mkdir -p "$3" && cd "$3" && jar xf "$2" ;;
  *) echo "usage: ZipUnzip.pl zip|unzip <from> <to>"; exit 1 ;;
esac
