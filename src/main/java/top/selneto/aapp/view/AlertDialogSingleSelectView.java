/*
 * Shows a modal single-choice dialog over the strings this object itself holds, with one
 * radio-button row per string. show rebuilds every row and preselects the first option equal to
 * the default. The current choice is tracked in nowSelect and nowSelectIndex, which each row's
 * click listener updates. Pressing the positive button hands the current choice to the Confirm
 * listener and drops the built rows. Back is consumed and the dialog is not cancelable, so the
 * positive button is the way it closes.
 */
package top.selneto.aapp.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import top.selneto.box.util.ArrayListUtils;

public class AlertDialogSingleSelectView extends ArrayListUtils<String>
{

	public int args;
    public Object args2;
	
	public static interface Confirm
	{
		void confirm(String select);
	}

	private Confirm confirmListener;

    public void setOnClickListener(Confirm listener) {
		confirmListener = listener;
	}

	private Context mContext;
	private AlertDialog.Builder builder;
	private List<View> Views = new ArrayListUtils<>();

	private RadioButton radioButton;

	private String nowSelect;
	private String titleConfirm;
    private String defaultSelect;
	private int nowSelectIndex = -1;

	private DialogInterface.OnKeyListener keylistener = new BackKeyListener();
	public AlertDialogSingleSelectView(Context context) {
		builder = new AlertDialog.Builder(context);
		mContext = context;
	}

	public void setButtonTitle(String text) {
		titleConfirm = text;
	}

    public void setDefaultSelect(String defaultSelect) {
        this.defaultSelect = defaultSelect;
    }

    public String getDefaultSelect() {
        return defaultSelect;
    }

    /**
     * Compares the current choice with the default, treating two nulls as equal; for example, both
     * null gives true, while choice "a" with default null gives false.
     */
    public boolean isDefaultSelect() {
        if (nowSelect == null) {
            return defaultSelect == null;
        } else {
            return nowSelect.equals(defaultSelect);
        }
    }

	public String getSelect() {
		return nowSelect;
	}

	public int getSelectIndex() {
		return nowSelectIndex;
	}

	public AlertDialog show() {
		// Rows from an earlier show are discarded and radioButton is cleared, so preselection
		// below starts fresh. nowSelect and nowSelectIndex are not reset, so they keep earlier
		// values when no option matches.
		Views.clear();
		
		radioButton = null;

		ListView listview = new ListView(mContext);
        ArrayAdapter adapter = new ItemViewAdapter(mContext, -1, Views);

        listview.setAdapter(adapter);

        RelativeLayout.LayoutParams rowParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT
		);

        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);

        RelativeLayout.LayoutParams radioParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.MATCH_PARENT
		);
        
        RelativeLayout.LayoutParams textParams =  new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        );
        // Id 1 is the id every radio button receives in the loop below.
        textParams.addRule(RelativeLayout.BELOW, 1);

		for (int i=0;i<super.size();i++) {
            //单选目录
            
            RelativeLayout view = new RelativeLayout(mContext);
            view.setLayoutParams(rowParams);

            LinearLayout ll = new LinearLayout(mContext);
            ll.setLayoutParams(lineParams);    

            //因为setOnClickListener需要定义，不会可以加RadioButtonListener
            RadioButton b = new RadioButton(mContext);
            b.setLayoutParams(radioParams);

            b.setChecked(false);
            
            //item
            TextView t = new TextView(mContext);
            t.setGravity(Gravity.CENTER_VERTICAL);


            //lisener
            ItemClickListener listener = new ItemClickListener(b, i);
            b.setOnClickListener(listener);
            b.setId(1);

			String name = super.get(i);

            t.setText(name);

			t.setLayoutParams(textParams);


            // Only the first matching option is preselected: with defaultSelect null that is the
            // first null entry, otherwise the first equal string. For example, options
            // ["a","b","a"] with default "a" select index 0.
            if (defaultSelect == null && name == null) {
                if (radioButton == null) {
                    nowSelect = super.get(i);
                    nowSelectIndex = i;

                    radioButton = b;
                    b.setChecked(true);
                }
            }
            else if (defaultSelect != null && defaultSelect.equals(name)) {
                if (radioButton == null) {
                    nowSelect = super.get(i);
                    nowSelectIndex = i;

                    radioButton = b;
                    b.setChecked(true);
                }
            }

			t.setOnClickListener(listener);

			ll.addView(b);
			ll.addView(t);
			view.addView(ll);
            
            // The adapter was built over Views, so this append is what getView later returns by
            // position.
            adapter.add(view);
		}

		//use listview    
		builder.setView(listview);
		
		//是否可以屏蔽外部点击这里
		
		builder.setPositiveButton(titleConfirm, new ConfirmClickListener());
		builder.setOnKeyListener(keylistener);
		builder.setCancelable(false);
		return builder.show();
	}

	class BackKeyListener implements DialogInterface.OnKeyListener
	{

		@Override
		public boolean onKey(DialogInterface p1, int p2, KeyEvent p3) {
			// Returning true consumes back presses with repeat count 0, which keeps the dialog
			// open; repeated events while the key is held return false.
			return (p2 == KeyEvent.KEYCODE_BACK) && (p3.getRepeatCount() == 0);
		}
	}

	class ItemClickListener implements View.OnClickListener
	{

		private final RadioButton button;
		private final int id;
		@Override
		public void onClick(View v) {
			//if u click this 
            //radioButton will release
			if (radioButton != null) {
				radioButton.setChecked(false);
			}

			radioButton = button;
			button.setChecked(true);

			// id is the option's position, so the index and the string stay in step.
			nowSelect = get(nowSelectIndex = id);
		}

		ItemClickListener(final RadioButton b, final int id)
		{
			button = b;
			this.id = id;
		}

	}

	class ItemViewAdapter extends ArrayAdapter
	{

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return Views.get(position);
		}

		ItemViewAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
		}

	}

	class ConfirmClickListener implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface p1, int p2) {
			if (confirmListener != null) {
				// getSelect is null when no option was ever selected.
				confirmListener.confirm(getSelect());
			}
			// Dropping the rows releases their views; the next show builds them again.
			Views.clear();
		}
	}
}
