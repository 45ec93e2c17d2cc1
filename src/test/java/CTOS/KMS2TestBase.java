package CTOS;

import android.binder.aidl.IKMS2API;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import terminal.KMS2Service;

/**
 * Registers a fresh terminal service stand-in for each test, as the terminal does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KMS2TestBase {
    protected KMS2Service service;

    @Before
    public void registerService() {
        service = new KMS2Service();
        ShadowServiceManager.addBinderService("android.binder.kms2", IKMS2API.class, service);
    }
}
