package com.dravitia.sealu;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would and plays the panel's part: makes the -Dcalls calls on the
 * object that MainActivity registered as "BydCar", and prints each reply. Not part of the plain
 * test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelRun {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        Object bridge = shadowOf((WebView) content.getChildAt(0)).getJavascriptInterface("BydCar");
        for (String call : System.getProperty("calls", "isBydCar").split(";")) {
            String[] words = call.trim().split(" +");
            Object[] args = Arrays.copyOfRange(words, 1, words.length);
            Method method = null;
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(words[0]) && m.getParameterCount() == args.length
                        && m.isAnnotationPresent(JavascriptInterface.class)) method = m;
            }
            Object reply = method == null ? "no such call" : method.invoke(bridge, args);
            System.out.println(call.trim() + " -> " + reply);
        }
    }
}
