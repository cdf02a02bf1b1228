/*
 * Returns the package names of the installed packages in the order the package manager gives them.
 * Flags 0 asks for no extra package details. KeepAppService and DataSyncQueue both use it as their
 * source of installed apps.
 */
package calvera.app.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class AppUsageHelper {

    private Context context;

    public AppUsageHelper(Context context) {
        this.context = context;
    }

    public List<String> getInstalledPackageNames() {
        List<String> packageNames = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            packageNames.add(info.packageName);
        }
        return packageNames;
    }
}
