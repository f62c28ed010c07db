/*
 * Lists installed user apps and updated system apps, lets the user tick them, and opens the system
 * uninstall prompt for each ticked one. On creation it shows a progress dialog, fills the storage
 * summary label, builds UserApp records from the package manager and binds them to the list
 * through MyListViewAdapter. onResume rebuilds the records and the adapter, so apps removed
 * meanwhile drop out. Checked state lives in the shared UserApp objects, which row taps, the
 * check-all action and the uninstall action read or write. The progress dialog must exist before
 * getApplicationList runs, because that method dismisses it.
 */
package com.bririmex.apkuninstall;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.bririmex.apkuninstall.models.UserApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UninstallManager extends ActionBarActivity {

    public AdView mAdView;
    public ListView my_list;
    private PackageManager pm;
    public List<UserApp> apps;
    public MyListViewAdapter customAdapter;
    public Context context;
    /**
     * Flips on each check-all press and is then applied to every app.
     */
    public Boolean checkAll = false;
    private TextView lbTop;
    public ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall_manager);
        context = this;

        // Created and shown before the list is loaded, because getApplicationList dismisses it
        // when it finishes.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        lbTop = (TextView)findViewById(R.id.lb_top);
        loadStorage();

        // Loading has two steps: filter the installed ApplicationInfo entries, then turn each one
        // into a UserApp with icon, label, id, size and version.
        apps = getApplications(getApplicationList());

        my_list=(ListView)findViewById(R.id.list_app);
        my_list.setClickable(true);
        customAdapter = new MyListViewAdapter(this, apps);

        my_list.setAdapter(customAdapter);

        my_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap anywhere on the row toggles the row's checkbox, then copies the new state
                // into the UserApp at the same position, just as the checkbox's own listener does.
                CheckBox c = (CheckBox)view.findViewById(R.id.app_checkbox);
                c.setChecked(!c.isChecked());

                UserApp userApp = apps.get(position);
                userApp.setChecked(c.isChecked());
            }
        });

        // Ads
        mAdView = (AdView) findViewById(R.id.adView);
        // The ad view is paused, resumed and destroyed alongside the activity in onPause, onResume
        // and onDestroy.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_uninstall_manager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case R.id.action_share:
                // A plain-text ACTION_SEND intent lets the user pick any app that accepts shared
                // text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TITLE, "Share this to your friends." );
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Uninstall Manager easy to uninstall your app.");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Please copy link bellow and past in browser to install android app\n\n" +
                        "https://play.google.com/store/apps/details?id=com.bririmex.apkuninstall" );
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            case R.id.check_all:
                // Each press switches between checking and unchecking every app, and the adapter
                // is told to redraw so visible rows show the new state.
                checkAll = !checkAll;
                for(UserApp userApp : apps) {
                    userApp.setChecked(checkAll);
                    customAdapter.notifyDataSetChanged();
                }
                break;
            case R.id.action_uninstall:
                // The adapter's items are the same UserApp objects as apps. One ACTION_DELETE
                // intent with a package: URI starts for each checked app, so three ticked apps
                // start three uninstall prompts.
                Adapter adapter = my_list.getAdapter();
                for(int i = 0; i < adapter.getCount(); i++) {
                    UserApp userApp = (UserApp)adapter.getItem(i);
                    if (userApp.getChecked()) {
                        Uri packageURI = Uri.parse("package:"+userApp.getPackageName());
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                        startActivity(uninstallIntent);
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        Log.d("Resume", "Yes");
        // Runs on every resume, including the one right after onCreate, so coming back from an
        // uninstall prompt rebuilds the list without removed apps; a fresh adapter is set instead
        // of refreshing the old one.
        apps = getApplications(getApplicationList());
        customAdapter = new MyListViewAdapter(this, apps);
        my_list.setAdapter(customAdapter);
    }

    /**
     * Returns the installed applications other than this app itself, case-insensitively compared
     * by package name. It keeps non-system apps and updated system apps and skips system apps
     * still in their factory state.
     */
    public List<ApplicationInfo> getApplicationList() {

        List<ApplicationInfo> pk = new ArrayList<ApplicationInfo>();
        // GET_UNINSTALLED_PACKAGES also reports packages that were uninstalled but kept their data
        // directories.
        int flags = PackageManager.GET_META_DATA |
                PackageManager.GET_SHARED_LIBRARY_FILES |
                PackageManager.GET_UNINSTALLED_PACKAGES;

        PackageManager pm = this.getPackageManager();
        final List<ApplicationInfo> applications =
                pm.getInstalledApplications(flags);

        for( final ApplicationInfo appInfo : applications) {
            Log.d("App| " + pm.getApplicationLabel(appInfo), appInfo.packageName);
            if( (!appInfo.packageName
                    .equalsIgnoreCase(getApplication().getPackageName()) )) {

                // Updated system apps and non-system apps are kept, and untouched system apps are
                // skipped.
                if( (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ) {
                    //System App updated
                    pk.add(appInfo);
                } else if((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    //System App not updated... don't pk.add this one
                    continue;
                } else {
                    pk.add(appInfo);
                }
            }
        }
        // Dismissing here ties the dialog's lifetime to the first list load started in onCreate.
        progressDialog.dismiss();

        return pk;
    }

    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * An entry whose package cannot be found is logged and left out. Since id is incremented
     * before getApkSize and getPackageInfo run, such a skip leaves a gap, for example ids 0, 1, 3.
     */
    public List<UserApp> getApplications(List<ApplicationInfo> packages) {
        pm  = context.getPackageManager();
        List<UserApp> userApps = new ArrayList<UserApp>();
        Integer id = 0;
        for (ApplicationInfo appInfo : packages) {

            try {
                UserApp userApp = new UserApp();
                userApp.setChecked(false);
                userApp.setIcon(pm.getApplicationIcon(appInfo));
                userApp.setPackageName(appInfo.packageName);
                userApp.setTitle(pm.getApplicationLabel(appInfo).toString());
                userApp.setId(id);
                id++;
                userApp.setSize(getApkSize(context, appInfo.packageName));

                PackageInfo pi = pm.getPackageInfo(appInfo.packageName, 0);

                userApp.setVersion(pi.versionName);

                userApps.add(userApp);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        }

        return userApps;
    }

    /**
     * Returns the size of the package's public APK file in MB, rounded to two decimals: 5,505,024
     * bytes / 1024 / 1024 = 5.25, and 5.2499 becomes round(524.99) / 100 = 5.25. A missing file
     * reads as length 0, giving 0.0. Throws NameNotFoundException for an unknown package, which
     * getApplications catches to skip that app.
     */
    public Double getApkSize(Context context, String myAppPackage) throws PackageManager.NameNotFoundException {

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(myAppPackage, 0);

        File file = new File(applicationInfo.publicSourceDir);
        double size = file.length() / 1024.0 / 1024.0;
        return Math.round(size * 100.0) / 100.0;
    }

    public void loadStorage() {
        // Adds the total and available space of the data partition to those of the primary
        // external storage, converting bytes to MB by dividing by 1048576, then shows used, total
        // and free space in GB on the top label.
        File path = Environment.getDataDirectory();
        // internal storage, total and free space in MB
        StatFs internalStat = new StatFs(path.getAbsolutePath());
        long internalTotal = 0;
        long internalFree = 0;
        // external storage, total and free space in MB
        StatFs externalStat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        long externalTotal = 0;
        long externalFree = 0;

        // From API 18 the long getters are used. On older versions the int block count is cast to
        // long before multiplying, so 4,000,000 blocks of 4096 bytes, about 16 GB, do not overflow
        // int.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            internalTotal = ((internalStat.getBlockCountLong() * internalStat.getBlockSizeLong())) / 1048576;
            internalFree = ((internalStat.getAvailableBlocksLong() * internalStat.getBlockSizeLong())) / 1048576;

            externalTotal = ((externalStat.getBlockCountLong() * externalStat.getBlockSizeLong())) / 1048576;
            externalFree = ((externalStat.getAvailableBlocksLong() *externalStat.getBlockSizeLong())) / 1048576;
        } else {
            internalTotal = (((long) internalStat.getBlockCount() * internalStat.getBlockSize())) / 1048576;
            internalFree = (((long) internalStat.getAvailableBlocks() * internalStat.getBlockSize())) / 1048576;

            externalTotal = (((long) externalStat.getBlockCount() * externalStat.getBlockSize())) / 1048576;
            externalFree = (((long) externalStat.getAvailableBlocks() *externalStat.getBlockSize())) / 1048576;
        }

        long total = internalTotal + externalTotal;
        long free = internalFree + externalFree;

        // Used is total minus free: 16,000 MB total and 6,000 MB free gives 10,000 MB used, shown
        // as Space Used: 9GB/15GB Free: 5GB.
        long used = total - free;

        // Total adds internal data storage and external storage. Integer division by 1024
        // truncates, so 1,500 MB shows as 1GB.
        lbTop.setText("Space Used: "+used / 1024+"GB/"+total / 1024+"GB Free: "+free / 1024+"GB");
    }

}
