#!/usr/bin/env bash
# Builds the tool and runs its tests against the local stand-ins: starts them, runs Maven, and
# stops them again by their PIDs.
set -euo pipefail
cd "$(dirname "$0")"
stop() {
  for pid_file in stubs/broker/target/broker.pid stubs/s3/target/s3proxy.pid; do
    if [ -f "$pid_file" ]; then kill "$(cat "$pid_file")" 2>/dev/null || true; rm -f "$pid_file"; fi
  done
}
trap stop EXIT
stubs/s3/start.sh
stubs/broker/start.sh
mvn -B verify
