/*
 * Builds a settings list of up to four rows: recognition API, deal-image cache, screenshot cache
 * and notification-bar screenshots. Each row carries an int in args, which the item click listener
 * switches on, and a loader class that fills the row's title and gray subtitle when the row loads.
 * A tap opens either a single-select dialog or a confirm dialog. Its listener writes
 * OcrApiManager.config or deletes files, rewrites the row's subtitle view directly and notifies
 * the adapter. The adapter and list view are static, so the inner listeners reach them through the
 * class, and each new instance overwrites them.
 */
package top.selneto.aapp.magicOcr.activity;

import adrt.ADRTLogCatReader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import top.selneto.aapp.magicOcr.R;
import top.selneto.aapp.magicOcr.apimanager.OcrApiManager;
import top.selneto.aapp.magicOcr.apimanager.OcrDealAbstract;
import top.selneto.aapp.utils.XStackUtils;
import top.selneto.aapp.utils.XTool;
import top.selneto.aapp.utils.simpleListView.EntryAdapter;
import top.selneto.aapp.view.AlertDialogSingleSelectView;
import top.selneto.box.io.os.XFileTool;

public class SettingActivity extends AppCompatActivity
{
	/**
	 * Reassigned in every onCreate; the click listeners read it through the class name, so they
	 * see whichever adapter was created last.
	 */
	static EntryAdapter resultAdapter;
	static ListView resultView;
	
    /**
     * Subtitle is the configured API's name, or null text when no API type is set.
     */
    class ApiTypeEntryLoader implements EntryAdapter.Entry.entryLoadComplete {
        
        @Override
        public void entryLoadComplete(final EntryAdapter.Entry entry) {
            entry.getTitleView().setText(SettingActivity.this.getString(R.string.identification_api));
            entry.getTitleView().setTextSize(18);
            entry.getTitle2View().setText(OcrApiManager.config.getApiType() == null ?null: OcrApiManager.config.getApiType().name);
            entry.getTitle2View().setTextSize(12);
            entry.getTitle2View().setTextColor(Color.GRAY);
        }
    }
    /**
     * Subtitle is the formatted total size of the deal cache dir, where SelectActivity saves
     * rotated copies, recomputed each time the row loads.
     */
    class DealCacheEntryLoader implements EntryAdapter.Entry.entryLoadComplete {
        
        @Override
        public void entryLoadComplete(final EntryAdapter.Entry entry) {
            entry.getTitleView().setText(SettingActivity.this.getString(R.string.clear_dealtheimage_cache));
            entry.getTitleView().setTextSize(18);
            entry.getTitle2View().setText(XFileTool.fileFormatSize(XTool.getDirLength(MainActivity.getImageDealCacheDir())));
            entry.getTitle2View().setTextSize(12);
            entry.getTitle2View().setTextColor(Color.GRAY);
        }
    }
    /**
     * Subtitle is the formatted total size of the screenshots dir, recomputed each time the row
     * loads.
     */
    class ScreenshotCacheEntryLoader implements EntryAdapter.Entry.entryLoadComplete {
    
        @Override
        public void entryLoadComplete(final EntryAdapter.Entry entry) {
            entry.getTitleView().setText(SettingActivity.this.getString(R.string.clear_screenshot));
            entry.getTitleView().setTextSize(18);
            entry.getTitle2View().setText(XFileTool.fileFormatSize(XTool.getDirLength(MainActivity.getScreenshotsDirPathFile())));
            entry.getTitle2View().setTextSize(12);
            entry.getTitle2View().setTextColor(Color.GRAY);
        }
    }
    /**
     * Subtitle is the localized on or off string, chosen from the notificationScreenshots flag.
     */
    class NotificationEntryLoader implements EntryAdapter.Entry.entryLoadComplete {
    
        @Override
        public void entryLoadComplete(final EntryAdapter.Entry entry) {
            entry.getTitleView().setText(SettingActivity.this.getString(R.string.notification_bar_screenshot));
            entry.getTitleView().setTextSize(18);
            entry.getTitle2View().setText(OcrApiManager.config.notificationScreenshots() ?SettingActivity.this.getString(R.string.on): SettingActivity.this.getString(R.string.off));
            entry.getTitle2View().setTextSize(12);
            entry.getTitle2View().setTextColor(Color.GRAY);
        }
    }
    
    
    /**
     * Switches on each row's args rather than its position. The values 2 and 3 occur only on
     * Lollipop and later, because onCreate adds those rows only there.
     */
    class SettingItemClickListener implements AdapterView.OnItemClickListener {

        class ApiTypeConfirmListener implements AlertDialogSingleSelectView.Confirm {
            
            private final AlertDialogSingleSelectView dialogView;
            ApiTypeConfirmListener(AlertDialogSingleSelectView dialogView) {
                this.dialogView = dialogView;
            }
            @Override
            public void confirm(String itemTitle)
            {
                // An unknown title, or a type that forOcrDeal returns null for, only shows a toast
                // and leaves the config unchanged.
                OcrDealAbstract.api_type type = OcrDealAbstract.api_type.forName(itemTitle);//选择的Api类型
                if (type == null)
                {
                    XStackUtils.activity.getInstance().toast(SettingActivity.this.getString(R.string.api_not_exist) + ":" + itemTitle);
                }
                else
                {
                    if (OcrApiManager.forOcrDeal(type) == null)
                    {
                        XStackUtils.activity.getInstance().toast(SettingActivity.this.getString(R.string.api_unavailable) + ":" + itemTitle);
                    }
                    else
                    {
                        // Picking the type already configured does nothing. Otherwise args2, which
                        // is the row's subtitle view set in onItemClick before show, is updated
                        // with the new name before the config is written.
                        if (type != OcrApiManager.config.getApiType())
                        {
                            ((TextView) dialogView.args2).setText(type.name);
                            SettingActivity.resultAdapter.notifyDataSetChanged();
                            OcrApiManager.config.setApiType(type);
                            // Reads the config back, so the dialog's default selection matches
                            // what was stored.
                            dialogView.setDefaultSelect(OcrApiManager.config.getApiType() == null? null: OcrApiManager.config.getApiType().name);
                        }
                    }
                }
            }
        }
        
        /**
         * Deletes everything in the deal cache dir, then writes the size that remains into the
         * subtitle of the row at the stored position.
         */
        class ClearDealCacheClickListener implements android.content.DialogInterface.OnClickListener {
            private final int position;
            ClearDealCacheClickListener(int position) {
                this.position = position;
            }
            @Override
            public void onClick(DialogInterface p1, int p2)
            {
                EntryAdapter.Entry entry = SettingActivity.resultAdapter.get(position);
                XTool.delAllFile(MainActivity.getImageDealCacheDir().getAbsolutePath());
                entry.getTitle2View().setText(XFileTool.fileFormatSize(XTool.getDirLength(MainActivity.getImageDealCacheDir())));
                SettingActivity.resultAdapter.notifyDataSetChanged(); 
                XStackUtils.activity.getInstance().toast(SettingActivity.this.getString(R.string.clearok));
            }
        }
        
        class ClearScreenshotClickListener implements android.content.DialogInterface.OnClickListener {
            private final int position;
            ClearScreenshotClickListener(int position) {
                this.position = position;
            }
            @Override
            public void onClick(DialogInterface p1, int p2)
            {
                EntryAdapter.Entry entry = SettingActivity.resultAdapter.get(position);
                // listFiles returns null when the dir is missing or unreadable. The loop is
                // skipped then, but delAllFile and the size refresh still run.
                File[] listFiles = MainActivity.getScreenshotsDirPathFile().listFiles();
                if (listFiles != null) {
                    for (int i = 0, len =listFiles.length; i < len; i++)
                    {
                        File file = listFiles[i];
                        // Each file goes through ScreenshotsActivity.deletePic with this activity
                        // as context before the directory-wide delAllFile that follows.
                        ScreenshotsActivity.deletePic(SettingActivity.this, file.getAbsolutePath());
                    }
                }
                    XTool.delAllFile(MainActivity.getScreenshotsDirPathFile().getAbsolutePath());
                    entry.getTitle2View().setText(XFileTool.fileFormatSize(XTool.getDirLength(MainActivity.getScreenshotsDirPathFile())));

                    SettingActivity.resultAdapter.notifyDataSetChanged();
                    XStackUtils.activity.getInstance().toast(SettingActivity.this.getString(R.string.clearok));
            }
        }
        
        /**
         * Stores whether the chosen title equals the on string and updates the notification to
         * match.
         */
        class NotificationConfirmListener implements AlertDialogSingleSelectView.Confirm {
            private final String on;
            private final String off;
            private final AlertDialogSingleSelectView dialogView;
            NotificationConfirmListener(AlertDialogSingleSelectView dialogView, String on, String off) {
                this.dialogView = dialogView;
                this.on = on;
                this.off = off;
            }
        
            @Override
            public void confirm(String itemTitle) {
                ((TextView) dialogView.args2).setText(itemTitle);
                resultAdapter.notifyDataSetChanged();
                // The flag comes from a string comparison, so any title other than on counts as
                // off.
                OcrApiManager.config.setNotificationScreenshots(on.equals(itemTitle));
                // Choosing on always cancels first and then sets, so choosing on again re-posts
                // the notification, while off only cancels. Unlike the API dialog, this runs even
                // when the choice equals the current setting.
                if (on.equals(itemTitle)) {
                    MainActivity.cancelNotification(SettingActivity.this);
                    MainActivity.setNotification(SettingActivity.this);
                } else {
                    MainActivity.cancelNotification(SettingActivity.this);
                }
                dialogView.setDefaultSelect(OcrApiManager.config.notificationScreenshots() ? on: off);
            }
        }
        
        
        @Override
        public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4)
        {
            EntryAdapter adapter = SettingActivity.this.resultAdapter;
            EntryAdapter.Entry listViewItem = adapter.get(p3);
            // Each case builds a new dialog, and args2 receives the tapped row's subtitle view so
            // the confirm listener can rewrite it.
            switch (listViewItem.args)
            {
                case 0://api类型
                    AlertDialogSingleSelectView dialogView = new AlertDialogSingleSelectView(SettingActivity.this);

                    // Only these two API names are offered in the dialog.
                    dialogView.add(OcrDealAbstract.api_type.QQ.name);//添加可选择的内容名称
                    dialogView.add(OcrDealAbstract.api_type.SoGou.name);
                    // The default selection is null when no API type is set.
                    dialogView.setDefaultSelect(OcrApiManager.config.getApiType() == null? null: OcrApiManager.config.getApiType().name);//设置默认选择内容

                    dialogView.setButtonTitle(SettingActivity.this.getString(R.string.confirm));//按钮名称
                    dialogView.setOnClickListener(new ApiTypeConfirmListener(dialogView));//按钮接口
                    dialogView.args2 = listViewItem.getTitle2View();
                    dialogView.show();
                    break;
                case 1://清理缓存
                    AlertDialog.Builder bd =   new AlertDialog.Builder(SettingActivity.this);
                    bd.setTitle(SettingActivity.this.getString(R.string.confirmclear));
                    // p3 is the tapped position; the listener uses it on confirm to fetch the same
                    // row from the static adapter.
                    bd.setPositiveButton(SettingActivity.this.getString(R.string.confirm), new ClearDealCacheClickListener(p3));
                    bd.show();
                    break;
                case 2://清理截屏
                    AlertDialog.Builder bf =   new AlertDialog.Builder(SettingActivity.this);
                    bf.setTitle(SettingActivity.this.getString(R.string.confirmclear));
                    // The only button is confirm, so dismissing the dialog deletes nothing.
                    bf.setPositiveButton(SettingActivity.this.getString(R.string.confirm), new ClearScreenshotClickListener(p3));
                    bf.show();
                    break;
                case 3:
                    AlertDialogSingleSelectView dialogView3 = new AlertDialogSingleSelectView(SettingActivity.this);
                    
                    // The on and off strings are fetched once and handed to the listener, which
                    // compares the chosen title against them.
                    String on  = SettingActivity.this.getString(R.string.on);
                    String off = SettingActivity.this.getString(R.string.off);
                    dialogView3.add(on);
                    dialogView3.add(off);
                    dialogView3.setDefaultSelect(OcrApiManager.config.notificationScreenshots() ? on: off);//设置默认选择内容
                    dialogView3.setButtonTitle(SettingActivity.this.getString(R.string.confirm));//按钮名称
                    dialogView3.setOnClickListener(new NotificationConfirmListener(dialogView3, on, off));//按钮接口
                    dialogView3.args2 = listViewItem.getTitle2View();
                    dialogView3.show();
                    break;
            }
        }
    }
	@Override
	protected void onStart() {
		super.onStart();
		// Registers with the XStackUtils stack on every start, in addition to onCreate.
		XStackUtils.activity.getInstance().addActivity(this);
	}
    
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		ADRTLogCatReader.onContext(this, "com.aide.ui");
		super.onCreate(savedInstanceState);
        
		XStackUtils.activity.getInstance().addActivity(this);
		setContentView(R.layout.activity_setting);
        
		setTitle(R.string.setting);

        // As in SelectActivity, getUIHandler is called with its result unused before init.
        MainActivity.getUIHandler();
        MainActivity.init();
        
        {
            resultView = (ListView) this.findViewById(R.id.activitysettingListView1);

            ArrayList<EntryAdapter.Entry> list = new ArrayList<EntryAdapter.Entry>();
            // The adapter starts on an empty list and is cleared before rows are added, so each
            // onCreate builds all rows again.
            resultAdapter = new EntryAdapter(this, list/*空数组*/); 
            resultView.setAdapter(resultAdapter);
            resultAdapter.clear();

            {
                EntryAdapter.Entry entry0 = new EntryAdapter.Entry();
                // The args values 0 to 3 match the cases in onItemClick; below Lollipop only 0 and
                // 1 are added.
                entry0.args = 0;
                entry0.setLoadCompleteDeal(new ApiTypeEntryLoader());
                resultAdapter.add(entry0);
            }
            {
                EntryAdapter.Entry entry1 = new EntryAdapter.Entry();
                entry1.args = 1;
                entry1.setLoadCompleteDeal(new DealCacheEntryLoader());
                resultAdapter.add(entry1);
            }
            // The screenshot-cache and notification rows require LOLLIPOP (API 21) or later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                {
                    EntryAdapter.Entry entry2 = new EntryAdapter.Entry();
                    entry2.args = 2;
                    entry2.setLoadCompleteDeal(new ScreenshotCacheEntryLoader());
                    resultAdapter.add(entry2);
                }
                {
                    EntryAdapter.Entry entry3 = new EntryAdapter.Entry();
                    entry3.args = 3;
                    entry3.setLoadCompleteDeal(new NotificationEntryLoader());
                    resultAdapter.add(entry3);
                }
            }
            resultView.setOnItemClickListener(new SettingItemClickListener());

            // Tells the list view that the rows are ready, so it binds them and the loaders fill
            // in their subtitles.
            resultAdapter.notifyDataSetChanged();
        }
	}
}
