/*
 * Stand-in for a part of the host: Android 13 (API 33) and later ignore BluetoothAdapter.disable()
 * from an app that targets 33 or more (it returns false and Bluetooth stays on). Robolectric's own
 * shadow switches the adapter off anyway; this one keeps the platform's rule. Registered with
 * @Config(shadows = ShadowBluetoothAdapterT.class) by RunApp and the recording tests.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowBluetoothAdapterT extends ShadowBluetoothAdapter {

    private static boolean ignored() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU;
    }

    @Implementation
    @Override
    protected boolean disable() {
        return ignored() ? false : super.disable();
    }

    @Implementation
    @Override
    protected boolean disable(boolean persist) {
        return ignored() ? false : super.disable(persist);
    }
}
