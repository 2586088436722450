#!/usr/bin/env bash
# Stand-in master's key script: makes the JCEKS key and trust stores that the agent (client_ks,
# client_ts) and the stand-in master (server_ks, server_ts) need, each trusting the other.
# Usage: bash stubs/make-keys.sh [dir]   (default: keys, the folder myconfig.properties names)
set -e
dir=${1:-keys}
mkdir -p "$dir" && cd "$dir"
[ -f client_ks ] && [ -f server_ks ] && exit 0
rm -f client_ks client_ts server_ks server_ts client.cer server.cer
keytool -genkeypair -alias clientks -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=nmsclient,O=lorvetro,C=CN" \
  -storetype JCEKS -keystore client_ks -storepass client -keypass 123456
keytool -exportcert -rfc -alias clientks -storetype JCEKS -keystore client_ks -storepass client -file client.cer
keytool -genkeypair -alias serverks -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=nmsmaster,O=lorvetro,C=CN" \
  -storetype JCEKS -keystore server_ks -storepass server -keypass server
keytool -exportcert -rfc -alias serverks -storetype JCEKS -keystore server_ks -storepass server -file server.cer
keytool -importcert -noprompt -alias serverks -file server.cer -storetype JCEKS -keystore client_ts -storepass client
keytool -importcert -noprompt -alias clientks -file client.cer -storetype JCEKS -keystore server_ts -storepass server
