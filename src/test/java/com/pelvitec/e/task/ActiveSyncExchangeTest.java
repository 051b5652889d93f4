package com.pelvitec.e.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvitec.Z7.service.eassync.EasSyncOperations;
import com.pelvitec.activesync.ActiveSyncConnectionInfo;
import com.pelvitec.e.c.sync.SyncProperties;
import com.pelvitec.eas.EasAuthorizationException;
import com.pelvitec.eas.EasException;
import com.pelvitec.eas.EasProvisionException;
import com.pelvitec.eas.EasSession;
import com.pelvitec.eas.EasSessionImpl;
import com.pelvitec.eas.http.EasConnector;
import com.pelvitec.eas.http.EasConnectorContext;
import com.pelvitec.eas.log.LogLevel;
import com.pelvitec.eas.log.Logger2;
import com.pelvitec.eas.log.LoggerRegistry;
import com.pelvitec.eas.model.EmailAddress;
import com.pelvitec.eas.model.EmailMessage;
import com.pelvitec.eas.model.Folder;
import com.pelvitec.eas.model.SyncContent;
import com.pelvitec.eas.model.SyncResponse;
import com.pelvitec.eas.model.SyncSession;
import com.pelvitec.ping.PingController;
import com.pelvitec.ping.PingListener;
import com.pelvitec.policy.PolicyHolder;
import com.pelvitec.stub.eas.EasServer;
import com.pelvitec.transport.apache.ApacheHttpTransport;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The ActiveSync client tasks against the ActiveSync stand-in, in the order the service runs them
 * for a new account: validate, provision, folders, mail, send, push.
 */
public class ActiveSyncExchangeTest
{
    private EasServer server;
    private ActiveSyncConnectionInfo settings;
    private EasSession session;
    private final List<SyncResponse> results = new ArrayList<SyncResponse>();

    @Before
    public void setUp() throws Exception
    {
        LoggerRegistry.setDefaultLogger(new Logger2()
        {
            public boolean isEnabled(LogLevel level) { return false; }
            public void verbose(String tag, String message) {}
            public void debug(String tag, String message) {}
            public void info(String tag, String message) {}
            public void warn(String tag, String message) {}
            public void error(String tag, String message) {}
        });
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
    public void newAccountValidatesProvisionsSyncsSendsAndGetsPushed() throws Exception
    {
        Map options = (Map) run(new OptionsTask());
        assertTrue(options.containsValue("2.5,12.0"));
        assertEquals("12.0", settings.getProtocolVersion());

        PolicyHolder policy = (PolicyHolder) run(new CanProvisionTask());
        assertEquals(32, policy.getPolicy().getPasswordMode());
        assertEquals(4, policy.getPolicy().getMinPasswordLength());
        String temporaryKey = policy.getPolicyId();
        policy = (PolicyHolder) run(new AcknowledgeProvisionTask(policy));
        assertTrue(!temporaryKey.equals(policy.getPolicyId()));
        settings.setPolicyKey(policy.getPolicyId());

        SyncResponse folders = (SyncResponse) run(new SyncTask(syncSession(null)));
        Folder inbox = null;
        for (Object o : folders.getContent().getNewItems())
        {
            if (((Folder) o).getType() == 2)
            {
                inbox = (Folder) o;
            }
        }
        assertEquals("Inbox", inbox.getDisplayName());

        // the mail comes without body and the body is fetched with ItemOperations
        assertNull(run(new SyncTask(syncSession(inbox))));
        List<EmailMessage> mails = new ArrayList<EmailMessage>();
        EmailMessage report = null;
        for (SyncResponse r : results)
        {
            for (Object o : r.getContent().getNewItems())
            {
                mails.add((EmailMessage) o);
                report = "Quarterly report".equals(((EmailMessage) o).getSubject()) ? (EmailMessage) o : report;
            }
        }
        assertEquals(3, mails.size());
        assertTrue(report.getText().contains("the quarterly report is attached"));
        assertEquals("dave@work.example.com", report.getFrom().getAddress());
        assertEquals(inbox.getServerId(), report.getParentId());
        assertEquals(1, report.getAttachments().size());

        EmailMessage mail = new EmailMessage();
        mail.setFrom(new EmailAddress("carol@work.example.com", "Carol Worker"));
        mail.setTo(new EmailAddress[] {new EmailAddress("dave@work.example.com", "Dave")});
        mail.setSubject("Lunch on Friday?");
        mail.setText("Are you in?");
        run(new SendEmailTask(mail));
        assertTrue(server.subjects("dave", 2).contains("Lunch on Friday?"));
        assertTrue(server.subjects("carol", 5).contains("Lunch on Friday?"));

        final List<Folder[]> pushed = new ArrayList<Folder[]>();
        final CountDownLatch arrived = new CountDownLatch(1);
        PingController push = session.getStateMachine();
        push.setListener(new PingListener()
        {
            public void onFoldersResolved(Folder[] folders) { pushed.add(folders); arrived.countDown(); }
            public void onPushRequested() {}
            public void onFailure(EasException ex) { arrived.countDown(); }
        });
        push.subscribe(new Folder[] {inbox});
        push.start();
        Thread.sleep(300);
        assertTrue(pushed.isEmpty());
        server.deliver("carol", "dave@work.example.com", "Pushed", "New mail");
        assertTrue(arrived.await(10, TimeUnit.SECONDS));
        assertEquals(inbox.getServerId(), pushed.get(0)[0].getServerId());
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
}
