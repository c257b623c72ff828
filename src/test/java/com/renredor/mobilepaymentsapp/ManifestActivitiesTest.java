package com.renredor.mobilepaymentsapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.InflateException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Every activity of the manifest is created: none fails on a missing resource or a view of the wrong class. */
@RunWith(AppTestRunner.class)
public class ManifestActivitiesTest {
    @Test
    public void everyActivityFindsItsResourcesAndViews() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        TestSupport.registerLicence(app, 0xFF);
        List<String> failures = new ArrayList<>();
        for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            try {
                Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
                Robolectric.buildActivity(type, new Intent(app, type)).create().start().resume().visible();
            } catch (Throwable e) {
                for (Throwable t = e; t != null; t = t.getCause()) {
                    if (t instanceof Resources.NotFoundException || t instanceof ClassCastException
                            || t instanceof InflateException || t instanceof ClassNotFoundException) {
                        failures.add(info.name + ": " + t);
                        break;
                    }
                }
            }
        }
        assertTrue(String.join("\n", failures), failures.isEmpty());
    }
}
