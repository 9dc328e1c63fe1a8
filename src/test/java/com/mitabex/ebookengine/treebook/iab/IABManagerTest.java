/*
 * Checks that getStoreType follows the installer package reported by the package manager, and that
 * getSku builds product ids from the app's package name.
 */
package com.mitabex.ebookengine.treebook.iab;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The store follows the installer, and a chapter's SKU is its file in lower case. */
@RunWith(RobolectricTestRunner.class)
public class IABManagerTest {
    @Test
    public void theAutoStoreIsTheInstallersStore() {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Each assertion follows a new installer value. Installers other than the two named here
        // fall back to the Yandex type.
        pm.setInstallerPackageName(app, "com.amazon.venezia");
        assertEquals(IABManager.StoreType.Amazon, IABManager.getStoreType());
        pm.setInstallerPackageName(app, "com.android.vending");
        assertEquals(IABManager.StoreType.Google, IABManager.getStoreType());
        pm.setInstallerPackageName(app, "com.android.packageinstaller");  // any other installer
        assertEquals(IABManager.StoreType.Yandex, IABManager.getStoreType());
    }

    @Test
    public void aChapterSkuIsLowerCaseAndNoChapterMeansTheWholeBook() {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        // "Ch2.FB2" becomes "<package>.chapter_ch2.fb2": lower-cased, with chapter_ in front and
        // the extension kept. A null chapter gives "<package>.all_book".
        assertEquals(app + ".chapter_ch2.fb2", IABManager.getSku("Ch2.FB2"));
        assertEquals(app + ".all_book", IABManager.getSku(null));
    }
}
