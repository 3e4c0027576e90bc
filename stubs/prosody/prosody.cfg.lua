-- Stand-in XMPP server for the app (Debian's Prosody): legacy jabber:iq:auth, no TLS, domain iot.example.
-- stubs/start.sh copies this file to target/prosody/ with @DIR@ (run folder), @MODULES@ and @IP@ filled in.
run_as_root = true
daemonize = false
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
certificates = "@DIR@/certs"
log = { info = "@DIR@/prosody.log" }
interfaces = { "@IP@" }
c2s_interfaces = { "@IP@" }
c2s_ports = { 5222 }
s2s_ports = { }
http_ports = { }
https_ports = { }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
plugin_paths = { "@MODULES@" }
modules_enabled = { "conflict_plain"; "legacy_error_code"; "legacyauth"; "roster"; "saslauth"; "disco"; "ping"; "offline"; "posix" }
modules_disabled = { "tls"; "s2s" }
VirtualHost "iot.example"
