#!/usr/bin/env bash
# Agent upgrade (AgentCommand.upgradeAgent runs it from the agent's home):
#   ./restart.sh <updateDir> <coverDir> <resultFile>
# Stops the agent (pid in local.agent.pidfile), copies the unpacked update over the cover folder and
# starts the agent again with ./nmsclient.sh; on that start the agent turns <resultFile> into the
# task's result and sets NA_version.
cd "$(dirname "$0")" || exit 1
pidfile=$(sed -n 's/^local\.agent\.pidfile *= *//p' target/classes/myconfig.properties | tr -d '\r')
pid=$(cat "$pidfile" 2>/dev/null)
if [ -n "$pid" ]; then
	kill $pid
	while ps -p $pid | grep $pid | grep -qv defunct; do sleep 1; done
	rm -f "$pidfile"
fi
cp -rf "$1"/. "$2"/
./nmsclient.sh
