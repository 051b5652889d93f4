/*
 * Extends the stream-factory multiplexer to timestamp socket activity with two clocks.
 * lastActivityTime is refreshed by every ping, magic-bytes header, packet and stream swap.
 * lastActivityMark moves only through markActivity, which runs on construction, setStreams, magic
 * bytes and packets, so a ping alone advances the time but not the mark. onPacket holds an
 * optional wake lock while the packet is processed, and asks the connection manager to disconnect
 * when processing returns SOCKET_RESET_REQUIRED. An optional idle listener is told about each
 * ping.
 */
package com.pelvitec.provisioning;

import com.pelvitec.Z7.logging.Z7Logger;
import com.pelvitec.Z7.service.ServiceStatus;
import com.pelvitec.collection.ResultCode;
import com.pelvitec.contacts.ConnectionManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.logging.Level;

/**
 *  Multiplexer that records the time of the last socket activity
 *  whenever a packet or ping is received.
 */
public class ActivityTrackingMultiplexer extends TransportStreamFactory
{
    /**
     * Wall-clock ms of the latest ping or marked activity, read through getLastActivityTime.
     */
    protected long lastActivityTime;
    /**
     * Copy of lastActivityTime taken only by markActivity, so it lags behind pings: after a mark
     * at 1000 and a ping at 5000, the time reads 5000 and the mark still reads 1000.
     */
    protected long lastActivityMark;
    private ServiceStatus activityMonitor;
    private IdleListener idleListener;
    private final ConnectionManager connectionManager;
    
    public ActivityTrackingMultiplexer (ConnectionManager connectionManager, DataOutputStream sout, DataInputStream sin, MultiplexerContext context)
    {
        super(sout, sin, context);
        this.connectionManager = connectionManager;
        // Seeds both timestamps at construction so neither reads zero before the first packet
        // arrives.
        markActivity();
    }

    public void setActivityMonitor(ServiceStatus monitor)
    {
        activityMonitor = monitor;
    }

    @Override
    public void setStreams (DataOutputStream sout, DataInputStream sin)
    {
        // The null check runs before super.setStreams, so a rejected call leaves the previous
        // streams in place.
        if (sout == null || sin == null)
            throw new IllegalArgumentException("Socket stream must not be null");
        
        super.setStreams(sout, sin);
        // Swapping streams counts as fresh activity for both clocks.
        markActivity();
    }

    /**
     *  If a ping is received then we assume the socket is still good.
     */
    @Override
    public final void onPing()
    {
        super.onPing();
        // Only lastActivityTime moves here; the mark is left as it was.
        updateLastActivity();
        if(idleListener != null)
            idleListener.onIdle();
        
    }

    @Override
    public final void onMagicBytes()
    {
        if (Z7Logger.isLoggable(Level.FINEST))
            Z7Logger.log(Level.FINEST, "Z7TransportMultiplexerLastSocketActivity", "onMagicBytes");
        super.onMagicBytes();
        markActivity();
    }

    @Override
    public void afterPacket ()
    {
        super.afterPacket();
    }

    /**
     *  If ANY packet is received then we assume the socket is still good.
     */
    @Override
    public final void onPacket(TransportPacketHeader hdr, DataInputStream in)
    {
        ResultCode rc = ResultCode.OK;
        boolean wasActive = false;
        try
        {
            // wasActive records whether this call took the lock, so the finally block releases
            // only a lock it acquired; with no monitor, no lock is taken.
            wasActive = ((activityMonitor != null) ? activityMonitor.acquireWakeLock() : false);
            if (Z7Logger.isLoggable(Level.FINEST))
                Z7Logger.log(Level.FINEST, "Z7TransportMultiplexerLastSocketActivity", "onPacket");
            markActivity();
            // processPacket gets a fresh one-element result holder, but only its return value
            // decides the error handling below.
            rc = processPacket(new ResultCode[]{ResultCode.OK},hdr,in);
            afterPacket();
        }
        finally
        {
            if(wasActive && activityMonitor != null)
                activityMonitor.releaseWakeLock();
        }
        // The error checks run after the finally block, so the wake lock is already released when
        // disconnect is called.
        if(ResultCode.isError(rc))
        {
            // Something wrong happened and we will log it and possibly try restart the socket
            if (Z7Logger.isLoggable(Level.WARNING))
                Z7Logger.log(Level.WARNING, "Z7TransportMultiplexerLastSocketActivity", "There was error on processing packet...");
            if(ResultCode.SOCKET_RESET_REQUIRED.equals(rc))
            {
                // Try to reset the socket
                if (Z7Logger.isLoggable(Level.WARNING))
                    Z7Logger.log(Level.WARNING, "Z7TransportMultiplexerLastSocketActivity", "Attempting to reset socket...");
                // Only SOCKET_RESET_REQUIRED leads to a disconnect; other error codes are just
                // logged.
                connectionManager.disconnect(false);
            }
        }
    }

    public void updateLastActivity()
    {
        lastActivityTime = System.currentTimeMillis();
    }
    
    /**
     * updateLastActivity runs first so the mark is set to the new time, not the previous one.
     */
    private void markActivity()
    {
        updateLastActivity();
        lastActivityMark = lastActivityTime; 
    }

    public long getLastActivityTime()
    {
        return lastActivityTime;
    }

    public void setIdleListener(IdleListener idleListener)
    {
        this.idleListener = idleListener;
    }

    public long getLastActivityMark()
    {
        return lastActivityMark;
    }
}
