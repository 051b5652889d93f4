/*
 * Empty package-private class with no members or behaviour.
 */
package com.pelvitec.ping;

class PingStub {
}
