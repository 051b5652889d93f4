/*
 * A single no-argument callback that one piece of code hands to another to run later.
 */
package com.pelvitec.Z7.service.eas.account;

public interface Action {

    void run();
}
