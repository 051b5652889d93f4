package com.pelvitec.Z7.service.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.pelvitec.contacts.ClientCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ordering and retry rules of the service's task scheduler.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {

  @Test
  public void tasksSortByTypePriorityThenByTaskPriority() {
    Task login = new Task(TaskType.LOGIN, null);
    Task urgentLogin = new Task(TaskType.LOGIN, null);
    urgentLogin.setPriority(150);
    Task pending = new Task(TaskType.SUBMIT_PENDING, null);
    Task checkMail = new Task(TaskType.CHECK_EMAIL, null);

    List<Task> tasks = new ArrayList<Task>(Arrays.asList(login, pending, urgentLogin, checkMail));
    Collections.sort(tasks);

    assertEquals(Arrays.asList(checkMail, pending, urgentLogin, login), tasks);
  }

  @Test
  public void onlyTheFirstSyncRunsAtOnceAndLaterOnesWaitInOrder() {
    TaskThrottle throttle = new TaskThrottle();
    Task second = new Task(TaskType.START_PROCESS_SYNC_DATA, null);
    Task third = new Task(TaskType.START_PROCESS_SYNC_DATA, null);

    throttle.acquire();
    assertEquals(100, throttle.getAvailable()); // priority 100: submitted at once
    throttle.acquire();
    assertEquals(99, throttle.getAvailable()); // queued
    throttle.enqueue(second);
    throttle.acquire();
    throttle.enqueue(third);

    throttle.release();
    assertSame(second, throttle.dequeue());
    throttle.release();
    assertSame(third, throttle.dequeue());
    assertNull(throttle.dequeue());
    throttle.release();
    assertEquals(101, throttle.getAvailable());
  }

  @Test
  public void taskSubmittedBeforeTheEngineRunsIsRetriedHalfASecondLater() {
    ClientCore core = new ClientCore(RuntimeEnvironment.getApplication(), null, null, null);
    TaskScheduler scheduler = new TaskScheduler(Looper.getMainLooper(), core);
    Task task = new Task(TaskType.REFRESH_DATA, null);

    long now = SystemClock.uptimeMillis();
    assertTrue(scheduler.submitTask(task));

    assertNull(scheduler.getTask(task.getTaskId()));
    assertEquals(now + 500, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis());
  }
}
