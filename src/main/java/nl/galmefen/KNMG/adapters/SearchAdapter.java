/*
 * Adapts a mixed list of Event and Article objects to search_item rows, keeping one ViewHolder per
 * row as its tag. getView checks each item's type on every call and sets the date view's
 * visibility in both branches, because a recycled row may last have shown the other type.
 */
package nl.galmefen.KNMG.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.List;

import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.KNMG.models.Article;
import nl.galmefen.KNMG.models.Event;

/**
 * Search results: Article rows show the title, Event rows the start date above the title.
 */
public class SearchAdapter extends BaseAdapter {

    private Activity context;
    private List<Object> items;
    private ViewHolder holder;

    public SearchAdapter(Activity context, List<Object> items) {

        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {

        return this.items.size();
    }

    @Override
    public Object getItem(int position) {

        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            convertView = context.getLayoutInflater().inflate(R.layout.search_item, null);

            holder = new ViewHolder();
            holder.date = ((OswaldText) convertView.findViewById(R.id.event_date));
            holder.title = ((OswaldText) convertView.findViewById(R.id.title));

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Object o = this.items.get(position);
        // Anything that is not an Event is cast to Article, so any other type in the list throws
        // ClassCastException.
        if (o instanceof Event) {

            Event e = (Event) o;
            // The pattern gives a two-digit day, a two-digit month and a four-digit year,
            // separated by bars with two spaces on either side.
            SimpleDateFormat formatter = new SimpleDateFormat("dd  |  MM  |  yyyy");
            holder.date.setText(formatter.format(e.getStartDate()));
            holder.date.setVisibility(View.VISIBLE);
            holder.title.setText(e.getTitle().toUpperCase());

        } else {

            Article a = (Article) o;
            // GONE rather than INVISIBLE, so an Article row leaves no space for the missing date.
            holder.date.setVisibility(View.GONE);
            holder.title.setText(a.getTitle().toUpperCase());
        }

        return convertView;
    }

    private class ViewHolder {
        OswaldText date,
                title;
    }
}
