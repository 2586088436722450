#!/usr/bin/env bash
# The daemon NmsClient starts from its home folder (NmsClient.main passes the task result path as
# $1; it is not needed here): every 60 s it starts the agent again with nmsclient.sh, which does
# nothing while the agent is running.
cd "$(dirname "$0")"
while true; do
	sleep 60
	./nmsclient.sh > /dev/null
done
