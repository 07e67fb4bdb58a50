#!/usr/bin/env bash
# Builds the MIDlet suite and starts it in MicroEmulator's window, with the stand-ins of stubs/:
# the karaoke server and SMS gateway on 127.0.0.1, the SMS network and the null speaker.
# Needs a display (under Xvfb: DISPLAY=:1 after "Xvfb :1 -screen 0 800x600x24 &").
set -e
cd "$(dirname "$0")"
PORT=${KARAOKE_PORT:-18599}
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp target/test-classes server.KaraokeServer stubs/songs "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/alsa-null.conf
java -Dkaraoke.server=127.0.0.1:$PORT -cp "target/test-classes:$(cat target/classpath.txt):target/karaoke.jar" \
  org.microemu.app.Main --propertiesjad src/main/jad/karaoke.jad com.veldetra.KaraokeMain
