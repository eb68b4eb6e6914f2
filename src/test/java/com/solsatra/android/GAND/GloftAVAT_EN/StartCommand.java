package com.solsatra.android.GAND.GloftAVAT_EN;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app as Android starts it from the launcher and saves what its window
 * shows as PNG frames. Not a test (its name does not end in Test); run it with
 *
 * <pre>
 * mvn -q -B test -Dtest=StartCommand -Dstart.time=20 -Dstart.size=480x320 \
 *     -Dstart.events="1500:key:23,3000:tap:240,160,4000:key:4" -Dstart.out=target/frames -Dstart.fps=5
 * </pre>
 *
 * start.time: seconds to run (20); start.size: display WxH in pixels, landscape, density 1
 * (480x320; the game lays out 854x480, 569x320, 480x320, 640x360, 320x240 and 427x320);
 * start.events: comma-separated TIME:key:CODE (an Android key code, number or KEYCODE_ name) and
 * TIME:tap:X,Y (screen pixels), TIME in ms from the launch's end (the window shown), as are
 * start.time and the frames' times; start.out: folder for frame_0000.png,
 * ... (target/frames; old frames there are removed); start.fps: frames saved per second (5).
 * A line is printed per frame, per event and whenever the sound playing changes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCommand {
    @Test
    public void run() throws Exception {
        long time = (long) (Double.parseDouble(System.getProperty("start.time", "20")) * 1000);
        String[] size = System.getProperty("start.size", "480x320").split("x");
        double fps = Double.parseDouble(System.getProperty("start.fps", "5"));
        File out = new File(System.getProperty("start.out", "target/frames"));
        List<String[]> events = new ArrayList<>();
        for (String e : System.getProperty("start.events", "").split("[,;]\\s*(?=\\d+:)")) {
            if (!e.isBlank()) events.add(e.trim().split(":", 3));
        }
        events.sort((a, b) -> Long.compare(Long.parseLong(a[0]), Long.parseLong(b[0])));
        out.mkdirs();
        for (File f : out.listFiles((dir, name) -> name.matches("frame_\\d+\\.png"))) f.delete();

        AppHost.setDisplay(Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim()));
        AppHost.supplyMediaInfo();
        long start = System.currentTimeMillis();
        AppHost host = AppHost.launch(Start.class);
        long launch = System.currentTimeMillis() - start;
        start += launch;                                // times count from the window shown
        System.out.println("start: launched, window " + host.window().getWidth() + "x" + host.window().getHeight() + ", in " + launch + " ms");
        int frame = 0, next = 0, sound = -1;
        double period = 1000 / fps, due = 0;
        for (long now; (now = System.currentTimeMillis() - start) < time; ) {
            if (due <= now) {
                // One frame per slot; slots missed while the host was busy are skipped.
                due = Math.max(due, Math.floor(now / period) * period) + period;
                File f = new File(out, String.format("frame_%04d.png", frame++));
                try (OutputStream o = new FileOutputStream(f)) {
                    host.grab().compress(Bitmap.CompressFormat.PNG, 100, o);
                }
                System.out.println("start: " + now + " ms frame " + f + " (" + host.redraws + " redraws so far)");
            } else if (next < events.size() && Long.parseLong(events.get(next)[0]) <= now) {
                deliver(host, events.get(next++), now);
            } else {
                host.serve(Math.max(1, Math.min(AppHost.FRAME_MS, (long) due - now)));
            }
            if (sound != AppHost.soundPlaying()) {
                sound = AppHost.soundPlaying();
                System.out.println("start: " + (System.currentTimeMillis() - start) + " ms " + (sound < 0 ? "no sound playing" : "sound " + sound + " playing (MediaPlayer started)"));
            }
            if (host.activity.isFinishing()) {
                System.out.println("start: " + (System.currentTimeMillis() - start) + " ms the activity finished");
                break;
            }
        }
        System.out.println("start: done, " + frame + " frames in " + out);
    }

    private static void deliver(AppHost host, String[] e, long now) throws Exception {
        if (e[1].equals("key")) {
            String code = e[2].trim();
            host.key(code.matches("\\d+") ? Integer.parseInt(code) : KeyEvent.class.getField(code).getInt(null));
        } else if (e[1].equals("tap")) {
            String[] xy = e[2].split(",");
            host.tap(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
        } else {
            throw new IllegalArgumentException("start.events: unknown event " + String.join(":", e));
        }
        System.out.println("start: " + now + " ms event " + e[1] + " " + e[2]);
    }
}
