/*
 * Adapts a list of Theme objects to rows that show only the upper-cased title. getView inflates
 * options_item for a new row and keeps its title view in a ViewHolder tagged on the row. On reuse
 * it takes the holder back from the tag.
 */
package nl.galmefen.KNMG.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.KNMG.models.Theme;

/**
 * Home rows: one per option, shown by its title. The search and myData entries are Themes made by
 * HomeFragment, so every row looks the same.
 */
public class OptionsAdapter extends BaseAdapter {

    private Activity context;
    private ArrayList<Theme> options;
    private ViewHolder holder;

    public OptionsAdapter(Activity context, ArrayList<Theme> options) {

        this.context = context;
        this.options = options;
    }

    @Override
    public int getCount() {

        // Rows follow the stored list directly, so the list's size at call time is the row count.
        return this.options.size();
    }

    @Override
    public Object getItem(int position) {

        return this.options.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            convertView = context.getLayoutInflater().inflate(R.layout.options_item, null);

            holder = new ViewHolder();
            holder.title = ((OswaldText) convertView.findViewById(R.id.title));

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The title is set on every call, new or recycled, so a reused row never keeps the
        // previous option's title. A null title throws here.
        holder.title.setText(this.options.get(position).getTitle().toUpperCase());

        return convertView;
    }

    private class ViewHolder {
        OswaldText title;
    }
}
