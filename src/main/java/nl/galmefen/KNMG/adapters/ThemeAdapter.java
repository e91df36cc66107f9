/*
 * Adapter for a list that mixes Tag headers and Article rows in one tag_list_option layout. Tag
 * items become 30dp centered bars in the tag's own color with white text, and any other item is
 * treated as an Article row, 60dp high, with an arrow and a marker shown when its read flag is 0.
 * Recycled rows can switch between the two kinds, so each branch resets arrow, colors, padding,
 * layout params and marker.
 */
package nl.galmefen.KNMG.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.KNMG.models.Article;
import nl.galmefen.KNMG.models.Tag;

public class ThemeAdapter extends BaseAdapter {

	private Context context;
	private List<Object> items = new ArrayList<Object>();
	private ViewHolder holder;

	public ThemeAdapter(Context context, List<Object> tags) {

		this.context = context;
		// The caller's list replaces the initial empty one, so later changes to it show once the
		// list view refreshes.
		this.items.clear();
		this.items = tags;
	}

	@Override
	public int getCount() {

		return this.items.size();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			convertView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.tag_list_option, null);

			holder = new ViewHolder();

			holder.title = ((OswaldText) convertView.findViewById(R.id.title));
			holder.arrow = ((ImageView) convertView.findViewById(R.id.arrow));
			holder.newItemView = convertView.findViewById(R.id.article_new_image);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Object o = this.items.get(position);
		if (o instanceof Tag) {

			Tag tag = (Tag) o;
			holder.arrow.setVisibility(View.GONE);
			holder.title.setText(tag.getTitle().toUpperCase());
			holder.title.setTextColor(context.getResources().getColor(
					R.color.white));
			// The tag color must be a string Color.parseColor accepts, such as #3366CC; otherwise
			// it throws IllegalArgumentException.
			holder.title.setBackgroundColor(Color.parseColor(tag.getColor()));
			holder.title.setGravity(Gravity.CENTER);
			holder.title.setPadding(0, 0, 0, 0);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(30));
			holder.title.setLayoutParams(params);

            holder.newItemView.setVisibility(View.INVISIBLE);

		} else {

			// This cast throws ClassCastException for items that are neither Tag nor Article.
			Article a = (Article) o;
			holder.arrow.setVisibility(View.VISIBLE);
			holder.title.setText(a.getTitle().toUpperCase());
			holder.title.setTextColor(context.getResources()
					.getColor(R.color.black));
			holder.title.setBackgroundColor(context.getResources().getColor(
					R.color.transparent));
			holder.title.setGravity(Gravity.LEFT);
            // This call replaces the gravity set just before, so the title ends up vertically
            // centered.
            holder.title.setGravity(Gravity.CENTER_VERTICAL);
			holder.title.setPadding(dpToPx(20), dpToPx(9), dpToPx(80),
					dpToPx(9));
			holder.arrow.setPadding(dpToPx(10), dpToPx(10), dpToPx(10),
					dpToPx(10));

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(60));
			params.setMargins(dpToPx(10), 0, 0, 0);
			holder.title.setLayoutParams(params);

            if(a.getRead()==0) { holder.newItemView.setVisibility(View.VISIBLE);}
            else{   holder.newItemView.setVisibility(View.INVISIBLE);}

		}

		return convertView;

	}

	/**
	 * Converts dp to pixels with scaledDensity, which also includes the user's font scale; with
	 * scaledDensity 1.5, dpToPx(30) returns 45, and 1.33 gives 39.9, rounded to 40.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.scaledDensity));
		return px;
	}

	private class ViewHolder {
		private OswaldText title;
		private ImageView arrow;
		View newItemView;
	}
}
