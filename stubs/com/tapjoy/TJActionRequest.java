// Stand-in for com.tapjoy.TJActionRequest (Tapjoy SDK, not served): no offer ever asks for a purchase or reward.
package com.tapjoy;

/**
 * Declares none of the real interface's methods, such as completed and cancelled.
 */
public interface TJActionRequest {
}
