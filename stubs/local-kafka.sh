#!/usr/bin/env bash
# Starts the real ZooKeeper (localhost:2181) and Kafka broker (localhost:9092) from the project's
# kafka_2.12 dependency, for tests and tries on this machine. It is no stand-in: both are the real
# servers. Their data and logs go to target/local-kafka, made new at each start.
# Usage: bash stubs/local-kafka.sh start | stop | run COMMAND...
#   run starts both, runs COMMAND in the project folder, stops both and exits with COMMAND's code.
set -u
cd "$(dirname "$0")/.." || exit 2
dir=target/local-kafka

start(){
	rm -rf $dir && mkdir -p $dir || return 1
	mvn -q -B dependency:build-classpath -Dmdep.outputFile=$dir/cp.txt || return 1
	local cp=$(cat $dir/cp.txt)
	java -cp "$cp" org.apache.zookeeper.server.ZooKeeperServerMain 2181 $dir/zk > $dir/zk.log 2>&1 &
	echo $! > $dir/zk.pid
	printf '%s\n' broker.id=0 listeners=PLAINTEXT://localhost:9092 zookeeper.connect=localhost:2181 \
		log.dirs=$dir/logs offsets.topic.replication.factor=1 > $dir/server.properties
	java -cp "$cp" kafka.Kafka $dir/server.properties > $dir/kafka.log 2>&1 &
	echo $! > $dir/kafka.pid
	# the broker answers once it gives its API versions
	for i in $(seq 30); do
		java -cp "$cp" kafka.admin.BrokerApiVersionsCommand --bootstrap-server localhost:9092 2>&1 | grep -q '(id: 0' && return 0
		sleep 1
	done
	echo "the broker did not answer, see $dir" >&2
	return 1
}

# the broker first, waiting for it to end: with ZooKeeper gone, its shutdown hangs
stop(){
	local name pid
	for name in kafka zk; do
		pid=$(cat $dir/$name.pid 2>/dev/null) || continue
		kill $pid 2>/dev/null
		while kill -0 $pid 2>/dev/null; do sleep 1; done
		rm -f $dir/$name.pid
	done
}

case ${1-} in
	start) start || { stop; exit 1; } ;;
	stop) stop ;;
	run) shift; start || { stop; exit 1; }; "$@"; rc=$?; stop; exit $rc ;;
	*) echo "usage: bash stubs/local-kafka.sh start | stop | run COMMAND..." >&2; exit 2 ;;
esac
