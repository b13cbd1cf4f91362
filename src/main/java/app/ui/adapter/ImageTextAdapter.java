/*
 * Shows a list of names as rows inflated from item_application, each with a text and an image. The
 * entry at position i pairs names.get(i) with images.get(i), so the two lists must line up in
 * order. getView inflates a new row on each call rather than using convertView.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syderix.qrcode.scanner.reader.free.R;

import java.util.List;

public class ImageTextAdapter extends ArrayAdapter<String> {
    private List<String> names;
    private List<Drawable> images;
    private Context context;

    // constructor to init our variables
    public ImageTextAdapter(Context context, List<String>
            names, List<Drawable> images) {
        // The names list goes to ArrayAdapter, so its size sets the number of rows the list asks
        // getView for.
        super(context,
                android.R.layout.select_dialog_item,
                names);
        this.names = names;
        this.images = images;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        // initialing our view we want to inflate on each iteration
        View rowView = inflater.inflate(R.layout.item_application,
                parent,
                false);
        // to set image on each row
        ImageView imageView =
                rowView.findViewById(R.id.iv_user_profile_image);
        // to set text on each row
        TextView textView =
                rowView.findViewById(R.id.tv_user_name);
        // images must hold at least as many entries as names, or images.get throws
        // IndexOutOfBoundsException for the rows past its end.
        textView.setText(names.get(position));
        imageView.setImageDrawable(images.get(position));
        return rowView;
    }
}
