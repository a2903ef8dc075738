/*
 * Binds a list of string maps to rows that show a display name and a logo loaded with Picasso.
 * Rows are recycled, with a holder kept in each row's tag. The context must be an Activity because
 * its layout inflater is used.
 */
package com.rennovik.android.wepayyou.utilities;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennovik.android.wepayyou.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class OtherAppsAdapter extends ArrayAdapter<HashMap<String, String>> {
	Context context;
	int layoutResourceId;
	ArrayList<HashMap<String, String>> data = null;

	public OtherAppsAdapter(Context context, int layoutResourceId,
			ArrayList<HashMap<String, String>> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		AppHolder holder = null;

		// A new row is inflated and its two child views are looked up once; a reused row gets them
		// back from its tag.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new AppHolder();
			holder.tvDisplayName = (TextView) row
					.findViewById(R.id.tvDisplayName);
			holder.ivLogo = (ImageView) row.findViewById(R.id.ivLogo);
			row.setTag(holder);
		} else {
			holder = (AppHolder) row.getTag();
		}

		HashMap<String, String> app = data.get(position);

		String displayName = "";
		if (app.containsKey("displayName"))
			displayName = app.get("displayName");
		holder.tvDisplayName.setText(displayName);

		// Cancels any load still pending for a recycled ImageView, so an older row's logo cannot
		// arrive after this row is bound.
		Picasso.with(context).cancelRequest(holder.ivLogo);
		String strLogoURL = app.get("iconPath");
		if (strLogoURL == null || "".equals(strLogoURL)) {
			holder.ivLogo.setImageResource(R.drawable.apps_placeholder);
		} else {
			Picasso.with(context)
					.load(strLogoURL)
					.placeholder(R.drawable.apps_placeholder)
					.noFade().fit()
					.into(holder.ivLogo);
		}

		return row;
	}

	static class AppHolder {
		TextView tvDisplayName;
		ImageView ivLogo;
	}


    /**
     * Reports non-empty even when there are no items, so a list's empty view is never shown.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }
}
