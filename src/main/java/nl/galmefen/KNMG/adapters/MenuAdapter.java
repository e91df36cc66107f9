/*
 * Adapter for a side menu whose rows are built from a mixed list of Theme, Tag and String items.
 * Theme and Tag rows get a centered title and a badge with the number of articles whose read flag
 * is 0; String rows are matched against string resources to pick a background, hide the arrow, or
 * show the unread message or event count passed to the constructor. Every row is inflated new, and
 * the bound item is kept in the holder's vTag.
 */
package nl.galmefen.KNMG.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.custom.HelveticaText;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.KNMG.models.Article;
import nl.galmefen.KNMG.models.Tag;
import nl.galmefen.KNMG.models.Theme;

public class MenuAdapter extends ArrayAdapter<Object> {

    private Context context;
    private List<Object> items;
    private ViewHolder holder;
    private int unreadMessages=0;
    /**
     * Event count shown as the agenda row badge; fixed at construction, as there is no setter for
     * it.
     */
    private int eventsCount;

    public MenuAdapter(Context context, int resource, List<Object> items, int  unreadMessages, int events) {

        // The base ArrayAdapter gets no items; the overridden getCount and getView read the items
        // field instead.
        super(context, resource);

        this.context = context;
        this.items = items;

        this.unreadMessages = unreadMessages;
        this.eventsCount = events;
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

        // The recycled convertView is ignored and a fresh row is inflated each time, so every row
        // starts from the layout defaults and branches only need to set what differs, such as the
        // arrow hidden on two rows.
        convertView = ((Activity) context).getLayoutInflater().inflate(
                R.layout.menu_item, null, false);

        holder = new ViewHolder();

        holder.tag = ((RelativeLayout) convertView.findViewById(R.id.menu_item));
        holder.title = ((OswaldText) convertView.findViewById(R.id.title));
        holder.arrow = ((ImageView) convertView.findViewById(R.id.arrow_right));
        holder.newItems = ((HelveticaText) convertView.findViewById(R.id.new_items));

        convertView.setTag(holder);


        Object o = this.items.get(position);

        if (o instanceof Theme) {

            int count = 0;

            Theme theme = (Theme) o;
            holder.setvTag(theme);
            holder.title.setText(theme.getTitle().toUpperCase());
            holder.title.setGravity(Gravity.CENTER);
            holder.title.setPadding(10, 10, 10, 10);
            holder.tag.setBackgroundColor(context.getResources().getColor(R.color.menu));

            // Counts unread articles across all tags of the theme: tags with 2 and 1 articles at
            // read flag 0 give a badge of 3; a count of 0 hides the badge.
            for (Tag t : theme.getTags()) {

                for (Article a : t.getArticles()) {
                    if (a.getRead() == 0) {
                        count++;
                    }
                }
            }

            if (count != 0) {
                holder.newItems.setText(String.valueOf(count));
                holder.newItems.setVisibility(View.VISIBLE);
            } else {
                holder.newItems.setVisibility(View.GONE);
            }


        } else if (o instanceof Tag) {

            int count = 0;

            Tag t = (Tag) o;
            holder.setvTag(t);
            holder.title.setText(t.getTitle().toUpperCase());
            holder.title.setGravity(Gravity.CENTER);
            holder.title.setPadding(10, 10, 10, 10);
            holder.tag.setBackgroundColor(context.getResources().getColor(R.color.menu));

            for (Article a : t.getArticles()) {
                if (a.getRead() == 0) {
                    count++;
                }
            }

            if (count != 0) {
                holder.newItems.setText(String.valueOf(count));
                holder.newItems.setVisibility(View.VISIBLE);
            } else {
                holder.newItems.setVisibility(View.GONE);
            }


        } else {

            // Any item that is neither a Theme nor a Tag must be a String, or this cast throws
            // ClassCastException.
            String s = (String) o;
            holder.setvTag(s);
            holder.title.setText(s);
            holder.title.setGravity(Gravity.LEFT);
            holder.title.setPadding(10, 10, 10, 10);

            // Labels are compared with the current string resources, so the list must hold the
            // same resource texts for the styling to apply; a string that matches none keeps the
            // layout's background and badge.
            if (s.equals(context.getResources().getString(R.string.home))) {
                holder.tag.setBackgroundColor(context.getResources().getColor(R.color.date_color));
            } else if (s.equals(context.getResources().getString(R.string.theme_overview))) {
                holder.tag.setBackgroundColor(context.getResources().getColor(R.color.blue_background));
                holder.arrow.setVisibility(View.INVISIBLE);
            } else if (s.equals(context.getResources().getString(R.string.filters))) {
                holder.tag.setBackgroundColor(context.getResources().getColor(R.color.blue_background));
                holder.arrow.setVisibility(View.INVISIBLE);
            } else if (s.equals(context.getResources().getString(R.string.messages))) {

                // The badge shows the stored unread message count, for example 4, and is hidden at
                // 0.
                if (this.unreadMessages != 0) {
                    holder.newItems.setText(String.valueOf(this.unreadMessages));
                    holder.newItems.setVisibility(View.VISIBLE);
                } else {
                    holder.newItems.setVisibility(View.GONE);
                }

            }else if (s.equals(context.getResources().getString(R.string.agenda))) {

                if (this.eventsCount != 0) {
                    holder.newItems.setText(String.valueOf(this.eventsCount));
                    holder.newItems.setVisibility(View.VISIBLE);
                } else {
                    holder.newItems.setVisibility(View.GONE);
                }

            }
        }


        return convertView;


    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    /**
     * Changes only the value used by later getView calls; rows already on screen keep the old
     * badge until they are rebuilt.
     */
    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    private class ViewHolder {
        private OswaldText title = null;
        private ImageView arrow = null;
        private RelativeLayout tag = null;
        private HelveticaText newItems = null;


        /**
         * Holds the Theme, Tag or String bound to this row, reachable through the row view's tag.
         */
        public Object vTag;

        public Object getvTag() {
            return vTag;
        }


        public void setvTag(Object o) {
            vTag = o;
        }
    }
}
