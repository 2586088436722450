#!/bin/sh
# Test plugin, copied under the name the setting needs (<type>_<iden>.sh). As a periodic plugin it
# writes one result, one-line layout, into the tempDataFileDir of data/nc_config/<name>.cfg;
# none_* writes nothing; hang_* keeps running after its result; once_* writes its pid and keeps running.
n=$(basename "$0" .sh); cd "$(dirname "$0")"
case $n in
once_*) echo $$ > $n.pid; exec sleep 120;;
none_*) exit 0;;
esac
d=$(sed -n 's/^tempDataFileDir=//p' ../nc_config/$n.cfg)
echo "0,1,load checked,load,95" > "$d/$(date +%Y%m%d%H%M%S).csv"
case $n in hang_*) sleep 120;; esac
