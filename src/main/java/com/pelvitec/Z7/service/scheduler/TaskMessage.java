/*
 * Bundle that TaskQueue routes: the wrapped message to deliver at the end, the account whose
 * connection should carry it, whether to route it through a connection at all, and a timeout flag
 * handed on to that connection.
 */
package com.pelvitec.Z7.service.scheduler;

import android.os.Message;

import com.pelvitec.Z7.service.persistence.Account2;

public class TaskMessage {
    final Message message;
    public final Account2 account;
    public final boolean direct;
    public final boolean timeout;
    
    public TaskMessage(Account2 acount, boolean direct, boolean timeout, Message message) {
        this.account = acount;
        this.direct = direct;
        this.timeout = timeout;
        this.message = message;
    }
}
