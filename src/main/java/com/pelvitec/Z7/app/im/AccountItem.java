package com.pelvitec.Z7.app.im;

/**
 * One row of the sign-out and pause dialogs: an account, or with id -1 the "all accounts" row.
 */
public class AccountItem {
    private final int id;
    private final String name;
    private final String protocol;
    private final boolean active;

    public AccountItem(int id, String name, String protocol, boolean active) {
        this.id = id;
        this.name = name;
        this.protocol = protocol;
        this.active = active;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The provider name, which picks the row's icon.
     */
    public String getProtocol() {
        return protocol;
    }

    public boolean getActive() {
        return active;
    }
}
