package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.constants.BarcodeConstants;

import com.syderix.qrcode.scanner.reader.free.R;
import com.syderix.qrcode.scanner.reader.free.utility.BarcodeUtils;
import com.syderix.qrcode.scanner.reader.free.utility.CodeLabel;

import java.util.ArrayList;

/**
 * HistoryAdapter, the adapter for the history RecyclerView (as well as each item's popup menu)
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    /**
     * formats, contents, titles, dates and favorites are parallel lists: index i in each describes
     * the same history entry. Each must hold at least contents.size() items, or binding throws.
     */
    private Context context;
    private Activity activity;
    private boolean popupStars;
    private ArrayList<String> titles;
    private ArrayList<String> contents;
    private ArrayList<String> dates;
    private ArrayList<String> favorites;
    private ArrayList<String> formats;
    private OnHistoryActionListener listener;

    /**
     * HistoryAdapter constructor
     * @param context HistoryAdapter's current context
     * @param activity the activity of the context
     * @param formats barcodes' formats
     * @param contents barcodes' contents
     * @param titles barcodes' titles
     * @param dates barcodes' dates
     * @param favorites barcodes' favorite statuses
     * @param popupStars if the star button should be placed in the item popup
     */
    public HistoryAdapter(Context context, Activity activity, ArrayList<String> formats, ArrayList<String> contents, ArrayList<String> titles, ArrayList<String> dates, ArrayList<String> favorites, boolean popupStars){
        // initialize variables
        this.context = context;
        this.activity = activity;
        this.formats = formats;
        this.contents = contents;
        this.titles = titles;
        this.dates = dates;
        this.favorites = favorites;
        this.popupStars = popupStars;

    }

    public void setListener(OnHistoryActionListener listener) {
       this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The row count comes from contents alone, so the other lists must keep the same size when
        // entries are added or removed.
        return contents.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        Log.d("ARRRR",contents.toString());
        Log.d("ARRRR",dates.toString());
        Log.d("ARRRR_title",titles.toString());
        Log.d("ARRRR_title",String.valueOf(titles.size()));

        //receive info from arraylists
        String barcodeTitle;
        barcodeTitle = titles.get(position);
        String barcodeFormat = formats.get(position);
        String barcodeContent = contents.get(position);
        String barcodeDate= dates.get(position);
        // Favorites are stored as strings. Only "true" in any letter case counts as a favorite;
        // null or any other text reads as false.
        boolean barcodeFav = Boolean.parseBoolean(favorites.get(position));

        // Parse the barcode's content
        CodeLabel codeLabel = BarcodeUtils.parseBarcode(barcodeContent, activity);
        // From here on barcodeContent holds the parsed display text, not the raw scanned content,
        // so the title fallback below shows that text.
        barcodeContent = codeLabel.getLabel();

        // A null title or the literal "empty" both mean "no title", and the row then shows the
        // content instead.
        if (barcodeTitle == null || barcodeTitle.equals("empty")) {
            barcodeTitle = barcodeContent;
        }

        if (codeLabel.getCode() == BarcodeConstants.TYPE_TEXT) {
            holder.actionIcon.setImageResource(R.drawable.ic_plain_text);
        } else if (codeLabel.getCode() == BarcodeConstants.TYPE_URL) {
            holder.actionIcon.setImageResource(R.drawable.ic_web);
        } else if (codeLabel.getCode() == BarcodeConstants.TYPE_VIDEO) {
            holder.actionIcon.setImageResource(R.drawable.ic_video);
        } else if (codeLabel.getCode() == BarcodeConstants.TYPE_PHONE) {
            holder.actionIcon.setImageResource(R.drawable.ic_call);
        } else if (codeLabel.getCode() == BarcodeConstants.TYPE_EMAIL) {
            holder.actionIcon.setImageResource(R.drawable.ic_email);
        } else if(codeLabel.getCode() == BarcodeConstants.TYPE_PRODUCT) {
            // A product payload in a 2D format (QR, Data Matrix, Aztec) gets the text icon, and
            // any other format gets the barcode icon. barcodeFormat must not be null here.
            if (barcodeFormat.equals(BarcodeConstants.FORMAT_QR_CODE) || barcodeFormat.equals(BarcodeConstants.FORMAT_DATA_MATRIX) || barcodeFormat.equals(BarcodeConstants.FORMAT_AZTEC)) {
                holder.actionIcon.setImageResource(R.drawable.ic_plain_text);
            } else {
                holder.actionIcon.setImageResource(R.drawable.ic_barcode);
            }
        } else if(codeLabel.getCode() == BarcodeConstants.TYPE_BARCODE){
            holder.actionIcon.setImageResource(R.drawable.ic_barcode);    
        } else if(codeLabel.getCode() == BarcodeConstants.TYPE_WIFI){
            holder.actionIcon.setImageResource(R.drawable.ic_wifi);
        } else if (codeLabel.getCode() == BarcodeConstants.TYPE_SMS) {
            holder.actionIcon.setImageResource(R.drawable.ic_sms);
        } else if (codeLabel.getCode() == BarcodeConstants.TYPE_VCARD) {
            holder.actionIcon.setImageResource(R.drawable.ic_vcard);
        } else if (codeLabel.getCode() == BarcodeConstants.TYPE_LOCATION) {
            holder.actionIcon.setImageResource(R.drawable.ic_location);
        } else if (codeLabel.getCode() == BarcodeConstants.TYPE_EVENT) {
            holder.actionIcon.setImageResource(R.drawable.ic_event);
        } else {
            // Any type not listed above falls back to the plain text icon.
            holder.actionIcon.setImageResource(R.drawable.ic_plain_text);
        }

        // Set the holder's title text
        holder.resultText.setText(BarcodeUtils.toSpanned(barcodeTitle));

        // Set the holder's date text
        holder.dateText.setText(barcodeDate);

        // Set the holder's favorite status
        holder.starButton.setImageResource(barcodeFav ? R.drawable.ic_star_on: R.drawable.ic_star_off);

    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new HistoryViewHolder(inflatedView, viewType);
    }

    /**
     * Every position passed here comes from getAdapterPosition. A tap while it is
     * RecyclerView.NO_POSITION (-1), as the item is removed or before a layout pass, is dropped;
     * only onLongPress can still receive -1. The adapter never changes its own lists, so the
     * listener must update them and notify the adapter.
     */
    public interface OnHistoryActionListener {
        void onDelete(int position);
        void onFavoriteChanged(int position, boolean isFavorite);
        void onEdit(String result, int position);
        void onLongPress(int position);
        void onItemClick(int position);
    }

    /**
     * The HistoryViewHolder class holds the views of a single history item
     */
    public class HistoryViewHolder extends RecyclerView.ViewHolder {


        private TextView resultText;
        private TextView dateText;
        private ImageButton chooseButton;
        private ImageView actionIcon;
        private LinearLayout itemLayout;
        private ImageButton editButton;
        private ImageButton deleteButton;
        private ImageButton starButton;

        public HistoryViewHolder(View inflatedView, int viewType){
            super(inflatedView);

            // Init result, date and choose button
            resultText = inflatedView.findViewById(R.id.result);
            dateText = inflatedView.findViewById(R.id.date);
            chooseButton = inflatedView.findViewById(R.id.chooseButton);

            // Init action icon
            actionIcon = inflatedView.findViewById(R.id.actionIcon);

            // Inflate the popup
            itemLayout = inflatedView.findViewById(R.id.item_history_layout);
            // Each holder builds its own PopupWindow, 400 by 300 pixels, with focusable set to
            // true. itemLayout is passed only for layout parameters; the popup view is not
            // attached to the row.
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupItemView = inflater.inflate(R.layout.item_popup_history, itemLayout, false);
            PopupWindow popupItem = new PopupWindow(popupItemView, 400, 300, true);


            // Init the popup's buttons
            editButton = popupItemView.findViewById(R.id.editButton);
            deleteButton = popupItemView.findViewById(R.id.deleteButton);

            // If popupStars is true, initialize our starButton to go into the popup
            if (popupStars) {
                // popupStars decides where the star lives. If true, the star sits in the popup,
                // which opens from the visible choose button. If false, the row's own
                // favStarButton is used and the choose button is hidden, so edit and delete cannot
                // be reached.
                starButton = popupItemView.findViewById(R.id.starButton);
                chooseButton.setVisibility(View.VISIBLE);

            // Else, initialize our starButton to show on the actual page
            } else {
                starButton = inflatedView.findViewById(R.id.favStarButton);
                chooseButton.setVisibility(View.GONE);
                starButton.setVisibility(View.VISIBLE);
            }

            // Make it so that if the star button is pressed, edit button is pressed, or delete
            // button is pressed, the popup will close
            chooseButton.setOnClickListener(view -> showPopup(popupItem, view));
            deleteButton.setOnClickListener(view -> onDeleteClick(popupItem, view));
            editButton.setOnClickListener(view -> onEditClick(popupItem, view));
            // In row-star mode this still calls dismiss on a popup that was never shown.
            starButton.setOnClickListener(view -> onStarClick(popupItem, view));
            itemLayout.setOnClickListener(view -> onItemClick(view));
            itemLayout.setOnLongClickListener(view -> onItemLongClick(view));

        }

        /**
         * Shows the popup if the popup button is clicked
         * @param popupItem the item popup
         * @param v the clicked view
         */
        private void showPopup(PopupWindow popupItem, View v) {

            // Open the popup next to the choose button
            popupItem.showAsDropDown(chooseButton,-60, -50);

        }

        /**
         * When the delete button is clicked, notify the listener to remove the item
         * @param popupItem the item popup
         * @param v the clicked view
         */
        private void onDeleteClick(PopupWindow popupItem, View v) {
            // The popup closes only when a listener is set and the row has a position. Star clicks
            // close it in every case.
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                popupItem.dismiss();
                listener.onDelete(getAdapterPosition());
            }
        }

        /**
         * When the edit button is clicked, allow user to edit barcode content
         * @param popupItem the item popup
         * @param v the clicked view
         */
        private void onEditClick(PopupWindow popupItem, View v) {
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                popupItem.dismiss();
                // The text handed to onEdit is the shown title or display text, not the stored raw
                // content.
                listener.onEdit(resultText.getText().toString(), getAdapterPosition());
            }
        }

        /**
         * When the star button is clicked, change the favorite status of the item
         * @param popupItem the item popup
         * @param v the clicked view
         */
        private void onStarClick(PopupWindow popupItem, View v) {
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                // fav is the status before this click, and the listener receives that old value.
                // The flip is left to the listener.
                boolean fav = Boolean.parseBoolean(favorites.get(getAdapterPosition()));

                // Update the star icon
                if (fav && popupStars) {
                    // The off icon is set only in popup mode for a current favorite. With
                    // popupStars false, a click always shows the filled star until the row is
                    // bound again from favorites.
                    starButton.setImageResource(R.drawable.ic_star_off);
                } else {
                    starButton.setImageResource(R.drawable.ic_star_on);
                }

                // Change the actual status of the item
                listener.onFavoriteChanged(getAdapterPosition(), fav);
            }
            popupItem.dismiss();
        }

        private void onItemClick(View v) {
            if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                listener.onItemClick(getAdapterPosition());
            }
        }

        private boolean onItemLongClick(View v) {
            if (listener != null) {
                listener.onLongPress(getAdapterPosition());
            }
            // The long press is consumed, so the row's click listener does not also fire when the
            // finger is lifted.
            return true;
        }
    }

}
