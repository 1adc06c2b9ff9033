#!/bin/bash
# Adds files to the game's resource archive, read by ResourceArchive: the index src/main/resources/data
# (entry count, block size, then per entry its name and absolute offset) and one block file data.N per
# entry, holding the whole file. A name already in the index gets its block file replaced.
# Usage: tools/add-resource.sh NAME FILE [NAME FILE ...]    e.g. images/play.png art/play.png
set -e
dir="$(cd "$(dirname "$0")/.." && pwd)/src/main/resources"
block=1000000
index="$dir/data"
exec 9> /tmp/add-resource.lock
flock 9
[ -f "$index" ] || printf '0\n%d\n' "$block" > "$index"
while [ $# -ge 2 ]; do
  name=${1#/}
  n=$(awk -v name="$name" 'NR > 2 && NR % 2 == 1 && $0 == name { getline; print $0 / '"$block"'; exit }' "$index")
  if [ -z "$n" ]; then
    n=$(head -1 "$index")
    { echo $((n + 1)); tail -n +2 "$index"; printf '%s\n%d\n' "$name" $((n * block)); } > "$index.new"
    mv "$index.new" "$index"
  fi
  cp "$2" "$dir/data.$n"
  shift 2
done
