#!/usr/bin/env bash
# Starts NmsClient in the background from this script's folder and writes its pid to
# local.agent.pidfile (myconfig.properties); does nothing while that pid is running.
cd "$(dirname "$0")"
pidfile=$(sed -n 's/^[[:space:]]*local\.agent\.pidfile[[:space:]]*=[[:space:]]*//p' target/classes/myconfig.properties | tr -d '\r' | sed 's/[[:space:]]*$//')
pidfile=${pidfile:-data/nmsclient.pid}
if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
	echo "NmsClient is running, pid $(cat "$pidfile")"
	exit 0
fi
mkdir -p "$(dirname "$pidfile")" logs
nohup java -cp 'target/classes:target/lib/*' com.lorvetro.nmsclient.NmsClient > logs/nmsclient.out 2>&1 &
echo $! > "$pidfile"
echo "NmsClient started, pid $!"
