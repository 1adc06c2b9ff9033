#!/bin/bash
# Starts the game in MicroEmulator at 640x360 landscape.
# The game's HTTP host names go to 127.0.0.1 through ./hosts; sound plays on ALSA's null device.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
printf 'pcm.!default { type null }\nctl.!default { type null }\n' > target/alsa-null.conf
export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/target/alsa-null.conf
# The stand-in for the game's HTTP servers (stubs/GameServer.java), unless something answers on port 80.
if ! (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
  nohup java -cp "$(cat target/cp.txt):target/classes" GameServer > target/server.log 2>&1 &
  sleep 1
fi
exec java -Djdk.net.hosts.file=hosts -Dbluecove.stack=emulator \
  -cp "$(cat target/cp.txt):target/classes" org.microemu.app.Main --resizableDevice 640 360 "$@" DR
