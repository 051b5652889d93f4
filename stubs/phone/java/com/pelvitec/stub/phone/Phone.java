/*
 * STAND-IN: the device. Not part of the app. Robolectric plays the Android host here: this class
 * starts the local stand-in servers, creates the Application, launches the manifest's
 * MAIN/LAUNCHER activity and then reads one command a line from standard input (a person types,
 * a script pipes), printing the screen after each. It does the system's part and no more:
 * starting and binding the manifest's services when the app asks, running the main looper and due
 * alarms, delivering the app's intents to its own activities, results back to their callers.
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

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.DeviceContext.class)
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
  private final java.util.Set<String> finishedEarly = new java.util.HashSet<>();
  static Phone current;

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

  /** Sets up the system's part for a new run: alarms fire when due, no service yet. */
  public static Application prepare() throws ClassNotFoundException
  {
    ShadowAlarmManager.setAutoSchedule(true);
    services.clear();
    bound.clear();
    pendingStarts.clear();
    deferredBinds.clear();
    Application app = RuntimeEnvironment.getApplication();
    // The system context that the platform's activity launch (used for tab activities) consults.
    Object thread = org.robolectric.util.ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
    org.robolectric.util.ReflectionHelpers.setField(thread, "mSystemContext", app.getBaseContext());
    return app;
  }

  @Test
  public void run() throws Exception
  {
    session(Boolean.getBoolean("phone.freePorts"), null, System.out);
  }

  /**
   * For a test: runs the script's commands on a new device with the stand-ins on free ports ($EAS
   * stands for the ActiveSync stand-in's URL); a line "--" ends a part, after which the next of
   * the given steps runs (e.g. a change in a stand-in's store). Returns all that was printed.
   */
  public static String play(String script, Runnable... steps) throws Exception
  {
    java.io.ByteArrayOutputStream screens = new java.io.ByteArrayOutputStream();
    new Phone().session(true, script, new PrintStream(screens, true, "UTF-8"), steps);
    return screens.toString("UTF-8");
  }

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
    Application app = prepare();
    current = this;
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    launch(launcher, -1, null);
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
      case "wait":
        waitReal(Double.parseDouble(rest));
        break;
      case "shot":
        shot(rest);
        break;
      default:
        throw new IllegalArgumentException("commands: show, tap, type, key, menu, intent, wait, shot, quit");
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
    }
  }

  private Activity top()
  {
    return stack.isEmpty() ? null : stack.peek().get();
  }

  private View root()
  {
    Dialog dialog = ShadowDialog.getLatestDialog();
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
    ComponentName component = intent.getComponent();
    if (component == null)
    {
      ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
      if (info == null)
      {
        out.println("(no activity of this app takes " + intent + ")");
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
      ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
      stack.push(controller);
      if (requestCode >= 0)
      {
        requestCodes.put(controller.get(), requestCode);
        callers.put(controller.get(), caller);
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

  /** Runs the main looper and hands on what the app asked of the system, until nothing is left. */
  private void settle()
  {
    for (int round = 0; round < 50; round++)
    {
      shadowOf(Looper.getMainLooper()).idle();
      boolean changed = false;
      Activity top = top();
      Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (top != null)
      {
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
        if (forResult != null)
        {
          launch(forResult.intent, forResult.requestCode, top);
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
      top = top();
      if (top != null && top.isFinishing())
      {
        ActivityController<? extends Activity> done = stack.pop();
        Integer code = requestCodes.remove(done.get());
        done.pause().stop().destroy();
        if (!stack.isEmpty())
        {
          if (code != null)
          {
            shadowOf(top()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
          }
          stack.peek().restart().start().resume();
        }
        changed = true;
      }
      if (!changed)
      {
        return;
      }
    }
  }

  private View find(String idOrText)
  {
    View root = root();
    View view = find(root, idOrText, true);
    return view != null ? view : find(root, idOrText, false);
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
    for (View child = view; child.getParent() instanceof View; child = (View) child.getParent())
    {
      if (child.getParent() instanceof AdapterView)
      {
        AdapterView<?> list = (AdapterView<?>) child.getParent();
        int position = list.getPositionForView(child);
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
        return;
      }
      if (child.isClickable())
      {
        child.performClick();
        return;
      }
    }
    view.performClick();
  }

  private void key(String name)
  {
    Activity top = top();
    switch (name)
    {
      case "BACK":
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
          dialog.onBackPressed();
        }
        else if (top != null)
        {
          top.onBackPressed();
        }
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
      default:
        throw new IllegalArgumentException("keys: BACK, MENU, ENTER");
    }
  }

  private List<MenuItem> menuItems()
  {
    List<MenuItem> items = new ArrayList<>();
    Activity top = top();
    if (top == null)
    {
      return items;
    }
    Menu menu = new RoboMenu(top);
    top.onCreateOptionsMenu(menu);
    top.onPrepareOptionsMenu(menu);
    for (int i = 0; i < menu.size(); i++)
    {
      if (menu.getItem(i).isVisible())
      {
        items.add(menu.getItem(i));
      }
    }
    return items;
  }

  private void menu(String title)
  {
    for (MenuItem item : menuItems())
    {
      if (title.equalsIgnoreCase(String.valueOf(item.getTitle())))
      {
        top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        return;
      }
    }
    throw new IllegalArgumentException("no menu item " + title);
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
      else
      {
        intent.setData(Uri.parse(words[i]));
      }
    }
    intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
    launch(intent, -1, null);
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
    if (view.getId() == View.NO_ID)
    {
      return null;
    }
    try
    {
      return view.getResources().getResourceEntryName(view.getId());
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  private void show()
  {
    Activity top = top();
    Dialog dialog = ShadowDialog.getLatestDialog();
    boolean inDialog = dialog != null && dialog.isShowing();
    out.println("== " + (top == null ? "(no activity)" : top.getClass().getSimpleName()) + (inDialog ? " [dialog]" : ""));
    show(root(), 1);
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
