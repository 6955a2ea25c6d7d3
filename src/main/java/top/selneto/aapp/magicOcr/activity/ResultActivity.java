/*
 * Shows one OCR result taken from MainActivity.selectResultMap under the key "result", filling an
 * editable text area with either the failure message or the formatted result text. Four buttons
 * share a single onClick that switches on the view id. The check button toggles between text-only
 * and a split of text and image, and setView resizes both views from the height of the R.id.k
 * container. The info button builds a dialog of API, time, state and image-file details, and the
 * share button sends the text through a system chooser. The back key pops the activity off the
 * XStackUtils stack instead of the default handling.
 */
package top.selneto.aapp.magicOcr.activity;

import adrt.ADRTLogCatReader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import top.selneto.aapp.magicOcr.R;
import top.selneto.aapp.magicOcr.apimanager.OcrDealAbstract;
import top.selneto.aapp.utils.XStackUtils;
import top.selneto.aapp.utils.XTool;
import top.selneto.box.io.os.XFileTool;

public class ResultActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Uses the app name as the chooser title.
     */
    public static void shareMsg(Context context, String subject, String msgText) {
        ResultActivity.shareMsg(context, context.getString(R.string.app_name), subject, msgText);
    }
    /**
     * Shares with no image path, so the intent is always plain text.
     */
    public static void shareMsg(Context context, String activityTitle, String subject, String msgText) {
        ResultActivity.shareMsg(context, activityTitle, subject, msgText, null);
    }
    /**
     * Picks the MIME type from imgPath: a null or empty path gives text/plain, and an existing
     * regular file gives image/jpg with a file Uri in EXTRA_STREAM. A non-empty path that is not
     * an existing file leaves the type unset and sends only the subject and text extras.
     */
    public static void shareMsg(Context context, String activityTitle, String subject, String msgText, String imgPath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        
        if (imgPath == null || imgPath.equals("")) {
            shareIntent.setType("text/plain"); // 纯文本
        } else {
            File f = new File(imgPath);
            if (f != null && f.exists() && f.isFile()) {
                shareIntent.setType("image/jpg");
                Uri u = Uri.fromFile(f);
                shareIntent.putExtra(Intent.EXTRA_STREAM, u);
            }
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, msgText);
        // NEW_TASK on the chooser lets it start when the context is not an Activity.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(shareIntent, activityTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }



    
    
    /**
     * Reads height and width once, at construction; both are 0 before the view is laid out, which
     * setView checks for.
     */
    public static class ViewSize {
        int h;
        int w;
        public ViewSize(View v) {
            this.h = v.getHeight();
            this.w = v.getWidth();
        }
    }
    private EditText textview;
    private ImageView mView;



    /**
     * False shows the text at full height; true splits the container between text and image.
     */
    private boolean check = false;
    @Override
    public void onClick(View p1) {
        switch (p1.getId()) {
            case R.id.activity_result_check_button:
                this.check = !this.check;
                this.setView();
                if (!this.check) {
                    // Leaving split mode passes the image view to XTool.refreshDrawableState, the
                    // same call made in onCreate and onDestroy. Entering it decodes the processed
                    // image if its path is set, otherwise the original.
                    XTool.refreshDrawableState(this.mView);
                } else {

                    this.mView.setImageBitmap(
                        XTool.file2Bitmap( 
                            this.result.getImageDealFilePath() != null ? this.result.getImageDealFilePath(): this.result.getImageOriginFilePath()
                        )
                    );
                }
                break;

            case R.id.activity_result_copy_button:
                // Copies the current contents of the EditText, so any edits the user made are what
                // gets copied.
                XStackUtils.activity.getInstance().copy(this.textview.getText());
                XStackUtils.activity.getInstance().toast(this.getString(R.string.successfully_copied));
                break;

            case R.id.activity_result_info_button:
                RelativeLayout layout = new RelativeLayout(this);
                RelativeLayout.LayoutParams paramsr = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(paramsr);

                final TextView infoView = new TextView(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);        
                infoView.setGravity(Gravity.CENTER_HORIZONTAL);// 相对居中
                infoView.setLayoutParams(params);



                // YES maps to success and NO to failure; any other state, including null, shows as
                // unknown.
                String state =
                    result.getState() == OcrDealAbstract.result_type.YES ? this.getString(R.string.successfully): 
                    result.getState() == OcrDealAbstract.result_type.NO ? this.getString(R.string.failure): 
                    this.getString(R.string.unknown);

                // A null API type shows as unknown instead of reading its name.
                infoView.append(this.getString(R.string.identification_api) + ":" + (result.getApiType() == null ? this.getString(R.string.unknown): result.getApiType().name) + "\n");

                infoView.append(this.getString(R.string.identification_time) + ":" + MainActivity.formatTime(result.getTime()) + "\n");

                infoView.append(this.getString(R.string.identification_state) + ":" + state + "\n");

                // Each image block appears only when its path is non-null. Size and last-modified
                // are read from disk when the dialog opens, and for a missing file java.io.File
                // reports 0 for both.
                if (result.getImageDealFilePath() != null) {
                    infoView.append("\n");

                    infoView.append(this.getString(R.string.image_path) + ":" + result.getImageDealFilePath() + "\n");

                    infoView.append(this.getString(R.string.image_size) + ":" + XFileTool.fileFormatSize(new File(result.getImageDealFilePath()).length()) + "\n");


                    infoView.append(this.getString(R.string.image_last_modified) + ":" + MainActivity.formatTime(new File(result.getImageDealFilePath()).lastModified()) + "\n");
                }

                if (result.getImageOriginFilePath() != null) {
                    infoView.append("\n");

                    infoView.append(this.getString(R.string.origin_image_path) + ":" + result.getImageOriginFilePath() + "\n");

                    infoView.append(this.getString(R.string.origin_image_size) + ":" + XFileTool.fileFormatSize(new File(result.getImageOriginFilePath()).length()) + "\n");


                    infoView.append(this.getString(R.string.origin_image_last_modified) + ":" + MainActivity.formatTime(new File(result.getImageOriginFilePath()).lastModified()) + "\n");
                }
                
                layout.addView(infoView);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);  
                builder.setView(layout);  
                // A null listener means the confirm button only dismisses the dialog.
                builder.setPositiveButton(this.getString(R.string.confirm), null);  
                builder.show();
                break;

            case R.id.activity_result_share_button:
                CharSequence info = this.textview.getText();
                // This goes through the three-argument overload, so "Share" becomes the subject,
                // the app name is the chooser title, and null text is sent as an empty string.
                ResultActivity.shareMsg(this, "Share", info == null ? "": info.toString());
                break;

            default:
                break;
        }
    }



    /**
     * Returns without changes while the container height is below 1, as before layout. Split mode
     * gives each view half by integer division (a height of 1001 gives 500 and 500); text-only
     * mode gives the text the full height and the image 0.
     */
    public void setView() {
        RelativeLayout rl = (RelativeLayout)this.findViewById(R.id.k);
        View tv = this.textview;
        ImageView iv = this.mView;
        
        int height = new ViewSize(rl).h;
        if (height < 1) {
            return;
        }
        
        if (this.check) {
            tv.getLayoutParams().height = height / 2;
            iv.getLayoutParams().height = height / 2;
        } else {
            tv.getLayoutParams().height = height;
            iv.getLayoutParams().height = 0;
        }
    } 


    @Override
    protected void onRestart() {
        super.onRestart();
        this.setView();
    }

    /**
     * Reapplies the sizes on every resume, once the container may have a measured height.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.setView();
    }




    @Override
    protected void onStart() {
        super.onStart();
        // Registers with the activity stack on each start as well as in onCreate.
        XStackUtils.activity.getInstance().addActivity(this); 
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XTool.refreshDrawableState(this.mView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only BACK is consumed; every other key returns false without calling super.
        boolean keyers = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                XStackUtils.activity.getInstance().finishStackTopAndRemove();
                keyers = true;
                break;
        }
        return keyers;
    }




    /**
     * Read from MainActivity's static map in onCreate, not from the launching intent.
     */
    private OcrDealAbstract.result result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        
        super.onCreate(savedInstanceState);
        XStackUtils.activity.getInstance().addActivity(this);

        this.setContentView(R.layout.activity_result);
        this.setTitle(R.string.result);

        MainActivity.getUIHandler();
        MainActivity.init();

        // The result's getters are called right after this, so the map entry must be present
        // before this activity is created.
        this.result = MainActivity.selectResultMap.get("result");

        this.textview = (EditText) this.findViewById(R.id.activityresultTextView1);
        this.mView = (ImageView)this.findViewById(R.id.activityresultImageView1);
        
        XTool.refreshDrawableState(this.mView);


        // 显示内容
        String text = null;
        // An exception message takes priority over any formatted result.
        if (result.getExceptionMessage() != null) {
            text = this.getString(R.string.identification_failure) + ":\n" + result.getExceptionMessage();
        } else {
            text = result.getResultFormatString(); 
        }
        this.textview.setText(text);
        
        
        this.findViewById(R.id.activity_result_copy_button).setOnClickListener(this);
        this.findViewById(R.id.activity_result_info_button).setOnClickListener(this);
        this.findViewById(R.id.activity_result_check_button).setOnClickListener(this);
        this.findViewById(R.id.activity_result_share_button).setOnClickListener(this);
    }
}
