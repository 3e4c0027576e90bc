#!/usr/bin/env bash
# Ends the stand-in hosts that stubs/start.sh started, by their PIDs.
cd "$(dirname "$0")/.."
for p in gateway web prosody; do
	f=target/stubs/$p.pid
	[ -f "$f" ] && kill "$(cat "$f")" 2>/dev/null
	rm -f "$f"
done
exit 0
