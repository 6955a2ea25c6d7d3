/*
 * An ImageView whose drawing swallows exceptions, so a failed draw, such as one on a recycled
 * bitmap, prints a message instead of crashing the view.
 */
package top.selneto.aapp.utils.simpleListView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SimpleImageView extends ImageView
{

    public SimpleImageView(Context context)
	{
        super(context);
    }

    public SimpleImageView(Context context, AttributeSet attrs)
	{
        super(context, attrs);
    }

    public SimpleImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
        super(context, attrs, defStyleAttr);
    }

	public SimpleImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas)
	{
		// The image is left undrawn for this frame; any Exception, not only recycled-bitmap
		// errors, lands here.
		try
		{
		    super.onDraw(canvas);
		}
		catch (Exception e)
		{
			System.out.println("SimpleImageView  -> onDraw() Canvas: trying to use a recycled bitmap");
		}
    }

}
