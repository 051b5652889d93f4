package com.pelvitec.ping;

import static org.junit.Assert.assertEquals;

import com.pelvitec.activesync.ActiveSyncConnectionInfo;
import com.pelvitec.e.task.ActiveSyncExchangeTest;
import com.pelvitec.e.task.PingTask;
import com.pelvitec.e.task.ServiceTask;
import com.pelvitec.eas.EasSession;
import com.pelvitec.eas.http.EasConnector;
import com.pelvitec.eas.log.Logger2;
import com.pelvitec.eas.model.Folder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The ping controller of an ActiveSync account keeps one ping in flight while push is on.
 */
public class PingControllerTest
{
    private final List<ServiceTask> submitted = new ArrayList<ServiceTask>();

    private final ActiveSyncConnectionInfo settings = new ActiveSyncConnectionInfo()
    {
        public String buildUrl() { return "Android"; }
        public String getUserAgent() { return "Test/1.0"; }
    };

    private final EasSession session = new EasSession()
    {
        public void submit(ServiceTask task) { submitted.add(task); }
        public EasConnector getConnector() { return null; }
        public ActiveSyncConnectionInfo getSettings() { return settings; }
        public PingController getStateMachine() { return null; }
        public void cancelAll() {}
        public Logger2 getLogger() { return ActiveSyncExchangeTest.SILENT; }
    };

    @Test
    public void pingResumesWhenPushIsEnabledAgain()
    {
        PingController controller = new PingController(session);
        Folder inbox = new Folder();
        inbox.setServerId("5");
        controller.start();
        controller.subscribe(new Folder[] { inbox });
        assertEquals(1, submitted.size());

        controller.disablePush();
        controller.enablePush();

        assertEquals(2, submitted.size());
        assertEquals(PingTask.class, submitted.get(1).getClass());
    }
}
