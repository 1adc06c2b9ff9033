#!/bin/bash
# Makes blank placeholder images (transparent, or one flat colour) with ImageMagick and adds them
# to the resource archive with tools/add-resource.sh.
# Usage: tools/make-placeholder.sh NAME WxH[:COLOUR] [NAME WxH[:COLOUR] ...]
#   e.g. tools/make-placeholder.sh images/play.png 48x48 images/info.png 247x150:#203050
set -e
tools="$(cd "$(dirname "$0")" && pwd)"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
args=()
while [ $# -ge 2 ]; do
  size=${2%%:*} colour=none
  [ "$size" = "$2" ] || colour=${2#*:}
  file="$tmp/${#args[@]}.${1##*.}"
  convert -size "$size" "xc:$colour" "$( [ "${1##*.}" = png ] && echo png32: )$file"
  args+=("$1" "$file")
  shift 2
done
"$tools/add-resource.sh" "${args[@]}"
