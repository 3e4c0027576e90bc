/*
 * A Smack XMPPConnection subclass whose only addition is a check for whether any packet listener
 * is registered.
 */
package cn.fennenia.iot.xmpp;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

//-------这里可以增加自己的XMPPConnection-----------------------------------------------------------------------------
public class GSXmppConnection extends XMPPConnection{
	public GSXmppConnection(ConnectionConfiguration config){
		super(config);
	}
	
	/**
	 * Returns true when the inherited listener collection holds at least one entry, and false when
	 * it is empty.
	 */
	public boolean hasPacketListener(){
		if(getPacketListeners().size()>0)
			return true;
		else
			return false;
			
	}
	
}
