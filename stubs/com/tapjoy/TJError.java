// Stand-in for com.tapjoy.TJError (Tapjoy SDK, not served): the stand-in placement never fails.
package com.tapjoy;

/**
 * Has no code or message fields, unlike the real TJError.
 */
public class TJError {
}
