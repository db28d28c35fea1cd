/*
 * Turns an array of emoji code points into grid cells. Positions serve as both ids and indexes
 * into the array. Each cell shows its code point as a string of one char, or of two when the code
 * point needs a surrogate pair.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.doublenineapps.collage.maker.R;

/**
 * Fills the sticker popup's grid: one cell per emoji code point, showing that emoji as text.
 */
public class EmojiViewAdapter extends BaseAdapter {

    private final Context context;
    private final int[] emojis;

    public EmojiViewAdapter(Context context, int[] emojis) {
        this.context = context;
        this.emojis = emojis;
    }

    @Override
    public int getCount() {
        return emojis.length;
    }

    @Override
    public Object getItem(int i) {
        return emojis[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        View view = convertView;
        if (view == null) {
            // A cell the grid passes back is reused as it is. A new one is inflated against the
            // grid for its layout params but left unattached, since the grid adds it itself.
            view = LayoutInflater.from(context).inflate(R.layout.emoji_image, viewGroup, false);
        }
        ((TextView) view.findViewById(R.id.emoji_item)).setText(new String(Character.toChars(emojis[i])));
        return view;
    }
}
