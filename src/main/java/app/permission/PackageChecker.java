/*
 * Thin wrapper over a Context and its PackageManager for permission, package and instant-app
 * checks. Most methods pass their arguments straight through, so NameNotFoundException and the
 * PERMISSION_GRANTED or PERMISSION_DENIED results come back unchanged. isCallerInstantApp chooses
 * its path by the binder caller's uid, and both it and isPackageOfUid choose by the platform
 * version checks.
 */
package app.permission;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import com.google.android.gms.common.util.PlatformVersion;
import com.google.android.gms.common.wrappers.InstantApps;

public class PackageChecker {

    protected final Context context;

    public  PackageChecker(Context contextLocal) {
        this.context = contextLocal;
    }

    public int checkCallingPermission(String permissionStr){
        // Also grants when the call is not part of an incoming IPC and this app holds the
        // permission itself, as checkCallingOrSelfPermission does.
        return this.context.checkCallingOrSelfPermission(permissionStr);
    }

    public  int checkPermission(String permissionStr, String packageName){
        // Checks the named package, not the caller.
        return this.context.getPackageManager().checkPermission(permissionStr, packageName);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
        // Looks up the ApplicationInfo with flags 0, then its label; an unknown package throws
        // NameNotFoundException.
        return this.context.getPackageManager().getApplicationLabel(this.context.getPackageManager().getApplicationInfo(packageName, 0));
    }

    public PackageInfo getPackageInfo(String packageNameStr, int flags) throws PackageManager.NameNotFoundException {
        return this.context.getPackageManager().getPackageInfo(packageNameStr, flags);
    }

    /**
     * A call from this process's own uid is answered by InstantApps.isInstantApp. Otherwise the
     * caller's package is checked only when PlatformVersion.isAtLeastO() holds. An unknown uid or
     * a false PlatformVersion.isAtLeastO() gives false.
     */
    public boolean isCallerInstantApp(){
        // Outside an incoming binder call, getCallingUid returns this process's uid, so local
        // calls take this branch.
        if(Binder.getCallingUid() == android.os.Process.myUid()) {
            return InstantApps.isInstantApp(this.context);
        }

        if(PlatformVersion.isAtLeastO()) {
            // Maps the calling uid to a name, and null means the uid has no known package.
            String nameForUid = this.context.getPackageManager().getNameForUid(Binder.getCallingUid());
            if(nameForUid != null) {
                return this.context.getPackageManager().isInstantApp(nameForUid);
            }

            return false;
        }

        return false;

    }

    /**
     * With PlatformVersion.isAtLeastKitKat(), checkPackage decides, and its SecurityException
     * means no match. Otherwise the uid's package list is searched. A null packageName or unknown
     * uid gives false.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final boolean isPackageOfUid(int uid, String packageName){

        if(PlatformVersion.isAtLeastKitKat()) {
            try {
                AppOpsManager appOpsManager = (AppOpsManager)this.context.getSystemService(Context.APP_OPS_SERVICE);
                if(appOpsManager == null) {
                    // This NullPointerException is not a SecurityException, so it is not caught
                    // below and leaves the method.
                    throw new NullPointerException("context.getSystemService(Context.APP_OPS_SERVICE) is null");
                }

                // checkPackage returns normally only when packageName belongs to uid; a mismatch
                // throws SecurityException.
                appOpsManager.checkPackage(uid, packageName);
                return true;
            }
            catch(SecurityException ex) {
                return false;
            }
        }

        // Reached only when PlatformVersion.isAtLeastKitKat() is false.
        String[] packagesForUid = this.context.getPackageManager().getPackagesForUid(uid);
        if(packageName != null && packagesForUid != null) {
            for(int i = 0; i < packagesForUid.length; ++i) {
                if(packageName.equals(packagesForUid[i])) {
                    return true;
                }
            }
        }

        return false;

    }

}
