/*
 * Binds a list of UserApp records to rows of the list_app_item layout, reusing a recycled row when
 * the list passes one in and inflating a new one otherwise. Each row shows the app's icon, title
 * and version, plus a checkbox whose clicks write the checked state back into the same UserApp
 * object, so the caller reads selections from the list it passed in.
 */
package com.bririmex.apkuninstall;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririmex.apkuninstall.models.UserApp;

import java.util.List;

public class MyListViewAdapter extends BaseAdapter {

    private Context context;
    /**
     * Holds the caller's list by reference, so checked flags written here are visible to the
     * activity that owns the list.
     */
    public List<UserApp> data;
    private PackageManager pm;
    private LayoutInflater inflater;

    public MyListViewAdapter(Context ctx, List<UserApp> items) {
        context = ctx;
        data = items;
        pm = context.getPackageManager();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View v = view;
        // A recycled row is rebound below rather than reinflated; every shown field is set again
        // so nothing from the previous item remains.
        if (v == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.list_app_item, null);
        }
        ImageView app_icon = (ImageView)v.findViewById(R.id.app_icon);
        TextView app_title = (TextView)v.findViewById(R.id.app_title);
        TextView app_version = (TextView)v.findViewById(R.id.app_version);
        TextView app_size = (TextView)v.findViewById(R.id.app_size);
        CheckBox app_checkbox = (CheckBox)v.findViewById(R.id.app_checkbox);

        final UserApp userApp = data.get(position);

        app_icon.setImageDrawable(userApp.getIcon());
        app_icon.setTag(userApp.getPackageName());
        app_title.setText(userApp.getTitle());
        // The checked state comes from the model, not the view, so a recycled row shows the right
        // state for its new item.
        app_checkbox.setChecked(userApp.getChecked());
        app_version.setText("Version " + userApp.getVersion());
        app_size.setText("");
        app_checkbox.setTag(userApp.getId());

        // A new listener replaces the one from the row's previous item on every bind; it captures
        // this position's UserApp, so a toggle updates the right record.
        app_checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox c = (CheckBox) v;
                userApp.setChecked(c.isChecked());
            }
        });

        return v;
    }


}
