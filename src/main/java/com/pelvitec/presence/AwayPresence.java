/*
 * A Presence with no added fields or behaviour; only its type differs.
 */
package com.pelvitec.presence;

public class AwayPresence extends Presence {

}
