package com.pelneza.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

/**
 * The app under Robolectric for a person to try (see README): MainActivity started through its
 * lifecycle with the stand-ins behind the endpoint settings. Each line read from standard input is
 * one bridge call, "method arg1 | arg2 | ..."; "wait ms" lets time pass. The events the page would
 * get are printed as they arrive. Not part of the test run (its name is not a test's).
 */
public class TryApp extends AppTest {

    @Test public void run() throws Exception {
        System.out.println("DeepSeek stand-in key: " + KEY + "   speech login token: " + TOKEN);
        System.out.println("e.g.  setPref apiKey | " + KEY + "   then  chat [{\"role\":\"user\",\"content\":\"hi\"}] | c1");
        int shown = show(0, 300);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            int sp = line.indexOf(' ');
            String name = sp < 0 ? line : line.substring(0, sp);
            String[] args = sp < 0 ? new String[0] : line.substring(sp + 1).split(" \\| ", -1);
            if (name.equals("wait")) {
                shown = show(shown, Long.parseLong(args[0]));
                continue;
            }
            try {
                Object result = call(name, args);
                if (result != null) System.out.println("=> " + result);
            } catch (Exception e) {
                System.out.println("!! " + e);
            }
            shown = show(shown, 1500);
        }
    }

    private Object call(String name, String[] args) throws Exception {
        for (Method m : Bridge.class.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                Class<?> t = m.getParameterTypes()[i];
                values[i] = t == int.class ? Integer.valueOf(args[i].trim())
                        : t == double.class ? Double.valueOf(args[i].trim())
                        : t == boolean.class ? Boolean.valueOf(args[i].trim()) : args[i];
            }
            return m.invoke(bridge, values);
        }
        throw new NoSuchMethodException("Bridge." + name + " with " + args.length + " argument(s)");
    }

    /** Prints the events after the first {@code from} while time passes; returns how many there are. */
    private int show(int from, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            List<JSONArray> ev = events();
            for (; from < ev.size(); from++) System.out.println("<- " + ev.get(from));
            sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        return from;
    }
}
