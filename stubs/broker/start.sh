#!/usr/bin/env bash
# Builds and starts the broker stand-in (Kafka on localhost:9092, controller on 9093, JMX on 7203)
# after the S3 stand-in, writes its PID to stubs/broker/target/broker.pid and waits until it answers.
# Stop it with kill "$(cat stubs/broker/target/broker.pid)".
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package
cd ../..
java -Dcom.sun.management.jmxremote.port=7203 -Dcom.sun.management.jmxremote.rmi.port=7203 \
  -Dcom.sun.management.jmxremote.authenticate=false -Dcom.sun.management.jmxremote.ssl=false \
  -Dcom.sun.management.jmxremote.host=localhost -Djava.rmi.server.hostname=localhost \
  -cp "stubs/broker/target/classes:stubs/broker/target/lib/*" kafka.tier.standin.BrokerStandIn \
  stubs/broker/broker.properties config/example.properties > stubs/broker/target/broker.log 2>&1 &
echo $! > stubs/broker/target/broker.pid
for _ in $(seq 1 120); do
  if grep -q "Kafka Server started" stubs/broker/target/broker.log; then exit 0; fi
  kill -0 "$(cat stubs/broker/target/broker.pid)" 2>/dev/null || break
  sleep 1
done
echo "Broker stand-in did not start; see stubs/broker/target/broker.log" >&2
exit 1
