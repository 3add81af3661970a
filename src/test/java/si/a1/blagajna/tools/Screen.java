package si.a1.blagajna.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Driven by {@link RunApp} (the name does not match *Test, so Surefire leaves it alone).
 * Starts the Application, then the launcher (or -Dactivity=CLASS), prints every visible view with its
 * id and text, saves a PNG (-Dscreenshot), then reads lines from standard input:
 * <pre>
 *   tap ID|TEXT        click the view with that id name, or else the first one showing that text
 *   type ID TEXT       put TEXT into the field with that id name
 *   menu ID|TITLE      pick an options-menu item
 *   back               press back
 *   open CLASS         start an activity by its class name
 *   site REF [COUNTRY] register a site REF on this device (country SI unless chosen) (or -Dsite=REF before the first screen): tries begin
 *                      behind the licence check, as the tests do; the licence itself is still asked and refused
 *   user NAME PIN      a user as the cloud sync brings it (NAME admin: the site's administrator), on the device
 *                      the site registered as its master POS device, with the licence answer a granted check
 *                      leaves (tries begin behind the check, as the tests do); then sign in with pin
 *   pin PIN            type PIN on the home screen's PIN pad and press Enter
 *   wait [N]           let background work run for N seconds (1), then print the screen
 *   show               print the screen again
 *   quit
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class Screen {
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  private android.widget.Toast lastToast;

  @Test
  public void run() throws Exception {
    String name = System.getProperty("activity", "");
    if (name.isEmpty()) {
      Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
          .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
      name = launch.getComponent().getClassName();
    }
    if (!System.getProperty("site", "").isEmpty()) site(System.getProperty("site"));
    Servers.start();
    android.app.Application app = RuntimeEnvironment.getApplication(); // the user accepts the runtime permission prompts
    String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
    if (asked != null) shadowOf(app).grantPermissions(asked);
    open(name);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if (line.isEmpty()) continue;
      String[] w = line.split("\\s+", 3);
      String cmd = w[0];
      String arg = line.length() > cmd.length() ? line.substring(cmd.length()).trim() : "";
      System.out.println("> " + line);
      try {
        if (cmd.equals("quit")) break;
        else if (cmd.equals("open")) open(arg);
        else if (cmd.equals("site")) site(arg);
        else if (cmd.equals("back")) current().onBackPressed();
        else if (cmd.equals("tap")) tap(arg);
        else if (cmd.equals("type")) type(w[1], w.length > 2 ? w[2] : "");
        else if (cmd.equals("menu")) menu(arg);
        else if (cmd.equals("user")) user(w[1], w[2]);
        else if (cmd.equals("pin")) pin(arg);
        else if (cmd.equals("wait")) Thread.sleep(1000L * (arg.isEmpty() ? 1 : Integer.parseInt(arg))); // background work posts its result
        else if (!cmd.equals("show")) System.out.println("? unknown command: " + cmd);
      } catch (Throwable t) {
        System.out.println("! " + t);
        t.printStackTrace(System.out);
      }
      settle();
      show();
    }
  }

  /** A registered site: its settings.json with the site_ref, then the program reloads its sites. */
  private static void site(String ref) throws Exception {
    String[] w = ref.split("\\s+"); // REF [COUNTRY]: the country chooser's choice, SI unless one was made
    app.util.AppUtils.writeFile("settings.json", ("{\"site_ref\":\"" + w[0] + "\"}").getBytes());
    app.core.Site.loadSites();
    android.content.SharedPreferences prefs = eu.ralsaren.pantheonra.PantheonRAApplication.getPrefs();
    if (w.length > 1 || !prefs.contains("country")) prefs.edit().putString("country", w.length > 1 ? w[1] : "SI").commit();
  }

  /** What the sync and a granted licence check leave: the user with a PIN, the master POS device, its company unit. */
  private static void user(String name, String pin) {
    app.config.ConfigStore.setString("license_json", "{\"license_valid\":true,\"license_type\":\"PARA\"}", true);
    app.config.ConfigStore.setBoolean("pinLogin", true, true);
    if (app.config.ConfigStore.getString("pos_device_id") == null) {
      eu.ralsaren.pantheonra.entity.PosDevice device = new eu.ralsaren.pantheonra.entity.PosDevice();
      device.device_number = 1;
      device.saveAndCommit();
      eu.ralsaren.pantheonra.entity.CompanyUnit unit = new eu.ralsaren.pantheonra.entity.CompanyUnit();
      unit.saveAndCommit();
      app.config.ConfigStore.setBoolean("is_master_device", true, true);
      app.config.ConfigStore.setString("pos_device_id", String.valueOf(device.id), true);
      app.config.ConfigStore.setString("company_unit_id", String.valueOf(unit.id), true);
    }
    eu.ralsaren.pantheonra.entity.User user = new eu.ralsaren.pantheonra.entity.User();
    user.setUserName(name);
    user.display_name = name;
    user.is_active = true;
    user.setPin(pin);
    user.saveAndCommit();
  }

  private void pin(String digits) {
    for (char d : digits.toCharArray()) tap("buttonN" + d);
    tap("buttonEnter");
  }

  private void open(String className) throws Exception {
    push(launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), className)));
    settle();
    show();
  }

  /** The screen below goes to the background (paused, stopped) when a new one opens over it. */
  private void push(ActivityController<? extends Activity> ac) {
    if (ac == null) return;
    if (!stack.isEmpty()) stack.peek().pause().stop();
    stack.push(ac);
  }

  /** As on Android, an activity that finishes in onCreate is destroyed at once, and the one it started opens. */
  private ActivityController<? extends Activity> launch(Intent intent) throws Exception {
    Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, intent).create();
    if (!ac.get().isFinishing()) return ac.start().postCreate(null).resume().visible();
    Intent next = shadowOf(ac.get()).getNextStartedActivity();
    ac.destroy();
    return next != null && next.getComponent() != null ? launch(next) : null;
  }

  private Activity current() {
    return stack.peek().get();
  }

  /** Runs what is posted, follows started activities and drops finished ones. */
  private void settle() throws Exception {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = stack.isEmpty() ? null : shadowOf(current()).getNextStartedActivity();
      if (next != null && next.getComponent() != null) {
        push(launch(next));
        continue;
      }
      if (!stack.isEmpty() && current().isFinishing()) {
        stack.pop().pause().stop().destroy();
        if (stack.isEmpty()) {
          System.out.println("(the program has no screen left)");
          return;
        }
        stack.peek().restart().resume();
        continue;
      }
      return;
    }
  }

  private View root() {
    Dialog d = ShadowDialog.getLatestDialog();
    if (d != null && d.isShowing()) return d.getWindow().getDecorView();
    return current().getWindow().getDecorView();
  }

  private void tap(String what) {
    View v = find(root(), what);
    if (v == null && root() != current().getWindow().getDecorView()) v = find(current().getWindow().getDecorView(), what);
    if (v == null) throw new IllegalArgumentException("no view " + what);
    v.performClick();
  }

  private void type(String id, String text) {
    View v = find(root(), id);
    if (!(v instanceof EditText)) throw new IllegalArgumentException("no field " + id);
    ((EditText) v).setText(text);
  }

  private void menu(String what) {
    Activity a = current();
    android.view.Menu m = shadowOf(a).getOptionsMenu();
    if (m != null) {
      for (int i = 0; i < m.size(); i++) {
        android.view.MenuItem it = m.getItem(i);
        if (what.equals(String.valueOf(it.getTitle())) || what.equals(idName(a, it.getItemId()))) {
          a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, it); // fragments get their own items too
          return;
        }
      }
    }
    int id = a.getResources().getIdentifier(what, "id", a.getPackageName());
    if (id == 0) throw new IllegalArgumentException("no menu item " + what);
    a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
  }

  private static View find(View v, String what) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (what.equals(idName(v.getContext(), v.getId()))) return v;
    if (v instanceof TextView && what.equals(String.valueOf(((TextView) v).getText()))) {
      View c = v;
      while (c != null && !c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
      return c != null && c.isClickable() ? c : v;
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        View f = find(g.getChildAt(i), what);
        if (f != null) return f;
      }
    }
    return null;
  }

  private static String idName(android.content.Context c, int id) {
    if (id == View.NO_ID || (id >>> 24) == 0) return "";
    try {
      return c.getResources().getResourceEntryName(id);
    } catch (RuntimeException e) {
      return "";
    }
  }

  private void show() throws Exception {
    if (stack.isEmpty()) return;
    View root = root();
    System.out.println("=== " + current().getClass().getName() + " \"" + current().getTitle() + "\""
        + (root != current().getWindow().getDecorView() ? " (dialog)" : "") + " ===");
    dump(root, 0);
    android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
    if (toast != null && toast != lastToast) System.out.println("(toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
    lastToast = toast;
    save(root, System.getProperty("screenshot", "target/screen.png"));
  }

  private static void dump(View v, int depth) {
    if (v.getVisibility() != View.VISIBLE) return;
    String id = idName(v.getContext(), v.getId());
    String text = v instanceof TextView ? String.valueOf(((TextView) v).getText()) : "";
    if (!id.isEmpty() || !text.isEmpty()) {
      System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
          + (text.isEmpty() ? "" : ": " + text));
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
    }
  }

  private static void save(View v, String path) throws Exception {
    if (v.getWidth() == 0 || v.getHeight() == 0) return;
    Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(bmp));
    File f = new File(path);
    f.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(f)) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("(screenshot: " + f.getPath() + ")");
  }
}
