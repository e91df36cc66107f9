/*
 * Adapter that shows a list of events as agenda_item rows, each with a formatted start date, an
 * upper-cased title and a marker that is visible when the event's read flag is 0. Rows are
 * recycled through a ViewHolder stored as the view tag.
 */
package nl.galmefen.KNMG.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.List;

import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.custom.OswaldText;
import nl.galmefen.KNMG.models.Event;

public class AgendaAdapter extends BaseAdapter {

    private Context context;
    private List<Event> events;
    /**
     * Holder for the row being bound; it is overwritten on each getView call and only meaningful
     * during that call.
     */
    private ViewHolder holder;

    public AgendaAdapter(Context context, List<Event> events) {

        this.context = context;
        this.events = events;
    }


    @Override
    public int getCount() {

        return this.events.size();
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

        // A new row is inflated only when no recycled view is given; otherwise the holder saved in
        // the view tag is reused, so both visibility states of the marker must be set below.
        if (convertView == null) {

            // The context passed to the constructor must be an Activity, since it is cast to get
            // the layout inflater.
            convertView = ((Activity) context).getLayoutInflater().inflate(
                    R.layout.agenda_item, null);

            holder = new ViewHolder();

            holder.date = ((OswaldText) convertView.findViewById(R.id.event_date));
            holder.title = ((OswaldText) convertView.findViewById(R.id.event_title));
            holder.newItemView = convertView.findViewById(R.id.event_new_image);

            convertView.setTag(holder);


        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Event e = this.events.get(position);
        if (e != null) {


            SimpleDateFormat formatter = new SimpleDateFormat("dd  |  MM  |  yyyy");

          holder.date.setText(formatter.format(e.getStartDate()));
            holder.title.setText(e.getTitle().toUpperCase());
            if(e.getRead()==0) { holder.newItemView.setVisibility(View.VISIBLE);}
            else{   holder.newItemView.setVisibility(View.INVISIBLE);}

        }



        return convertView;


    }
    private class ViewHolder {
         OswaldText date,
                title;
        View newItemView;
    }

}
