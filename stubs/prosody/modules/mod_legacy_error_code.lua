-- Stand-in server module: an IQ get/set to an offline full jid (a gateway that is off) gets
-- service-unavailable with the legacy code="503" that the app tests.
local st = require "util.stanza";
local full_sessions = prosody.full_sessions;
module:hook("iq/full", function(event)
	local origin, stanza = event.origin, event.stanza;
	local t = stanza.attr.type;
	if (t == "get" or t == "set") and not full_sessions[stanza.attr.to] then
		local reply = st.error_reply(stanza, "cancel", "service-unavailable");
		reply:get_child("error").attr.code = "503";
		origin.send(reply);
		return true;
	end
end, 10);
