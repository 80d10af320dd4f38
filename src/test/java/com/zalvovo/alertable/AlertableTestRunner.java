/*
 * Builds the shared server replacement in the runner's constructor, before any test's application
 * starts.
 */
package com.zalvovo.alertable;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import alertserver.SharedServer;

/**
 * Starts the server replacement before Robolectric creates the application, and shares it with
 * the tests.
 */
public class AlertableTestRunner extends RobolectricTestRunner {

    public AlertableTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        SharedServer.get();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Keeping alertserver out of Robolectric's sandbox loader means every sandbox shares one
        // SharedServer static, not a copy each.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("alertserver")
                .build();
    }
}
