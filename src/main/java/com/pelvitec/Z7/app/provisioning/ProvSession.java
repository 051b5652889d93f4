package com.pelvitec.Z7.app.provisioning;

import android.app.Activity;

import com.pelvitec.collection.IntArrayMap;

import java.util.List;

/**
 * State of the account set-up in progress, shared by its screens: the connectors the server
 * offered (included, and the staged accounts it has prepared), the chosen connector, and the
 * screen waiting for the server's answer.
 */
public class ProvSession {

    private static ProvSession instance;

    /**
     * The connector scope asked for ("filter" extra): 1 email, 2 IM.
     */
    int filter = 1;
    private long provisioningId;

    List connectors;
    List excludedConnectors;
    String serverDomain;
    String connectorName;
    String connectorDomain;
    /**
     * The screen whose request the next account result answers.
     */
    Activity waitingActivity;

    static synchronized ProvSession getInstance() {
        if (instance == null) {
            instance = new ProvSession();
            instance.reset();
        }
        return instance;
    }

    /**
     * Starts a new set-up: the connector lists are asked for again.
     */
    void reset() {
        connectors = null;
        excludedConnectors = null;
        serverDomain = null;
        connectorName = null;
        connectorDomain = null;
        waitingActivity = null;
        provisioningId = System.currentTimeMillis();
    }

    long getProvisioningId() {
        return provisioningId;
    }

    boolean isIm() {
        return filter == 2;
    }

    /**
     * The staged account that the server prepared for this connector (same name), or null.
     */
    IntArrayMap findStagedAccount(IntArrayMap connector) {
        if (excludedConnectors == null || connector == null || connector.getString(11) == null) {
            return null;
        }
        for (Object o : excludedConnectors) {
            IntArrayMap staged = (IntArrayMap) o;
            if (connector.getString(11).equals(staged.getString(11))) {
                return staged;
            }
        }
        return null;
    }

    /**
     * A connector with a staged account goes through ProvStaged.
     */
    boolean isSpecialConnector(IntArrayMap connector) {
        return findStagedAccount(connector) != null;
    }
}
