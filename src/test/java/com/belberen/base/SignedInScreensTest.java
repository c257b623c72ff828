package com.belberen.base;

import android.app.Application;
import com.belberen.utils.Globals;
import com.renredor.mobilepaymentsapp.HostStubProcess;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

/** Set-up shared by the library screen tests: the host stand-in up, a SetPay user signed in, the brand cleared after. */
public abstract class SignedInScreensTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final ScreenChain screens = new ScreenChain();

    @BeforeClass
    public static void host() throws Exception {
        HostStubProcess.start();
    }

    @Before
    public void signedIn() {
        ScreenChain.asSetPay(app);
    }

    @After
    public void brand() {
        Globals.brand = "";
    }
}
