// Stand-in for the Getui push SDK (com.igexin, not served by any registry): com.igexin.sdk.message.GTTransmitMessage.
package com.igexin.sdk.message;

/**
 * Message bean: a pass-through message from the push service. The stand-in push service sends none.
 */
public class GTTransmitMessage {
}
