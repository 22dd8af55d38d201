#!/bin/sh
# Builds the MIDlet and starts it in MicroEmulator's window on a 128x128 screen.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target
exec java -cp target/microemulator-2.0.4.jar org.microemu.app.Main --resizableDevice 128 128 \
    --appclasspath target/DeLight-nokia-stub.jar --appclasspath target/DeLight.jar \
    --propertiesjad target/DeLight.jad DeLight
