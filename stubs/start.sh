#!/usr/bin/env bash
# Starts IntelliHome (mvn jetty:run, http://localhost:8080/) with its stand-ins on this machine:
# sample files over HTTP on 127.0.0.1:8091 (weather, Moves, eMonitor), firebase-server on
# 127.0.0.1:8092 (Nest) and smbd on 127.0.0.1 (slide show share). The ISY stand-in runs inside
# the app (pom.xml points it at stubs/isy/controller.xml).
set -e
cd "$(dirname "$0")/.."
trap 'kill $(jobs -p) 2>/dev/null' EXIT
python3 -m http.server 8091 --bind 127.0.0.1 --directory stubs/http >/dev/null 2>&1 &
[ -d stubs/nest/node_modules ] || (cd stubs/nest && npm ci --no-audit --no-fund)
(cd stubs/nest && exec node_modules/.bin/firebase-server -p 8092 -a 127.0.0.1 -n 127.0.0.1:8092 -e -f nest.json) &
bash stubs/smb/start-smb.sh target/smb &
mvn -B jetty:run
