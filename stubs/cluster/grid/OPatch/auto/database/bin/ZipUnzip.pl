#!/bin/sh
# Stand-in for OPatch's ZipUnzip.pl (run by the home's perl; the stand-ins of the sample homes are
# shell scripts): "zip <patch folder> <zip file>" packs the patch folder into the zip file (the
# folder's name its top entry), "unzip <zip file> <folder>" unpacks it into the folder. Each call is
# appended to the home's ZipUnzip_calls.log.
home="$(cd "$(dirname "$0")/../../../.." && pwd)"
echo "ZipUnzip.pl $*" >> "$home/ZipUnzip_calls.log"
case "$1" in
  zip) cd "$(dirname "$2")" && exec zip -qr "$3" "$(basename "$2")" ;;
  unzip) mkdir -p "$3" && exec unzip -qo "$2" -d "$3" ;;
  *) echo "usage: ZipUnzip.pl zip <folder> <zip> | unzip <zip> <folder>" >&2; exit 1 ;;
esac
