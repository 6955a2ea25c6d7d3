/*
 * Image view for the select screen; it only passes the code and layout XML constructors on to
 * SimpleImageView.
 */
package top.selneto.aapp.view;

import android.content.Context;
import android.util.AttributeSet;

import top.selneto.aapp.utils.simpleListView.SimpleImageView;

/**
 * The image shown on the select screen.
 */
public class DragImageView extends SimpleImageView
{
    public DragImageView(Context context) {
        super(context);
    }

    public DragImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
