#!/bin/bash
# Starts the game in MicroEmulator at 640x360 landscape.
# The game's HTTP host names go to 127.0.0.1 through ./hosts; sound plays on ALSA's null device.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
printf 'pcm.!default { type null }\nctl.!default { type null }\n' > target/alsa-null.conf
export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/target/alsa-null.conf
exec java -Djdk.net.hosts.file=hosts -Dbluecove.stack=emulator \
  -cp "$(cat target/cp.txt):target/classes" org.microemu.app.Main --resizableDevice 640 360 "$@" DR
