#!/bin/sh
# Starts the stand-in proxy (stubs/proxy/StandInProxy.java, not a real BungeeCord) in run/, with
# the built plug-in jar in run/plugins/. Type console commands such as `brestart 30s`.
cd "$(dirname "$0")/.." || exit 1
mvn -q -B test-compile || exit 1
mkdir -p run/plugins
cp target/KGBbungeeRestart.jar run/plugins/
cd run && exec java -cp "../target/test-classes:$(cat ../target/classpath.txt)" proxy.StandInProxy
