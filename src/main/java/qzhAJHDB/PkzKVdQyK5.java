package qzhAJHDB;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PkzKVdQyK5 {

	/**
	 * The package info that the package manager gives for that package and those flags.
	 */
	public static PackageInfo OGB4j62Y88nRYtsG(PackageManager pm, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		// Throws NameNotFoundException when no package of that name is installed.
		return pm.getPackageInfo(packageName, flags);
	}
}
