package com.pelvitec.e.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.pelvitec.Z7.service.eas.account.EasMoveItemTask;
import com.pelvitec.Z7.service.eassync.EasSyncOperations;
import com.pelvitec.activesync.ActiveSyncConnectionInfo;
import com.pelvitec.e.client.ExchangeClientImpl;
import com.pelvitec.e.c.sync.SyncProperties;
import com.pelvitec.eas.EasAuthorizationException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasProvisionException;
import com.pelvitec.eas.EasSession;
import com.pelvitec.eas.EasSessionImpl;
import com.pelvitec.eas.http.EasConnector;
import com.pelvitec.eas.http.EasConnectorContext;
import com.pelvitec.eas.http.EasRequest;
import com.pelvitec.eas.http.EasResponse;
import com.pelvitec.eas.log.LogLevel;
import com.pelvitec.eas.log.Logger2;
import com.pelvitec.eas.log.LoggerRegistry;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.MessageMove;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncSession;
import com.pelvitec.stub.eas.EasServer;
import com.pelvitec.transport.apache.ApacheHttpTransport;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ActiveSync client tasks against the ActiveSync stand-in refuse a wrong password and a
 * request without the policy key (the whole set-up runs in EasAccountSyncTest); a ping cancelled
 * before the transport sends it never goes out; a move whose answer is cut off fails.
 */
public class ActiveSyncExchangeTest
{
    /** A logger that writes nothing. */
    public static final Logger2 SILENT = new Logger2()
    {
        public boolean isEnabled(LogLevel level) { return false; }
        public void verbose(String tag, String message) {}
        public void debug(String tag, String message) {}
        public void info(String tag, String message) {}
        public void warn(String tag, String message) {}
        public void error(String tag, String message) {}
    };

    private EasServer server;
    private ActiveSyncConnectionInfo settings;
    private EasSession session;
    private final List<SyncResponse> results = new ArrayList<SyncResponse>();

    @Before
    public void setUp() throws Exception
    {
        LoggerRegistry.setDefaultLogger(SILENT);
        server = new EasServer(new File("stubs/eas/data"));
        int port = server.start(0);
        settings = new ActiveSyncConnectionInfo()
        {
            public String buildUrl() { return "Android"; }
            public String getUserAgent() { return "Test/1.0"; }
        };
        settings.setHost("http://127.0.0.1:" + port);
        settings.setUser("carol");
        settings.setPassword("carolpass");
        settings.setDeviceId("androidc42");
        final EasConnector connector = new ApacheHttpTransport();
        session = new EasSessionImpl(new EasConnectorContext()
        {
            public ActiveSyncConnectionInfo getSettings() { return settings; }
            public EasConnector getConnector() { return connector; }
        });
    }

    @After
    public void tearDown()
    {
        session.cancelAll();
        server.stop();
    }

    private Object run(ServiceTask task)
    {
        task.setService(session);
        return task.execute();
    }

    private SyncSession syncSession(Folder folder)
    {
        SyncSession s = new SyncSession();
        s.setCollection(folder);
        s.setService(new EasSyncOperations()
        {
            public String getSyncKey(Folder f) { return null; }
            public SyncContent buildSyncResponse(Folder f) { return null; }
            public void queueResult(Folder f, SyncResponse response) { results.add(response); }
            public SyncProperties getSyncOptions() { return new SyncProperties(0, 5000); }
            public Folder findFolder(Folder f) { return f; }
        });
        return s;
    }

    @Test
    public void wrongPasswordFailsValidationAndMissingPolicyKeyIsRefused() throws Exception
    {
        settings.setPassword("wrong");
        try
        {
            run(new OptionsTask());
            fail();
        }
        catch (EasAuthorizationException expected)
        {
        }
        settings.setPassword("carolpass");
        try
        {
            run(new SyncTask(syncSession(null)));
            fail();
        }
        catch (EasProvisionException expected)
        {
            assertEquals(449, expected.getErrorCode());
        }
    }

    @Test
    public void pingCancelledBeforeTheTransportSendsItNeverGoesOut() throws Exception
    {
        // A sync submitted meanwhile cancels the ping between its request and the send; sent
        // anyway, it would hold the session's only worker until its heartbeat ends.
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final boolean[] received = new boolean[1];
        Thread accepter = new Thread(() ->
        {
            try (Socket s = listener.accept(); InputStream in = s.getInputStream())
            {
                received[0] = in.read() >= 0;
            }
            catch (Exception closed)
            {
            }
        });
        accepter.start();
        settings.setHost("http://127.0.0.1:" + listener.getLocalPort());
        final ApacheHttpTransport transport = new ApacheHttpTransport();
        final PingTask ping = new PingTask(new Folder[0], 1, true);
        ping.setService(new EasSessionImpl(new EasConnectorContext()
        {
            public ActiveSyncConnectionInfo getSettings() { return settings; }
            public EasConnector getConnector()
            {
                return new EasConnector()
                {
                    public EasResponse execute(EasRequest request) { return execute(request, 0); }
                    public EasResponse execute(EasRequest request, int timeout)
                    {
                        ping.cancel();
                        return transport.execute(request, timeout);
                    }
                };
            }
        }));
        try
        {
            ping.execute();
            fail();
        }
        catch (EasException expected)
        {
        }
        listener.close();
        accepter.join(5000);
        assertFalse(received[0]);
    }

    @Test
    public void moveWhoseAnswerIsCutOffFails() throws Exception
    {
        final ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread server = new Thread(() ->
        {
            try (Socket s = listener.accept())
            {
                InputStream in = s.getInputStream();
                StringBuilder head = new StringBuilder();
                for (int c; head.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; head.append((char) c))
                {
                }
                Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(head);
                for (int left = length.find() ? Integer.parseInt(length.group(1)) : 0; left > 0 && in.read() >= 0; left--)
                {
                }
                OutputStream out = s.getOutputStream();
                // the link drops two bytes into the answer
                out.write("HTTP/1.1 200 OK\r\nContent-Type: application/vnd.ms-sync.wbxml\r\nConnection: close\r\n\r\n\u0003\u0001"
                    .getBytes("ISO-8859-1"));
                out.flush();
            }
            catch (Exception closed)
            {
            }
        });
        server.start();
        settings.setHost("http://127.0.0.1:" + listener.getLocalPort());
        final boolean[] reported = new boolean[1];
        MessageMove move = new MessageMove();
        move.setSrcMessageId("5:1");
        move.setSrcFolderId("5");
        move.setDstFolderId("6");
        EasMoveItemTask task = new EasMoveItemTask(new ExchangeClientImpl(new EasConnectorContext()
        {
            public ActiveSyncConnectionInfo getSettings() { return settings; }
            public EasConnector getConnector() { return new ApacheHttpTransport(); }
        }), (status, mode) -> reported[0] = true, move, 1);
        try
        {
            task.execute();
            fail();
        }
        catch (EasException expected)
        {
        }
        finally
        {
            listener.close();
            server.join(5000);
        }
        assertFalse(reported[0]);
    }
}
