package org.selnoren.bzhuddle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import unnamed.MethodCallData;
import unnamed.MethodResultSink;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static List<Object> call(MainActivity activity, String method, Object arguments) {
        List<Object> replies = new ArrayList<>();
        activity.invokeMethod(new MethodCallData(method, arguments), new MethodResultSink() {
            @Override public void success(Object result) { replies.add(result); }
            @Override public void notImplemented() { replies.add("notImplemented"); }
        });
        return replies;
    }

    @Test
    public void voiceGainIsTwoOffTheXiaomiFamily() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of(2.0), call(activity, "voiceGain", null));
    }
}
