/*
 * Stand-in (stubs/) for the device's storage volumes: on a device, external storage lies under
 * /storage and MediaStore names its volume "external_primary"; Robolectric puts it elsewhere, so
 * this shadow gives its files that volume name, and every other path the internal one.
 */
package stubs;

import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;

@Implements(MediaStore.class)
public class DeviceVolumes extends ShadowMediaStore {

    @Implementation
    protected static String getVolumeName(File path) {
        String external = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        return path.getAbsolutePath().startsWith(external)
                ? MediaStore.VOLUME_EXTERNAL_PRIMARY : MediaStore.VOLUME_INTERNAL;
    }
}
