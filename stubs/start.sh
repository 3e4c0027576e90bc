#!/usr/bin/env bash
# Starts the stand-in hosts on 127.0.0.1 (or IOT_IP) for runs and tests: Prosody (XMPP, 5222), the web stand-in (HTTP and
# HTTPS proxy, 18080, with the TLS key made here, which the tests' JVM trusts) and the gateway stand-in (two gateways and
# the web service jid over XMPP; UDP pairing on 21680; control 18091).
# Needs target/classpath.txt (mvn generate-sources). Writes PIDs and logs under target/stubs; stubs/stop.sh ends them.
set -euo pipefail
cd "$(dirname "$0")/.."
repo=$(pwd)
run=$repo/target/stubs
# the loopback address of this set of hosts (another checkout may run its own set on 127.0.0.N)
export IOT_IP=${IOT_IP:-127.0.0.1}
"$repo/stubs/stop.sh" >/dev/null 2>&1 || true
rm -rf "$run"
mkdir -p "$run/prosody/data" "$run/prosody/certs"
cfg=$run/prosody/prosody.cfg.lua
sed -e "s|@DIR@|$run/prosody|g" -e "s|@MODULES@|$repo/stubs/prosody/modules|g" -e "s|@IP@|$IOT_IP|g" stubs/prosody/prosody.cfg.lua > "$cfg"
{ sed "s|^127.0.0.1 |$IOT_IP |" stubs/hosts; echo "127.0.0.1 $(hostname)"; } > "$run/hosts"

# accounts: the app's user logs in with md5(plain)[8:24]; gateways and the web service with their own
reg() { prosodyctl --config "$cfg" register "$1" iot.example "$2" >/dev/null; }
reg 13800000000 "$(printf %s 123456 | md5sum | cut -c9-24)"
reg 13900000000 "$(printf %s 123456 | md5sum | cut -c9-24)"
# ForegroundActivity's visitor logs in with its password as it stands there
reg sample_visitor PASSWORD_PLACEHOLDER
for a in ctl001 gie001 ctl002 webservice; do reg $a gateway; done

wait_for() { # $1 what, $2 test command
	for i in $(seq 1 150); do
		if eval "$2" >/dev/null 2>&1; then return 0; fi
		sleep 0.2
	done
	echo "stubs: $1 did not start" >&2; exit 1
}
prosody --config "$cfg" -F > "$run/prosody.out" 2>&1 &
echo $! > "$run/prosody.pid"
wait_for prosody '(exec 3<>/dev/tcp/$IOT_IP/5222)'

# the web stand-in's TLS key for https through the proxy (password as in WebStub.java)
keytool -genkeypair -keystore "$run/web.p12" -storetype PKCS12 -storepass iotstub -alias web -keyalg RSA -keysize 2048 \
	-validity 30 -dname CN=api.iot.example -ext SAN=dns:api.iot.example,dns:api.vendor.example,dns:dl.updates.example >/dev/null 2>&1
cp=$(cat target/classpath.txt)
java -cp "$cp" stubs/web/WebStub.java "$cfg" 18080 "$run/web.p12" > "$run/web.log" 2>&1 &
echo $! > "$run/web.pid"
wait_for web '(exec 3<>/dev/tcp/$IOT_IP/18080)'

java -cp "$cp" stubs/gateway/Gateway.java > "$run/gateway.log" 2>&1 &
echo $! > "$run/gateway.pid"
wait_for gateway "grep -q '^READY' '$run/gateway.log'"
echo "stubs: started (logs in $run)"
