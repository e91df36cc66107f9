/*
 * Adapts a list of Message objects to list rows. getView inflates message_item only when there is
 * no row to reuse, keeps that row's views in a ViewHolder stored as its tag, and fills them from
 * the message at the given position on every call, recycled rows included. getCount and getItem
 * read the same list the constructor received.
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
import nl.galmefen.KNMG.models.Message;

/**
 * Message rows: date, title and a marker while the message is unread.
 */
public class MessageAdapter extends BaseAdapter {

    private Activity context;
    private List<Message> messages;
    private ViewHolder holder;

    public MessageAdapter(Activity context, List<Message> messages) {

        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getCount() {

        // The row count follows the list that was passed in, which the constructor keeps by
        // reference rather than copying.
        return this.messages.size();
    }

    @Override
    public Object getItem(int position) {

        return this.messages.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A null convertView means there is no row to recycle, so the id lookups run only here and
        // the holder is kept as the row's tag for later reuse.
        if (convertView == null) {

            convertView = context.getLayoutInflater().inflate(R.layout.message_item, null);

            holder = new ViewHolder();
            holder.date = ((OswaldText) convertView.findViewById(R.id.event_date));
            holder.title = ((OswaldText) convertView.findViewById(R.id.title));
            holder.newItemView = convertView.findViewById(R.id.event_new_image);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Message m = this.messages.get(position);
        // The pattern gives a two-digit day, a two-digit month and a four-digit year, separated by
        // bars with two spaces on either side.
        SimpleDateFormat formatter = new SimpleDateFormat("dd  |  MM  |  yyyy");

        holder.date.setText(formatter.format(m.getCreateDate()));
        holder.title.setText(m.getTitle().toUpperCase());
        // Read value 0 means unread; a recycled row keeps its old marker, so both cases are set.
        if (m.getRead() == 0) {
            holder.newItemView.setVisibility(View.VISIBLE);
        } else {
            holder.newItemView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private class ViewHolder {
        OswaldText date,
                title;
        View newItemView;
    }
}
