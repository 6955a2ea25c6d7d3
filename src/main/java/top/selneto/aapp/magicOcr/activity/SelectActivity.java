/*
 * Shows an image picked for recognition, lets the user turn it in 90-degree steps and view file
 * details, and then runs OCR on a worker thread. The rotation count records how far the shown
 * bitmap has turned away from the file at imagePath. When the user confirms with a nonzero count,
 * the shown bitmap is written as a JPEG into the deal cache dir and imagePath is pointed at that
 * copy. RecognitionThread sends the original path and the current path to the configured API,
 * stores the result in MainActivity's shared map and history, and posts a UI task that opens
 * ResultActivity. Only the newest recognition thread is kept, and each confirm interrupts the
 * previous one.
 */
package top.selneto.aapp.magicOcr.activity;

import adrt.ADRTLogCatReader;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import top.selneto.aapp.magicOcr.R;
import top.selneto.aapp.magicOcr.apimanager.OcrApiManager;
import top.selneto.aapp.magicOcr.apimanager.OcrDealAbstract;
import top.selneto.aapp.utils.XStackUtils;
import top.selneto.aapp.utils.XTool;
import top.selneto.aapp.utils.XUIHandler;
import top.selneto.aapp.view.DragImageView;
import top.selneto.box.io.os.XFileTool;
import top.selneto.box.io.os.XRandomAccessFileOutputStream;
import top.selneto.box.util.XExceptionTool;

public class SelectActivity extends AppCompatActivity implements View.OnClickListener
{

	/**
	 * Path that recognition runs on: it starts as the "imagePath" extra and is replaced by the
	 * saved rotated copy after a confirm with nonzero rotation.
	 */
	private String imagePath;
	/**
	 * Taken from the "imagePathOrigin" extra and never reassigned; it is passed as the first
	 * argument to dealImage.
	 */
	private String imagePathOrigin;
    private DragImageView mView;
	
	/**
	 * Degrees the shown bitmap is turned relative to the file at imagePath, kept at 0, 90, 180 or
	 * 270, and reset to 0 after a successful save.
	 */
	private int rotation = 0;//旋转角度
	
    @Override
	public void onClick(View p1)
	{
		switch (p1.getId())
		{
			case R.id.activity_select_cancel_button:
				XTool.refreshDrawableState(mView);
				// Pops this activity off the shared XStackUtils stack, the same call the back key
				// makes in onKeyDown.
				XStackUtils.activity.getInstance().finishStackTopAndRemove();
				break;
			case R.id.activity_select_rotate_button:
                {
                    // Rotates the bitmap currently shown rather than re-reading the file, so each
                    // tap turns the previous result a further 90 degrees.
                    Bitmap bp =   XTool.adjustPhotoRotation(XTool.drawableToBitmap(mView.getDrawable()), 90);
				    XTool.refreshDrawableState(mView);
				    mView.setImageBitmap(bp);
                
				    rotation += 90;
				    // Four taps give 90, 180, 270, then 360, which wraps to 0: the view matches
				    // the file again, so confirm will skip writing a copy.
				    if (rotation >= 360)
                    {
					    rotation = 0;
				    }
                    break;
                }
			case R.id.activity_select_info_button:
                {
                    RelativeLayout uLayout = new RelativeLayout(this);
				    uLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
				    TextView jianjie = new TextView(this);
				    RelativeLayout.LayoutParams vl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				    jianjie.setGravity(Gravity.CENTER_HORIZONTAL);
				    jianjie.setLayoutParams(vl);
				    // Each block is skipped when its path is null, and with both null the dialog
				    // opens with an empty text view. After a rotated confirm, imagePath names the
				    // cache copy, so this block describes that copy and not the original extra.
				    if (imagePath != null)
                    {
                        jianjie.append(getString(R.string.image_path) + ":" + imagePath + "\n");

                        jianjie.append(getString(R.string.image_size) + ":" + XFileTool.fileFormatSize(new File(imagePath).length()) + "\n");
                        
					    jianjie.append(getString(R.string.image_last_modified) + ":" + MainActivity.formatTime(new File(imagePath).lastModified()) + "\n");
					
				    }
					
                    if (imagePathOrigin != null)
                    {
					    jianjie.append("\n");
                        jianjie.append(getString(R.string.origin_image_path) + ":" + imagePathOrigin + "\n");
                    
                        jianjie.append(getString(R.string.origin_image_size) + ":" + XFileTool.fileFormatSize(new File(imagePathOrigin).length()) + "\n");
                        
					    jianjie.append(getString(R.string.origin_image_last_modified) + ":" + MainActivity.formatTime(new File(imagePathOrigin).lastModified()) + "\n");
					
				    }
				    uLayout.addView(jianjie);
				    AlertDialog.Builder bdj = new AlertDialog.Builder(this);
				    bdj.setView(uLayout);
				    bdj.setPositiveButton(getString(R.string.confirm), null);
				    bdj.show();
                    break;
                }
			case R.id.activity_select_confirm_button:
				// A zero rotation means the file at imagePath already matches the view, so that
				// file is sent as it is, without re-encoding.
				if (rotation != 0)
                {
					// The copy is named from the millisecond clock followed by
					// getRandomString(12), with no extension, and it goes in the same deal cache
					// dir that SettingActivity offers to clear.
					String dealFileName = System.currentTimeMillis() + OcrApiManager.getRandomString(12);
					File imageDir = MainActivity.getImageDealCacheDir();
					File dealFile = new File(imageDir, dealFileName);
					try
                    {
                        //获取图片并保存
						Bitmap bitmap =  XTool.drawableToBitmap(mView.getDrawable());
						OutputStream os = new XRandomAccessFileOutputStream(dealFile);
						// Quality 100 is the top JPEG setting, but the copy is still re-encoded
						// from the shown bitmap rather than copied from the file.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
						os.close();
                    }
					catch (IOException e)
                    {
                        XStackUtils.activity.getInstance().toast(getString(R.string.file_save_failure) + ":\n" + XExceptionTool.StackTraceToString(e));
                        // No recognition on a copy that was not written; the next confirm retries.
                        break;
					}
					
					// imagePath switches only after the write succeeds, so it always names a
					// written file. Resetting rotation makes a second confirm reuse this copy
					// instead of writing another.
					this.imagePath = dealFile.getAbsolutePath();
					rotation = 0;
				}
				
                // interrupt only sets the old thread's flag, and that thread checks the flag once
                // after dealImage returns, so its result is dropped only if the interrupt lands
                // before that check.
                if (resultThread != null)
                {
                    //取消之前的Thread
                    resultThread.interrupt();
                    
                }
                //处理图片
                resultThread = new RecognitionThread(imagePathOrigin, imagePath);
                resultThread.start();
                
				// This toast shows at once, while ResultActivity opens later through the UI
				// handler.
				XStackUtils.activity.getInstance().toast(getString(R.string.identificationing));
				break;
			default:
				break;
		}
	}
    /**
     * Most recent recognition thread started by confirm, held so the next confirm can interrupt
     * it.
     */
    private Thread resultThread;

    
    /**
     * Static, so it holds no reference to the activity and reaches UI state through XStackUtils
     * and MainActivity's UI handler.
     */
    private static class RecognitionThread extends Thread {
		
		private File originImagePath;
		private File imagepath;
		
		public RecognitionThread(String originImagePath, String imagepath)
        {
			// A null path stays null instead of becoming a File, so dealImage may receive null for
			// either image.
			this.originImagePath = originImagePath == null ?null: new File(originImagePath);
			this.imagepath = imagepath == null? null: new File(imagepath);
        }
		
        @Override
		public void run()
        {
            try
            {
                //处理图片获取识别结果
                OcrDealAbstract.result result = OcrApiManager.forOcrDeal(OcrApiManager.config.getApiType())/*api类型*/
                        .dealImage(originImagePath, imagepath);
                // A later confirm interrupted this job while it ran: its result is dropped.
                if (isInterrupted()) {
                    return;
                }
                
                //添加消息并打开ResultActivity
                Intent resultIntent = new Intent();
                // setClassName takes the package from the current stack-top activity and names
                // ResultActivity by its full class string.
                resultIntent.setClassName(XStackUtils.activity.getInstance().getStackTop(),"top.selneto.aapp.magicOcr.activity.ResultActivity");
            
                //添加结果
                MainActivity.selectResultMap.put("result", result);
                //添加全局记录
                OcrApiManager.addLs(result);
                // The result is put into the shared map and history here on the worker thread,
                // before the UI task runs.
                MainActivity.addToTop(MainActivity.getLsEntry(result));
                
                
                
                /***************************************************************/
                //下面要执行UI界面的交互任务
                class StartResultActivityTask implements XUIHandler.Run {
                    
                    private final Intent intent;
                    StartResultActivityTask(Intent intent) {
                        this.intent = intent;
                    }
                    @Override
                    public void run(Object[] p1)
                    {
                        // Counts completed recognitions in the config; because the test is ==,
                        // AboutActivity.jz runs only when the count reaches exactly 10.
                        OcrApiManager.config.setUseNumber(OcrApiManager.config.getUseNumber() + 1);
                        if (OcrApiManager.config.getUseNumber() == 10)
                        {
                            AboutActivity.jz(XStackUtils.activity.getInstance().getStackTop());
                        }
                        // The stack top is read when this task runs, which may be a different
                        // activity from the one on top when recognition started.
                        XStackUtils.activity.getInstance().getStackTop().startActivity(intent);
                    }
                }
                XUIHandler.Run v = new StartResultActivityTask(resultIntent);
                // Posts the config update and the activity start to MainActivity's UI handler
                // instead of running them on this worker thread.
                MainActivity.getUIHandler().run(v);
                
            }
            catch (IOException e)
            {
                //显示错误信息
                
                class ShowDealErrorTask implements XUIHandler.Run {
                    
                    private final IOException exception;
                    ShowDealErrorTask(IOException exception) {
                        this.exception = exception;
                    }
                    @Override
                    public void run(Object[] p1)
                    {
                        // An IOException thrown anywhere in the try block, including dealImage,
                        // ends up here and is shown with its full stack trace text.
                        XStackUtils.activity.getInstance()
                            .toast(XStackUtils.activity.getInstance().getString(R.string.identification_failure) + ":" + XExceptionTool.StackTraceToString(exception));
                    }
                }
                XUIHandler.Run v = new ShowDealErrorTask(e);
                MainActivity.getUIHandler().run(v);
            }
		}
	}
	
    @Override
	protected void onStart() {
		super.onStart();
		// Registers with the XStackUtils stack on every start, in addition to onCreate; the cancel
		// and back handlers pop from this stack.
		XStackUtils.activity.getInstance().addActivity(this);
	}
    
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Calls the same refreshDrawableState on the image view that the cancel and rotate steps
		// call.
		XTool.refreshDrawableState(mView);
	}
	
    @Override
	public boolean onKeyDown(int p1, KeyEvent p2)
	{
		switch (p1)
		{
			// Back is consumed by returning true and pops the stack like cancel does; every other
			// key returns false without calling super.
			case KeyEvent.KEYCODE_BACK:
				XStackUtils.activity.getInstance().finishStackTopAndRemove();
				return true;
		}
		return false;
	}
	
    @Override
	public void onCreate(final Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);

		XStackUtils.activity.getInstance().addActivity(this);
		setContentView(R.layout.activity_select);
		setTitle(R.string.select);
		
        // The result of getUIHandler is unused here, and it is called before init;
        // RecognitionThread calls it again later from its worker thread.
        MainActivity.getUIHandler();
        MainActivity.init();
        
		// A missing path extra gives null, which the branches below and RecognitionThread both
		// handle.
		Bundle bundle = getIntent().getExtras();
		imagePath = bundle.getString("imagePath");
        imagePathOrigin = bundle.getString("imagePathOrigin");

		
        mView = (DragImageView) this.findViewById(R.id.activity_select_showImage);
		XTool.refreshDrawableState(mView);
        
		// Prefers the processed path and falls back to the original. With neither, no bitmap is
		// shown and a toast appears, but all four buttons are still wired below.
		if (imagePath != null)
        {
			mView.setImageBitmap(XTool.file2Bitmap(new File(imagePath)));
        }
        else if (imagePathOrigin != null)
        {
			mView.setImageBitmap(XTool.file2Bitmap(new File(imagePathOrigin)));
		}
        else
        {
			mView.setImageBitmap(null);
            XStackUtils.activity.getInstance().toast(getString(R.string.not_found_file));
		}
		
		// All four buttons share onClick, which switches on the view id.
		this.findViewById(R.id.activity_select_cancel_button).setOnClickListener(this);
		this.findViewById(R.id.activity_select_rotate_button).setOnClickListener(this);
		this.findViewById(R.id.activity_select_info_button).setOnClickListener(this);
		this.findViewById(R.id.activity_select_confirm_button).setOnClickListener(this);
	}
	
}
