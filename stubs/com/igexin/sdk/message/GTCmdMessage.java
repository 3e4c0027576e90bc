// Stand-in for the Getui push SDK (com.igexin, not served by any registry): com.igexin.sdk.message.GTCmdMessage.
package com.igexin.sdk.message;

/**
 * Message bean: result of a command sent to the push service. The stand-in push service sends none.
 */
public class GTCmdMessage {
}
