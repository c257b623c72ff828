package com.renredor.mobilepaymentsapp;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric runner that leaves Apache HttpClient to the normal class loader, so that its
 *  HTTPS classes are httpclient 4.5's and not android-all's old copies. Each test gets a sandbox
 *  of its own, so that it starts like a fresh process: the app keeps much state in statics
 *  (Globals' settings and database, the signed-in user). The host stand-in's process is one per JVM. */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.impl.client.DefaultHttpClient")
                .doNotAcquireClass(HostStubProcess.class.getName())
                .doNotAcquireClass(method.getDeclaringClass().getName() + "#" + method.getName())
                .build();
    }
}
