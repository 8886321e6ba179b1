package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): launches the activity that the manifest's launcher intent names, as a
 * phone's launcher would, follows each activity that it starts, prints each screen's visible texts
 * and writes a PNG of each screen under target/screens/.
 */
@RunWith(StartApp.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static final int MAX_SCREENS = 8;
    private static final String MANIFEST = "target/android/AndroidManifest.xml";

    /** Runs the start once the manifest's Application and launcher activity are in the build. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws org.junit.runners.model.InitializationError {
            super(testClass);
        }

        @Override
        public void run(org.junit.runner.notification.RunNotifier notifier) {
            try {
                String manifest = new String(Files.readAllBytes(new File(MANIFEST).toPath()), StandardCharsets.UTF_8);
                for (String cls : new String[] {applicationOf(manifest), launcherOf(manifest)}) {
                    if (!new File("target/classes/" + cls.replace('.', '/') + ".class").exists()) {
                        System.out.println("start: " + cls + " is not in the build yet (README, files still out"
                                + " of the build): there is nothing to start");
                        return;
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            super.run(notifier);
        }
    }

    @Test
    public void start() throws Exception {
        String manifest = new String(Files.readAllBytes(new File(MANIFEST).toPath()), StandardCharsets.UTF_8);
        String launcher = launcherOf(manifest);
        server.ReplacementServer.start(new File("stubs/server/sample-data.json"));
        System.out.println("start: replacement server started with stubs/server/sample-data.json");
        System.out.println("start: launcher activity " + launcher);
        Class<? extends Activity> cls = Class.forName(launcher).asSubclass(Activity.class);
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (int n = 1; cls != null && n <= MAX_SCREENS; n++) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
            Activity activity = c.get();
            show(n, activity, dir);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                cls = null;
            } else {
                System.out.println("start: it starts " + next.getComponent().getClassName());
                cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                intent = next;
            }
        }
    }

    static String applicationOf(String manifest) {
        Matcher m = Pattern.compile("<application\\b[^>]*?android:name=\"([^\"]+)\"").matcher(manifest);
        if (!m.find()) return android.app.Application.class.getName();
        return m.group(1).startsWith(".") ? find(manifest, "package=\"([^\"]+)\"") + m.group(1) : m.group(1);
    }

    static String launcherOf(String manifest) {
        String pkg = find(manifest, "package=\"([^\"]+)\"");
        Matcher m = Pattern.compile("<activity\\b([^>]*)>(.*?)</activity>", Pattern.DOTALL).matcher(manifest);
        while (m.find()) {
            if (m.group(2).contains("android.intent.category.LAUNCHER")) {
                String name = find(m.group(1), "android:name=\"([^\"]+)\"");
                return name.startsWith(".") ? pkg + name : name;
            }
        }
        throw new IllegalStateException("no launcher activity in the manifest");
    }

    private static String find(String s, String re) {
        Matcher m = Pattern.compile(re).matcher(s);
        if (!m.find()) throw new IllegalStateException("not found: " + re);
        return m.group(1);
    }

    private static void show(int n, Activity activity, File dir) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("=== screen " + n + ": " + name + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        for (String t : texts) System.out.println("  " + t);
        int w = root.getWidth() > 0 ? root.getWidth() : 720, h = root.getHeight() > 0 ? root.getHeight() : 1280;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        File png = new File(dir, n + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (picture: " + png.getPath() + ")");
    }

    private static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }
}
