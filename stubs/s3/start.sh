#!/usr/bin/env bash
# Starts the S3 stand-in (S3Proxy, a served package) on 127.0.0.1:9000 with the bucket tier-test,
# writes its PID to stubs/s3/target/s3proxy.pid and waits until it answers. Stop it with
# kill "$(cat stubs/s3/target/s3proxy.pid)".
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q dependency:copy-dependencies -DoutputDirectory=target/lib
mkdir -p target/data/tier-test
java -Dlogback.configurationFile=logback.xml -cp "target/lib/*" org.gaul.s3proxy.Main --properties s3proxy.conf \
  > target/s3proxy.log 2>&1 &
echo $! > target/s3proxy.pid
for _ in $(seq 1 60); do
  if (exec 3<>/dev/tcp/127.0.0.1/9000) 2>/dev/null; then exit 0; fi
  sleep 1
done
echo "S3 stand-in did not start; see stubs/s3/target/s3proxy.log" >&2
exit 1
