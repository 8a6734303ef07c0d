package host;

import android.app.ApplicationPackageManager;
import android.content.pm.InstrumentationInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The package manager's installed instrumentations, which Robolectric answers with null: the
 * host adds the ones its stand-in apps bring (robolectric.properties installs it).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class InstrumentationPackageManager extends ShadowApplicationPackageManager {
    public static final List<InstrumentationInfo> installed = new ArrayList<>();

    @Implementation
    protected List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
        List<InstrumentationInfo> found = new ArrayList<>();
        for (InstrumentationInfo info : installed) {
            if (targetPackage == null || targetPackage.equals(info.targetPackage))
                found.add(info);
        }
        return found;
    }
}
