-- Stand-in server module: a second login of the same full jid closes the older one with a bare <conflict/>
-- (the app shows "logged in elsewhere" only for exactly "stream:error (conflict)").
local full_sessions = prosody.full_sessions;
module:hook("pre-resource-bind", function(event)
	local session, resource = event.session, event.resource;
	if not (session.username and resource) then return; end
	local old = full_sessions[session.username.."@"..session.host.."/"..resource];
	if old and old ~= session then old:close("conflict"); end
end, 10);
