// Stand-in for the Getui push SDK (com.igexin, not served by any registry): com.igexin.sdk.message.GTNotificationMessage.
package com.igexin.sdk.message;

/**
 * Message bean: a notification shown by the push service. The stand-in push service sends none.
 */
public class GTNotificationMessage {
}
