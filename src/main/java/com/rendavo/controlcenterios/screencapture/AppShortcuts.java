/*
 * Supplies entries for a shortcut picker and launches them. buildAppList returns the four built-in
 * keys when asked, then every launcher activity found by PackageManager, sorted, with filter
 * matches moved ahead. The key switches give icons and labels for the built-in keys. The package
 * lookups fall back to a generic icon or "Unknown" when a package is missing. launchShortcut opens
 * the app set in ControlCenterSettings for a key, or hands the key to MainActivity.
 */
package com.rendavo.controlcenterios.screencapture;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.rendavo.controlcenterios.R;
import com.rendavo.controlcenterios.activtities.MainActivity;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.model.StatusInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppShortcuts {
    private Context context;

    public AppShortcuts(Context context) {
        this.context = context;
    }

    /**
     * The result order is built-in keys, then filter matches, then the rest. Each group keeps the
     * sorted order because the split walks the sorted list in turn. A package with two launcher
     * activities appears twice.
     */
    public List<StatusInfo> buildAppList(boolean includeBuiltin, String[] filterPackages) {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // These flags do not affect queryIntentActivities, which is called with flags 0.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        final PackageManager pm = context.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        final List<StatusInfo> packages = new ArrayList<>();

        if (includeBuiltin) {
            // These keys are the same strings that the switches in getShortcutIcon,
            // getShortcutLabel and launchShortcut test for.
            packages.add(new StatusInfo(true, "QR_CODE"));
            packages.add(new StatusInfo(true, "CALCULATOR"));
            packages.add(new StatusInfo(true, "CAMERA"));
            packages.add(new StatusInfo(true, "NOTE"));
        }

        List<StatusInfo> marked = new ArrayList<>();
        List<StatusInfo> others = new ArrayList<>();
        List<StatusInfo> infos = new ArrayList<>();
        for (ResolveInfo info : apps) {
            ActivityInfo activityInfo = info.activityInfo;
            // Each app's label comes from getAppLabel, so a package that cannot be resolved gets
            // "Unknown".
            infos.add(new StatusInfo(false, activityInfo.applicationInfo.packageName, getAppLabel(activityInfo.applicationInfo.packageName)));
        }
        // String.compareTo is case-sensitive, so a detail starting with "Z" sorts ahead of one
        // starting with "a".
        Collections.sort(infos, (statusInfo, t1) -> statusInfo.getDetail().compareTo(t1.getDetail()));

        // Always show apps in filter first
        if (filterPackages == null || filterPackages.length == 0) {
            others.addAll(infos);
        } else {
            for (StatusInfo statusInfo : infos) {
                if (matchesFilter(statusInfo, filterPackages)) {
                    marked.add(statusInfo);
                } else {
                    others.add(statusInfo);
                }
            }
        }

        packages.addAll(marked);
        packages.addAll(others);

        return packages;
    }

    /**
     * A case-sensitive substring match against either the detail or the title; the first filter
     * entry found in either one returns true.
     */
    private boolean matchesFilter(StatusInfo statusInfo, String[] filterPackages) {
        for (int i = 0; i < filterPackages.length; i++) {
            if (statusInfo.getDetail().contains(filterPackages[i]) || statusInfo.getTitle().contains(filterPackages[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to the given drawable resource when the package is not installed.
     */
    public Drawable loadIcon(String packageName, int defaultIconResource) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return ContextCompat.getDrawable(context, defaultIconResource);
        }
    }

    /**
     * Any key other than the four built-ins gets the same generic icon that getAppIcon falls back
     * to.
     */
    public Drawable getShortcutIcon(String key) {
        switch (key) {
            case "QR_CODE":
                return ContextCompat.getDrawable(context, R.drawable.ic_qr_code);
            case "CALCULATOR":
                return ContextCompat.getDrawable(context, R.drawable.ic_calculator);
            case "CAMERA":
                return ContextCompat.getDrawable(context, R.drawable.ic_camera);
            case "NOTE":
                return ContextCompat.getDrawable(context, R.drawable.ic_note);
            default:
                return ContextCompat.getDrawable(context, R.drawable.ic_adb_black_60dp);
        }
    }

    public Drawable getAppIcon(String packageName) {
        return loadIcon(packageName, R.drawable.ic_adb_black_60dp);
    }

    public String getShortcutLabel(String key) {
        switch (key) {
            case "QR_CODE":
                return context.getString(R.string.qr_code);
            case "CALCULATOR":
                return context.getString(R.string.calculator);
            case "CAMERA":
                return context.getString(R.string.str_camera);
            case "NOTE":
                return context.getString(R.string.note);
            default:
                return "Unknown";
        }
    }

    /**
     * Returns "Unknown" when the package cannot be found; the exception is only logged.
     */
    public String getAppLabel(String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo ai;
        String title = "Unknown";
        try {
            ai = packageManager.getApplicationInfo(packageName, 0);
            if (ai != null) {
                title = packageManager.getApplicationLabel(ai).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return title;
    }

    /**
     * CALCULATOR, CAMERA and NOTE map to package names from the settings. QR_CODE and any other
     * key leave the name empty, and the branch taken then depends on isPackageInstalled.
     */
    public static void launchShortcut(Context context, QuickToggles quickToggles, ControlCenterSettings controlCenterSettings, String key) {
        String packageName = "";
        switch (key) {
            case "CALCULATOR":
                // calculator
                packageName = controlCenterSettings.getCalculatorApplication();
                break;
            case "CAMERA":
                // camera
                packageName = controlCenterSettings.getCameraApplication();
                break;
            case "NOTE":
                // note
                packageName = controlCenterSettings.getNoteApplication();
                break;
        }
        if (quickToggles.isPackageInstalled(packageName, context.getPackageManager())) {
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is
                // not an Activity.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //null pointer check in case package name was not found
                context.startActivity(launchIntent);
            }
        } else {
            // Use MainActivity to open
            Intent intent = new Intent(context, MainActivity.class);
            // The key becomes the intent action so MainActivity can tell which shortcut was
            // requested.
            intent.setAction(key);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
