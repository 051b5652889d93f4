/*
 * STAND-IN: the device, on Robolectric. Not part of the app. Starts the stand-in servers and the
 * app's first launcher activity, then reads a command a line from standard input, printing the
 * screen after each; it does the system's part alone (services, looper, alarms, intents, results).
 * Run it with stubs/phone/start.
 */
package com.pelvitec.stub.phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.DeviceContext.class, AsyncQueries.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone
{
  /** The system's side of startService and bindService for the app's own manifest services. */
  @Implements(className = ShadowContextImpl.CLASS_NAME)
  public static class DeviceContext extends ShadowContextImpl
  {
    @Implementation
    protected ComponentName startService(Intent intent)
    {
      return Phone.startService(intent);
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
    {
      return Phone.bindService(intent, connection);
    }

    @Implementation
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection)
    {
      return Phone.bindService(intent, connection);
    }

    @Implementation
    protected void unbindService(ServiceConnection connection)
    {
      Phone.bound.remove(connection);
    }
  }

  static final Map<String, Service> services = new HashMap<>();
  static final Map<ServiceConnection, ComponentName> bound = new HashMap<>();
  static final java.util.Set<String> pendingStarts = new java.util.HashSet<>();
  static final Map<String, List<Runnable>> deferredBinds = new HashMap<>();
  private static PrintStream out = System.out;

  private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  private final Map<Activity, Integer> requestCodes = new HashMap<>();
  private final Map<Activity, Activity> callers = new HashMap<>();
  /** The intent each activity started for a result was asked for with, as its caller knows it. */
  private final Map<Activity, Intent> requested = new HashMap<>();
  private final java.util.Set<String> finishedEarly = new java.util.HashSet<>();
  /** The activity that started each intent for a result (a tab's activity through its group), on top or not. */
  private final Map<Intent, Activity> askedBy = new java.util.IdentityHashMap<>();
  static Phone current;
  private boolean launching;

  /** The system's side of Activity.startActivityForResult and startActivityFromChild: which activity asked is kept for the result. */
  static void startedForResult(Activity caller, Intent intent, int requestCode)
  {
    if (current != null && requestCode >= 0)
    {
      current.askedBy.put(intent, caller);
    }
  }

  /** The system's side of Activity.finishActivity: the activity the caller started with the code ends. */
  static void finishActivity(Activity caller, int requestCode)
  {
    for (ActivityController<? extends Activity> controller : current == null ? new ArrayList<ActivityController<? extends Activity>>() : new ArrayList<>(current.stack))
    {
      Activity started = controller.get();
      if (current.callers.get(started) == caller && Integer.valueOf(requestCode).equals(current.requestCodes.get(started)))
      {
        boolean top = controller == current.stack.peek();
        started.finish();
        current.stack.remove(controller);
        (top ? controller.pause().stop() : controller).destroy();
        if (top && !current.stack.isEmpty())
        {
          current.stack.peek().restart().start().resume();
        }
        return;
      }
    }
    if (current != null)
    {
      // Asked for while the system was still starting it: it ends once started.
      current.finishedEarly.add(System.identityHashCode(caller) + ":" + requestCode);
    }
  }

  /** Whether the app holds a binding to that service of its own. */
  public static boolean isBound(Class<? extends Service> type)
  {
    return bound.containsValue(new ComponentName(RuntimeEnvironment.getApplication(), type));
  }

  static ComponentName resolveService(Intent intent)
  {
    Context context = RuntimeEnvironment.getApplication();
    if (intent.getComponent() != null)
    {
      return intent.getComponent();
    }
    Intent query = new Intent(intent).setPackage(context.getPackageName());
    ResolveInfo info = context.getPackageManager().resolveService(query, 0);
    return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
  }

  static Service service(ComponentName component, Intent intent)
  {
    Service service = services.get(component.getClassName());
    if (service == null)
    {
      try
      {
        Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
        service = Robolectric.buildService(type, intent).create().get();
      }
      catch (ClassNotFoundException e)
      {
        throw new IllegalStateException(e);
      }
      services.put(component.getClassName(), service);
    }
    return service;
  }

  static ComponentName startService(Intent intent)
  {
    ComponentName component = resolveService(intent);
    if (component == null)
    {
      return null;
    }
    pendingStarts.add(component.getClassName());
    new android.os.Handler(Looper.getMainLooper()).post(() -> {
      service(component, intent).onStartCommand(intent, 0, 1);
      pendingStarts.remove(component.getClassName());
      List<Runnable> binds = deferredBinds.remove(component.getClassName());
      if (binds != null)
      {
        binds.forEach(Runnable::run);
      }
    });
    return component;
  }

  static boolean bindService(Intent intent, ServiceConnection connection)
  {
    ComponentName component = resolveService(intent);
    if (component == null)
    {
      return false;
    }
    bound.put(connection, component);
    new android.os.Handler(Looper.getMainLooper()).post(() -> connect(component, intent, connection));
    return true;
  }

  /** Binds once a start asked for earlier has been delivered, as the system orders them. */
  static void connect(ComponentName component, Intent intent, ServiceConnection connection)
  {
    if (pendingStarts.contains(component.getClassName()))
    {
      deferredBinds.computeIfAbsent(component.getClassName(), k -> new ArrayList<>()).add(() -> connect(component, intent, connection));
      return;
    }
    {
      IBinder binder = service(component, intent).onBind(intent);
      if (bound.containsKey(connection))
      {
        connection.onServiceConnected(component, binder);
      }
    }
  }

  /** Sets up the system's part for a new run. */
  public static Application prepare() throws ClassNotFoundException
  {
    ShadowAlarmManager.setAutoSchedule(true);
    services.clear();
    bound.clear();
    pendingStarts.clear();
    deferredBinds.clear();
    Application app = RuntimeEnvironment.getApplication();
    // The account types that the manifest's authenticators declare, as the system registers them.
    DeviceAdmin.registerAuthenticators(app);
    // The system context that the platform's activity launch (used for tab activities) consults.
    Object thread = org.robolectric.util.ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
    org.robolectric.util.ReflectionHelpers.setField(thread, "mSystemContext", app.getBaseContext());
    // A memory card, mounted, with room to spare (1 GiB free).
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 19, 1 << 18, 1 << 18);
    // The network state, a sticky broadcast: receivers get it as they register.
    android.net.ConnectivityManager network = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    app.sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
        .putExtra(android.net.ConnectivityManager.EXTRA_NETWORK_INFO, network.getActiveNetworkInfo()));
    // The system's calendar provider, known to the package manager as the platform's, and its contacts.
    android.content.pm.ProviderInfo calendar = new android.content.pm.ProviderInfo();
    calendar.packageName = "com.android.providers.calendar";
    calendar.name = SystemProvider.class.getName();
    calendar.authority = "com.android.calendar";
    android.content.pm.PackageInfo calendarPackage = new android.content.pm.PackageInfo();
    calendarPackage.packageName = calendar.packageName;
    calendarPackage.applicationInfo = new android.content.pm.ApplicationInfo();
    calendarPackage.applicationInfo.packageName = calendar.packageName;
    calendar.applicationInfo = calendarPackage.applicationInfo;
    shadowOf(app.getPackageManager()).installPackage(calendarPackage);
    shadowOf(app.getPackageManager()).addOrUpdateProvider(calendar);
    Robolectric.setupContentProvider(SystemProvider.class, "com.android.calendar");
    Robolectric.setupContentProvider(SystemProvider.class, "com.android.contacts");
    // The system queues each activity start on the main looper, as a phone does: what the app posted
    // before it runs first, and what is posted after it (a reply, say) finds the activity there.
    Object instrumentation = shadowOf(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
    ReflectionHelpers.setField(instrumentation, "startedActivities", java.util.Collections.synchronizedList(new ArrayList<Intent>()
    {
      @Override
      public boolean add(Intent intent)
      {
        new android.os.Handler(Looper.getMainLooper()).post(() ->
        {
          if (current != null && !current.launching)
          {
            current.launchStarted();
          }
        });
        return super.add(intent);
      }
    }));
    // The account types of the app's authenticators, as the system reads them from their XML.
    android.content.pm.PackageManager pm = app.getPackageManager();
    // Another app on the phone: a viewer of text files, which opens what an app hands it to view.
    ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.TextViewer");
    shadowOf(pm).addActivityIfNotPresent(viewer);
    android.content.IntentFilter text = new android.content.IntentFilter(Intent.ACTION_VIEW);
    text.addCategory(Intent.CATEGORY_DEFAULT);
    try
    {
      text.addDataType("text/*");
    }
    catch (android.content.IntentFilter.MalformedMimeTypeException e)
    {
      throw new IllegalStateException(e);
    }
    shadowOf(pm).addIntentFilterForActivity(viewer, text);
    for (ResolveInfo info : pm.queryIntentServices(new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName()),
        android.content.pm.PackageManager.GET_META_DATA))
    {
      try (android.content.res.XmlResourceParser xml = info.serviceInfo.loadXmlMetaData(pm, "android.accounts.AccountAuthenticator"))
      {
        while (xml != null && xml.next() != org.xmlpull.v1.XmlPullParser.END_DOCUMENT)
        {
          String type = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
          if (type != null)
          {
            shadowOf(android.accounts.AccountManager.get(app)).addAuthenticator(type);
          }
        }
      }
      catch (Exception e)
      {
        throw new IllegalStateException(e);
      }
    }
    return app;
  }

  @Test
  public void run() throws Exception
  {
    session("1".equals(System.getProperty("phone.freePorts")) || Boolean.getBoolean("phone.freePorts"), null, System.out);
  }

  /** For a test: runs the script on a new device, stand-ins on free ports ($EAS: the ActiveSync URL); after each "--" the next step runs. Returns the output. */
  public static String play(String script, Runnable... steps) throws Exception
  {
    java.io.ByteArrayOutputStream screens = new java.io.ByteArrayOutputStream();
    try
    {
      new Phone().session(true, script, new PrintStream(screens, true, "UTF-8"), steps);
    }
    catch (Throwable e)
    {
      System.out.print(screens.toString("UTF-8")); // the screens up to a step that failed, for the test's report
      throw e;
    }
    return screens.toString("UTF-8");
  }

  /** The last intent that no activity of the app took (another app's to handle), or null. */
  public static volatile Intent sentOut;

  public static com.pelvitec.stub.relay.RelayStandIn relay()
  {
    return StandIns.relay();
  }

  public static com.pelvitec.stub.eas.EasServer eas()
  {
    return StandIns.eas();
  }

  private void session(boolean freePorts, String script, PrintStream printTo, Runnable... steps) throws Exception
  {
    out = printTo;
    String easUrl = StandIns.start(freePorts);
    prepare();
    current = this;
    launchEntry("");
    settle();
    BufferedReader in = new BufferedReader(script == null ? new InputStreamReader(System.in) : new java.io.StringReader(script));
    String line;
    int step = 0;
    while ((line = in.readLine()) != null)
    {
      line = line.trim().replace("$EAS", easUrl);
      if (line.equals("--") && step < steps.length)
      {
        steps[step++].run();
        continue;
      }
      if (line.isEmpty())
      {
        continue;
      }
      out.println("> " + line);
      if (line.equals("quit"))
      {
        break;
      }
      try
      {
        command(line);
      }
      catch (RuntimeException e)
      {
        out.println("error: " + e);
      }
      settle();
      show();
    }
    StandIns.stop();
  }

  private void command(String line) throws Exception
  {
    String[] words = line.split(" ", 2);
    String rest = words.length > 1 ? words[1] : "";
    switch (words[0])
    {
      case "show":
        break;
      case "tap":
        tap(rest);
        break;
      case "hold":
        hold(rest);
        break;
      case "type":
      {
        String[] parts = rest.split(" ", 2);
        View view = find(parts[0]);
        if (!(view instanceof TextView))
        {
          throw new IllegalArgumentException("no text field " + parts[0]);
        }
        view.requestFocus();
        ((TextView) view).setText(parts.length > 1 ? parts[1] : "");
        if (view instanceof android.widget.AutoCompleteTextView)
        {
          // as typed on a phone: the cursor after the text, in the window that has the focus, so that its drop-down opens
          stack.peek().windowFocusChanged(true);
          ((android.widget.AutoCompleteTextView) view).setSelection(((TextView) view).length());
          ((android.widget.AutoCompleteTextView) view).refreshAutoCompleteResults();
        }
        break;
      }
      case "key":
        key(rest.toUpperCase());
        break;
      case "menu":
        menu(rest);
        break;
      case "intent":
        intent(rest);
        break;
      case "launch":
        launchEntry(rest);
        break;
      case "widget":
        widget();
        break;
      case "wait":
      {
        // wait SECONDS, or wait SECONDS TEXT: until TEXT shows (!TEXT: no longer shows), at most that long
        String[] parts = rest.split(" ", 2);
        long end = System.currentTimeMillis() + (long) (Double.parseDouble(parts[0]) * 1000);
        if (parts.length == 1)
        {
          waitReal(Double.parseDouble(parts[0]));
        }
        while (parts.length > 1 && System.currentTimeMillis() < end && screen().contains(parts[1].replaceFirst("^!", "")) == parts[1].startsWith("!"))
        {
          waitReal(0.1);
          settle();
        }
        break;
      }
      case "shot":
        shot(rest);
        break;
      default:
        throw new IllegalArgumentException("commands: show, tap, hold, type, key, menu, intent, launch, widget, wait, shot, quit");
    }
  }

  private static void waitReal(double seconds) throws InterruptedException
  {
    long end = System.currentTimeMillis() + (long) (seconds * 1000);
    while (System.currentTimeMillis() < end)
    {
      Thread.sleep(50);
      // The device's clock runs with the real one, so the app's other threads see delays pass too.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      fireWallClockAlarms();
    }
  }

  /** Alarms set on the wall clock (RTC) go off when the real clock reaches them; the looper's clock counts only from boot. */
  static void fireWallClockAlarms()
  {
    ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
    {
      if ((alarm.getType() == android.app.AlarmManager.RTC || alarm.getType() == android.app.AlarmManager.RTC_WAKEUP)
          && alarm.getTriggerAtMs() <= System.currentTimeMillis())
      {
        alarms.fireAlarm(alarm);
      }
    }
  }

  private Activity top()
  {
    return stack.isEmpty() ? null : stack.peek().get();
  }

  /** The dialog on top: the latest shown that still shows (one closed uncovers the one beneath). */
  private static Dialog topDialog()
  {
    List<Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--)
    {
      if (shown.get(i).isShowing())
      {
        return shown.get(i);
      }
    }
    return ShadowDialog.getLatestDialog();
  }

  private View root()
  {
    Dialog dialog = topDialog();
    if (dialog != null && dialog.isShowing())
    {
      return dialog.getWindow().getDecorView();
    }
    Activity top = top();
    return top == null ? null : top.getWindow().getDecorView();
  }

  private void launch(Intent intent, int requestCode, Activity caller)
  {
    Context context = RuntimeEnvironment.getApplication();
    Intent request = intent;
    if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
    {
      // the system's chooser: no other app is here, so the app's own choice (its first initial intent) opens
      android.os.Parcelable[] initial = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
      intent = initial != null && initial.length > 0 ? (Intent) initial[0] : (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }
    if (android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN.equals(intent.getAction())
        || android.app.admin.DevicePolicyManager.ACTION_SET_NEW_PASSWORD.equals(intent.getAction()))
    {
      intent = new Intent(intent).setClass(context, DeviceAdmin.class); // the system's screen
    }
    ComponentName component = intent.getComponent();
    if (component == null)
    {
      ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
      if (info == null)
      {
        out.println("(no activity of this app takes " + intent + ")");
        sentOut = intent;
        return;
      }
      ActivityInfo activity = info.activityInfo;
      component = new ComponentName(activity.packageName, activity.name);
      intent = new Intent(intent).setComponent(component);
    }
    if (!component.getPackageName().equals(context.getPackageName()))
    {
      out.println("(outside the app: " + intent + ")");
      return;
    }
    try
    {
      Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
      if (top() != null)
      {
        stack.peek().pause().stop();
      }
      // the started activity gets its own copy, as across processes: the caller's stays as it asked
      ActivityController<? extends Activity> controller;
      launching = true; // a start that it asks for as it starts comes after it
      try
      {
        controller = Robolectric.buildActivity(type, new Intent(intent)).setup();
      }
      finally
      {
        launching = false;
      }
      stack.push(controller);
      if (requestCode >= 0)
      {
        requested.put(controller.get(), request);
        requestCodes.put(controller.get(), requestCode);
        callers.put(controller.get(), caller);
        shadowOf(controller.get()).setCallingActivity(caller.getComponentName()); // a result is awaited
        if (finishedEarly.remove(System.identityHashCode(caller) + ":" + requestCode))
        {
          finishActivity(caller, requestCode);
        }
      }
    }
    catch (ClassNotFoundException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The earliest start not launched yet: the system keeps their order; Robolectric's getNextStartedActivity gives the latest. */
  private static <T> T oldestStart(String list)
  {
    List<T> asked = ReflectionHelpers.getField(shadowOf(((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()), list);
    return asked.isEmpty() ? null : asked.remove(0);
  }

  /** Launches the oldest start that the app asked for and that is not launched yet; whether there was one. */
  private boolean launchStarted()
  {
    boolean changed = false;
    Activity top = top();
    Intent started = oldestStart("startedActivities");
    if (top != null)
    {
      org.robolectric.shadows.ShadowActivity.IntentForResult forResult = oldestStart("startedActivitiesForResults");
      if (forResult != null)
      {
        Activity caller = askedBy.remove(forResult.intent);
        launch(forResult.intent, forResult.requestCode, caller != null ? caller : top);
        changed = true;
        // A start for a result is among all the starts too: it is launched once.
        started = started != null && started.filterEquals(forResult.intent) ? null : started;
      }
    }
    if (started != null)
    {
      launch(started, -1, null);
      changed = true;
    }
    return changed;
  }

  /** Runs the main looper and hands on what the app asked of the system, until nothing is left. */
  private void settle()
  {
    for (int round = 0; round < 50; round++)
    {
      shadowOf(Looper.getMainLooper()).idle();
      boolean changed = launchStarted();
      Activity top = top();
      if (top != null && top.isFinishing())
      {
        ActivityController<? extends Activity> done = stack.pop();
        Integer code = requestCodes.remove(done.get());
        // one that finished while stopped (on a result, below) goes from there
        (Boolean.TRUE.equals(ReflectionHelpers.getField(done.get(), "mStopped")) ? done : done.pause().stop()).destroy();
        if (!stack.isEmpty())
        {
          if (code != null)
          {
            Intent request = requested.remove(done.get());
            Activity caller = callers.get(done.get());
            if (caller != null && caller.getParent() == top())
            {
              // a tab's activity asked for it: its group gets it with the tab's id, and ActivityGroup hands it on
              ReflectionHelpers.callInstanceMethod(top(), "dispatchActivityResult",
                  ClassParameter.from(String.class, ReflectionHelpers.getField(caller, "mEmbeddedID")), ClassParameter.from(int.class, code),
                  ClassParameter.from(int.class, shadowOf(done.get()).getResultCode()),
                  ClassParameter.from(Intent.class, shadowOf(done.get()).getResultIntent()),
                  ClassParameter.from(android.app.ComponentCaller.class, null), ClassParameter.from(String.class, "sendResult"));
            }
            else
            {
              shadowOf(caller).receiveResult(request, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            }
          }
          if (!top().isFinishing()) // as a device, which starts no activity that finished on the result
          {
            stack.peek().restart().start().resume();
          }
        }
        changed = true;
      }
      if (!changed)
      {
        return;
      }
    }
  }

  /** The suggestions the focused AutoCompleteTextView shows in its drop-down, or null. */
  private View dropDown()
  {
    View focus = root() == null ? null : root().findFocus();
    return focus instanceof android.widget.AutoCompleteTextView && ((android.widget.AutoCompleteTextView) focus).isPopupShowing()
        ? ((android.widget.ListPopupWindow) ReflectionHelpers.getField(focus, "mPopup")).getListView() : null;
  }

  private View find(String idOrText)
  {
    View root = root();
    View view = find(root, idOrText, true);
    view = view != null ? view : find(root, idOrText, false);
    view = view != null ? view : find(dropDown(), idOrText, false);
    // a list whose data changed while it scrolled (it is filled again) is scrolled once more, as a person would
    for (int scrolls = 0; view == null && scrolls < 2 && scrollTo(root, idOrText); scrolls++)
    {
      view = find(root, idOrText, false);
    }
    return view;
  }

  /** As a person scrolls a list to a row not on screen yet: the first list holding it shows it. */
  private boolean scrollTo(View view, String idOrText)
  {
    if (view == null || view.getVisibility() != View.VISIBLE)
    {
      return false;
    }
    if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null)
    {
      AdapterView<?> list = (AdapterView<?>) view;
      for (int i = 0; i < list.getAdapter().getCount(); i++)
      {
        if ((i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition())
            && find(list.getAdapter().getView(i, null, (ViewGroup) list), idOrText, false) != null)
        {
          list.setSelection(i);
          shadowOf(Looper.getMainLooper()).idle();
          return true;
        }
      }
    }
    if (view instanceof ViewGroup)
    {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
      {
        if (scrollTo(((ViewGroup) view).getChildAt(i), idOrText))
        {
          return true;
        }
      }
    }
    return false;
  }

  private View find(View view, String key, boolean byId)
  {
    if (view == null || view.getVisibility() != View.VISIBLE)
    {
      return null;
    }
    if (byId ? key.equals(idName(view)) : view instanceof TextView && key.equalsIgnoreCase(String.valueOf(((TextView) view).getText())))
    {
      return view;
    }
    if (view instanceof ViewGroup)
    {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++)
      {
        View found = find(group.getChildAt(i), key, byId);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

  private void tap(String idOrText)
  {
    View view = find(idOrText);
    if (view == null)
    {
      throw new IllegalArgumentException("nothing shows " + idOrText);
    }
    // the first clickable view up from the one shown takes the touch; else the list row's item click
    for (View child = view; child.getParent() instanceof View; child = (View) child.getParent())
    {
      if (child.isClickable())
      {
        view = child;
        break;
      }
      if (child.getParent() instanceof AdapterView)
      {
        AdapterView<?> list = (AdapterView<?>) child.getParent();
        int position = list.getPositionForView(child);
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
        return;
      }
    }
    // a disabled view takes the touch and does nothing
    if (view.isEnabled())
    {
      view.performClick();
    }
  }

  /** A long press: the view (or its list row) opens its context menu, shown as a list dialog. */
  private void hold(String idOrText)
  {
    View view = find(idOrText);
    if (view == null)
    {
      throw new IllegalArgumentException("nothing shows " + idOrText);
    }
    while (view.getParent() instanceof View && !(view.getParent() instanceof AdapterView) && !view.isLongClickable())
    {
      view = (View) view.getParent();
    }
    view.performLongClick();
  }

  private void key(String name)
  {
    Activity top = top();
    switch (name)
    {
      case "BACK":
        // as the system sends it: down and up to the dialog on top, else to the activity
        Dialog dialog = topDialog();
        Window.Callback receiver = dialog != null && dialog.isShowing() ? dialog : top;
        receiver.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        receiver.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        break;
      case "MENU":
        for (MenuItem item : menuItems())
        {
          out.println("  menu: " + item.getTitle());
        }
        break;
      case "ENTER":
        View focus = top == null ? null : top.getCurrentFocus();
        View target = focus != null ? focus : root();
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        break;
      case "LEFT":
      case "RIGHT":
        int code = name.equals("LEFT") ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        // the D-pad's sideways keys go to the activity, as no view here moves focus sideways
        top.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        break;
      default:
        throw new IllegalArgumentException("keys: BACK, MENU, ENTER, LEFT, RIGHT");
    }
  }

  /** The activity whose menu MENU opens: a tab host's current tab, as the system's window does. */
  private Activity menuOwner()
  {
    Activity top = top();
    return top instanceof android.app.ActivityGroup && ((android.app.ActivityGroup) top).getCurrentActivity() != null
        ? ((android.app.ActivityGroup) top).getCurrentActivity() : top;
  }

  private List<MenuItem> menuItems()
  {
    List<MenuItem> items = new ArrayList<>();
    Activity top = menuOwner();
    if (top == null)
    {
      return items;
    }
    // the activity's focus as its window has it (Robolectric's getCurrentFocus keeps its own)
    shadowOf(top).setCurrentFocus(top.getWindow().getDecorView().findFocus());
    // the platform's own menu, as the window builds it (sub-menus included)
    Menu menu = new com.android.internal.view.menu.MenuBuilder(top);
    top.onCreateOptionsMenu(menu);
    top.onPrepareOptionsMenu(menu);
    for (int i = 0; i < menu.size(); i++)
    {
      if (menu.getItem(i).isVisible())
      {
        items.add(menu.getItem(i));
        // a visible sub-menu's items are listed after it, as it shows them when chosen
        for (int j = 0; menu.getItem(i).hasSubMenu() && j < menu.getItem(i).getSubMenu().size(); j++)
        {
          if (menu.getItem(i).getSubMenu().getItem(j).isVisible())
          {
            items.add(menu.getItem(i).getSubMenu().getItem(j));
          }
        }
      }
    }
    return items;
  }

  private void menu(String title)
  {
    for (MenuItem item : menuItems())
    {
      // by its title or its id's name
      if (title.equalsIgnoreCase(String.valueOf(item.getTitle())) || title.equals(idName(item.getItemId())))
      {
        menuOwner().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        return;
      }
    }
    throw new IllegalArgumentException("no menu item " + title);
  }

  private static String idName(int id)
  {
    try
    {
      return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  private void intent(String rest)
  {
    String[] words = rest.split(" ");
    Intent intent = new Intent(words[0]);
    for (int i = 1; i < words.length; i++)
    {
      int eq = words[i].indexOf('=');
      if (eq > 0)
      {
        intent.putExtra(words[i].substring(0, eq), words[i].substring(eq + 1));
      }
      else if (!words[i].contains(":") && words[i].contains("/"))
      {
        // an explicit component, PACKAGE/CLASS, as another app names one
        intent.setComponent(ComponentName.unflattenFromString(words[i]));
      }
      else
      {
        intent.setData(Uri.parse(words[i]));
      }
    }
    Context context = RuntimeEnvironment.getApplication();
    android.content.pm.PackageManager pm = context.getPackageManager();
    intent.setPackage(context.getPackageName());
    if (intent.getComponent() == null && pm.resolveActivity(intent, 0) == null && !pm.queryBroadcastReceivers(intent, 0).isEmpty())
    {
      // no activity takes it: the system delivers it to the app's receivers that do
      out.println("(broadcast " + intent + ")");
      context.sendBroadcast(intent);
      return;
    }
    try
    {
      if (intent.getComponent() != null && !pm.getActivityInfo(intent.getComponent(), 0).exported)
      {
        throw new SecurityException("not exported: " + intent.getComponent());
      }
    }
    catch (android.content.pm.PackageManager.NameNotFoundException e)
    {
      throw new IllegalArgumentException(e);
    }
    launch(intent, -1, null);
  }

  /** As the phone's launcher opens the app's entry of that label (the first the manifest names, Email, for none). */
  private void launchEntry(String label)
  {
    Context context = RuntimeEnvironment.getApplication();
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
    for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0))
    {
      if (label.isEmpty() || label.equalsIgnoreCase(String.valueOf(info.loadLabel(context.getPackageManager()))))
      {
        launch(new Intent(main).setClassName(info.activityInfo.packageName, info.activityInfo.name), -1, null);
        return;
      }
    }
    throw new IllegalArgumentException("no launcher entry " + label);
  }

  private int widgetId;

  /** Places the app's widget as a launcher does (an id bound, then APPWIDGET_UPDATE) and prints it. */
  private void widget()
  {
    Context context = RuntimeEnvironment.getApplication();
    android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(context);
    if (widgetId == 0)
    {
      Intent update = new Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
      ActivityInfo provider = context.getPackageManager().queryBroadcastReceivers(update, 0).get(0).activityInfo;
      widgetId = 1;
      shadowOf(manager).bindAppWidgetId(widgetId, new ComponentName(provider.packageName, provider.name));
      context.sendBroadcast(update.putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    }
    settle(); // the redraws that its content observer posted
    out.println("widget:");
    show(shadowOf(manager).getViewFor(widgetId), 1);
  }

  private void shot(String file) throws Exception
  {
    View root = root();
    Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream file2 = new FileOutputStream(file))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, file2);
    }
    out.println("saved " + file);
  }

  private static String idName(View view)
  {
    return view.getId() == View.NO_ID ? null : idName(view.getId());
  }

  /** What show would print now. */
  private String screen()
  {
    PrintStream shown = out;
    java.io.ByteArrayOutputStream screen = new java.io.ByteArrayOutputStream();
    out = new PrintStream(screen, true);
    try
    {
      show();
    }
    finally
    {
      out = shown;
    }
    return screen.toString();
  }

  private void show()
  {
    Activity top = top();
    Dialog dialog = topDialog();
    boolean inDialog = dialog != null && dialog.isShowing();
    out.println("== " + (top == null ? "(no activity)" : top.getClass().getSimpleName()) + (inDialog ? " [dialog]" : ""));
    show(root(), 1);
    if (dropDown() != null)
    {
      out.println("  drop-down:");
      show(dropDown(), 2);
    }
    out.flush();
  }

  private void show(View view, int depth)
  {
    if (view == null || view.getVisibility() != View.VISIBLE)
    {
      return;
    }
    String id = idName(view);
    CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
    if (view instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL() != null)
    {
      // a web view shows the text of the page it was given last
      text = android.text.Html.fromHtml(shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL().data, 0);
    }
    if (id != null || (text != null && text.length() > 0))
    {
      StringBuilder line = new StringBuilder();
      for (int i = 0; i < depth; i++)
      {
        line.append("  ");
      }
      line.append(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName());
      if (text != null && text.length() > 0)
      {
        line.append(" \"").append(text.toString().replace('\n', ' ')).append('"');
      }
      if (view instanceof CompoundButton)
      {
        line.append(((CompoundButton) view).isChecked() ? " [checked]" : " [unchecked]");
      }
      if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() instanceof android.graphics.drawable.BitmapDrawable)
      {
        // the size of the picture an image view shows
        Bitmap image = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) view).getDrawable()).getBitmap();
        line.append(" [image ").append(image.getWidth()).append('x').append(image.getHeight()).append(']');
      }
      if (!view.isEnabled())
      {
        line.append(" [disabled]");
      }
      if (view.isSelected())
      {
        line.append(" [selected]");
      }
      out.println(line);
    }
    if (view instanceof ViewGroup)
    {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++)
      {
        show(group.getChildAt(i), depth + 1);
      }
    }
  }
}
