/*
 * Adapter that shows a list of setting labels as settings_item rows, each with its text and an
 * icon chosen by comparing the label with string resources. Each call inflates a new row, and the
 * context must be an Activity for the inflater cast.
 */
package nl.galmefen.KNMG.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.custom.OswaldText;

public class SettingsAdapter extends BaseAdapter {

    private Context context;
    private List<String> settings;
    private ViewHolder holder;

    public SettingsAdapter(Context context, List<String> settings) {

        this.context = context;
        this.settings = settings;
    }


    @Override
    public int getCount() {

        return this.settings.size();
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

         convertView = ((Activity) context).getLayoutInflater().inflate(
                R.layout.settings_item, null);

        holder = new ViewHolder();

        holder.option = ((OswaldText) convertView.findViewById(R.id.setting));
        holder.icon = ((ImageView) convertView.findViewById(R.id.icon));

        convertView.setTag(holder);

        String s = this.settings.get(position);
        // A null label leaves the row as inflated, with no text or icon set.
        if ((s != null)) {


            holder.option.setText(s);

            // Both about labels share the info icon; synchronisation and personal info each have
            // their own.
            if(s.equals(context.getString(R.string.settings_about)) || s.equals(context.getString(R.string.settings_main_about))){
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.settings_info));
            }else if(s.equals(context.getString(R.string.settings_main_synchronisation))){
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.settings_synchronization));
            }else if(s.equals(context.getString(R.string.settings_personal_info))){
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.settings_personal));
            }else{
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.settings_feedback));
            }



        }

        return convertView;


    }
/**
 * Views of one row; a new holder is made per call and stored as the view tag.
 */
private class  ViewHolder{
    OswaldText option = null;
    ImageView icon = null;

}
}
