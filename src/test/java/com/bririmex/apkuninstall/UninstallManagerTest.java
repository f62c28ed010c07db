/*
 * Robolectric tests drive UninstallManager through its lifecycle and check its storage summary,
 * app list, checks, menu actions and ad banner. Fake packages go into the shadow PackageManager
 * before start() runs, because the list is read while the activity starts up. Rows come straight
 * from the list's adapter, and menu actions go through onOptionsItemSelected with items from the
 * activity's own menu. The one controller field carries the activity's state, so later pause,
 * resume or destroy calls act on the same activity that start() built.
 */
package com.bririmex.apkuninstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DataSetObserver;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bririmex.apkuninstall.models.UserApp;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UninstallManagerTest {

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own activity
     * and controller.
     */
    private final ActivityController<UninstallManager> controller =
            Robolectric.buildActivity(UninstallManager.class);

    /**
     * The version name is the label plus " 1.0", so version text can be checked, and the flags
     * decide whether the package counts as a user app or a system app; for example 0 means a plain
     * user app.
     */
    private static void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = label + " 1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.publicSourceDir = "/data/app/" + packageName + ".apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * setup() runs create, start, postCreate, resume and visible in order, so any install() call
     * must come before this.
     */
    private UninstallManager start() {
        return controller.setup().get();
    }

    /**
     * Passing no convertView makes the adapter build a fresh row, so it shows the app's current
     * state and not that of a recycled view.
     */
    private static View row(UninstallManager activity, int position) {
        return activity.my_list.getAdapter().getView(position, null, activity.my_list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean boxChecked(UninstallManager activity, int position) {
        return ((CheckBox) row(activity, position).findViewById(R.id.app_checkbox)).isChecked();
    }

    /**
     * Passes the row, its position and its id as a real tap would, so the list's item-click
     * listener runs.
     */
    private static void tapRow(UninstallManager activity, int position) {
        ListView list = activity.my_list;
        list.performItemClick(row(activity, position), position, list.getItemIdAtPosition(position));
    }

    /** The activity's own menu, as it fills the action bar's. */
    private static Menu menu(UninstallManager activity) {
        // PopupMenu only supplies an empty Menu bound to the activity; every item comes from the
        // activity's onCreateOptionsMenu.
        Menu menu = new PopupMenu(activity, activity.my_list).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Builds a new menu on each call, so finding an item never depends on earlier selections.
     */
    private static void select(UninstallManager activity, int itemId) {
        activity.onOptionsItemSelected(menu(activity).findItem(itemId));
    }

    @Test
    public void startShowsActionBarAndMenuAndDismissesLoading() {
        UninstallManager activity = start();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Menu menu = menu(activity);
        assertEquals("Share", menu.findItem(R.id.action_share).getTitle());
        assertEquals("Check all", menu.findItem(R.id.check_all).getTitle());
        assertEquals("Uninstall", menu.findItem(R.id.action_uninstall).getTitle());
    }

    @Test
    public void storageSummaryAddsInternalDataAndExternalAndTruncatesToGb() {
        // 4096-byte blocks: data 3906 MB with 976 free, external 7812 MB with 1953 free.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 250000, 250000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 500000, 500000);
        // The sums give 11718 MB total and 2929 MB free, so 8789 MB is used; dividing by 1024 and
        // dropping the fraction yields 8, 11 and 2 GB, whereas rounding would have shown 9GB used
        // and 3GB free.
        UninstallManager activity = start();
        assertEquals("Space Used: 8GB/11GB Free: 2GB",
                ((TextView) activity.findViewById(R.id.lb_top)).getText().toString());
    }

    @Test
    public void listShowsUserAndUpdatedSystemAppsOnly() {
        install("com.example.a", "User", 0);
        install("com.example.b", "Updated",
                ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP);
        // A system app without the update flag must be left out of the list.
        install("com.example.c", "System", ApplicationInfo.FLAG_SYSTEM);
        UninstallManager activity = start();
        // Rows follow install order here, with the user app first and the updated system app
        // second.
        assertEquals(2, activity.my_list.getAdapter().getCount());
        View row = row(activity, 0);
        assertEquals("User", text(row, R.id.app_title));
        assertEquals("Version User 1.0", text(row, R.id.app_version));
        assertEquals("", text(row, R.id.app_size));
        assertFalse(boxChecked(activity, 0));
        assertEquals("Updated", text(row(activity, 1), R.id.app_title));
    }

    @Test
    public void apkSizeIsMegabytesRoundedToTwoDecimals() throws Exception {
        File apk = File.createTempFile("app", ".apk");
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // 1234567 bytes divided by 1048576 is about 1.1773 MB, which rounds to 1.18 at two
            // decimals; the delta of 0 demands that exact double.
            file.setLength(1234567);
        }
        install("com.example.a", "User", 0);
        // install() sets a source path with no file behind it, so the package is pointed at the
        // temp file of known length.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.example.a").applicationInfo.publicSourceDir =
                apk.getPath();
        UninstallManager activity = start();
        assertEquals(1.18, activity.getApkSize(activity, "com.example.a"), 0);
    }

    @Test
    public void rowTapAndBoxTapSetTheAppsCheck() {
        install("com.example.a", "A", 0);
        UninstallManager activity = start();
        View row = row(activity, 0);
        CheckBox box = row.findViewById(R.id.app_checkbox);
        // A focusable box would keep the row from getting the tap.
        assertFalse(box.isFocusable());
        // Two taps on the same row toggle the app's check on and then off, and the box and the
        // model stay in step.
        activity.my_list.performItemClick(row, 0, 0);
        assertTrue(box.isChecked());
        assertTrue(activity.apps.get(0).getChecked());
        activity.my_list.performItemClick(row, 0, 0);
        assertFalse(box.isChecked());
        assertFalse(activity.apps.get(0).getChecked());

        // A tap on the box alone must also update the model, not just the box's own state.
        box.performClick();
        assertTrue(activity.apps.get(0).getChecked());
    }

    @Test
    public void checkAllChecksThenUnchecksEveryAppAndRedraws() {
        install("com.example.a", "A", 0);
        install("com.example.b", "B", 0);
        UninstallManager activity = start();
        // An array element lets the anonymous observer increase a count that the test can still
        // read.
        final int[] redraws = {0};
        activity.customAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        select(activity, R.id.check_all);
        assertTrue(boxChecked(activity, 0) && boxChecked(activity, 1));
        // Checking all must notify the adapter's observers so the visible rows redraw.
        assertTrue(redraws[0] > 0);
        // A second selection clears every check rather than leaving them set.
        select(activity, R.id.check_all);
        for (UserApp app : activity.apps) {
            assertFalse(app.getChecked());
        }
    }

    @Test
    public void uninstallStartsOneDeleteForEachCheckedAppInListOrder() {
        install("com.example.a", "A", 0);
        install("com.example.b", "B", 0);
        install("com.example.c", "C", 0);
        UninstallManager activity = start();
        select(activity, R.id.action_uninstall);
        // With nothing checked, uninstall starts no activity at all.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Rows are checked in reverse order, so the starts must follow list position and not tap
        // order.
        tapRow(activity, 2);
        tapRow(activity, 0);
        select(activity, R.id.action_uninstall);
        // Robolectric hands back the most recent start first.
        for (String name : new String[] {"com.example.c", "com.example.a"}) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_DELETE, intent.getAction());
            assertEquals("package:" + name, intent.getDataString());
        }
        // Exactly two deletes were started, one for each checked app.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareSendsPlainTextWithTheStoreLink() {
        UninstallManager activity = start();
        select(activity, R.id.action_share);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        // Only the end of the text is checked: the link must end with this app's own package id.
        assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("details?id=com.bririmex.apkuninstall"));
    }

    @Test
    public void resumeRereadsTheListAndClearsChecks() {
        install("com.example.a", "A", 0);
        install("com.example.b", "B", 0);
        UninstallManager activity = start();
        tapRow(activity, 0);
        // The package is removed after startup, so only a fresh read on resume can drop it from
        // the list.
        shadowOf(activity.getPackageManager()).removePackage("com.example.b");
        controller.pause().resume();
        assertEquals(1, activity.my_list.getAdapter().getCount());
        // The remaining row was tapped before the pause, yet it comes back unchecked because the
        // list is rebuilt.
        assertFalse(boxChecked(activity, 0));
    }

    @Test
    public void adBannerIsLoadedAndFollowsTheActivity() {
        UninstallManager activity = start();
        assertEquals(activity.findViewById(R.id.adView), activity.mAdView);
        // The request adds the ad's frame to the banner.
        assertEquals(1, activity.mAdView.getChildCount());

        // The mock replaces the banner only after its ad has been loaded, so verify can check how
        // lifecycle calls are passed on.
        AdView ad = mock(AdView.class);
        activity.mAdView = ad;
        controller.pause();
        verify(ad).pause();
        controller.resume();
        verify(ad).resume();
        // The controller needs pause and stop before destroy, matching the order of the activity
        // lifecycle.
        controller.pause().stop().destroy();
        verify(ad).destroy();
    }
}
