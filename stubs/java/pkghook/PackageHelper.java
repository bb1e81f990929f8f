// Stand-in for the outside helper the activities call to read this package's signatures.
// It is a plain call of PackageManager.getPackageInfo: it makes no key and fakes no signature.
package pkghook;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageHelper
{
	private PackageHelper()
	{
	}

	public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName, int flags)
			throws PackageManager.NameNotFoundException
	{
		return packageManager.getPackageInfo(packageName, flags);
	}
}
