package ui;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * The picture view of a collage frame, inflated from the collage_image layout.
 */
public class CollageImage extends AppCompatImageView {

    public CollageImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
