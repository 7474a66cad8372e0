/*
 * Sets the external storage state to mounted, prints the client id that ClientIdUtils gives for
 * the Robolectric application, then passes three Java classes through their Kotlin classes to
 * toObjectClass and prints each pair.
 */
import android.app.Application;
import android.os.Environment;

import app.jvmutil.ClassMappingKt;
import com.heytap.clientid.ClientIdUtils;
import kotlin.jvm.JvmClassMappingKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Runs the two Kotlin utilities once and prints what they give. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        System.out.println("client id on SDK 35 with no device id: " + ClientIdUtils.INSTANCE.getClientId(app));
        // int and boolean are primitive types and String is a reference type, so both kinds go
        // through toObjectClass.
        for (Class<?> type : new Class<?>[] {int.class, boolean.class, String.class}) {
            System.out.println(type + " -> " + ClassMappingKt.toObjectClass(JvmClassMappingKt.getKotlinClass(type)));
        }
    }
}
