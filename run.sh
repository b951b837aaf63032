#!/bin/sh
# Builds the game's jar and starts it on MicroEmulator in a 240x320 phone window.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.cp
exec java -XX:CompileCommand=quiet -XX:CompileCommand=exclude,Game::run -cp "$(cat target/emulator.cp):target/rpg-midlet-1.0.jar" org.microemu.app.Main --resizableDevice 240 320 GameMIDlet
