package com.renredor.mobilepaymentsapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;
import com.belberen.utils.Globals;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Both GPS screens show the position that the phone reports, also after coming back to the front. */
@RunWith(AppTestRunner.class)
public class GPSActivityTest {
    static void report(double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(-3.7);
        fix.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
    }

    static boolean shows(Activity screen, String latitude) throws InterruptedException {
        return TestSupport.waitFor(() -> ((TextView) screen.findViewById(R.id.latitude_text)).getText().toString().equals(latitude));
    }

    @Test
    public void theScreensShowThePositionReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.registerLicence(app, 0xFF);
        Robolectric.buildActivity(SetPayMain.class).setup();
        Robolectric.buildActivity(StartupActivity.class).setup(); // starts GPS when it is on
        TestSupport.waitFor(() -> Globals.gps != null);
        for (Class<? extends Activity> type : new Class[] {GPSActivity.class, com.belberen.base.GPSActivity.class}) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            report(40.4);
            assertTrue(type.getName(), shows(screen.get(), "40.4"));
            screen.pause();
            report(41.5);
            screen.resume();
            assertTrue(type.getName(), shows(screen.get(), "41.5"));
            screen.pause().stop().destroy();
        }
    }
}
