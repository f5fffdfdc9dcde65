/*
 * Runs the picture viewer over marks passed in the launching intent, with a popup toolbar.
 * onCreate reads the start position, the mark list and the caller name from the intent and sets up
 * the popup toolbar, which also becomes the inherited toolbar field. It then builds a
 * PictureDataSource over the marks, clamps the position and hands both to setPhotos. The menu key
 * toggles the toolbar and the back key hides it while it is showing. updateToolbar picks a layout
 * by orientation and binds the toolbar items to one shared listener, at creation and on every
 * configuration change.
 */
package com.garverix;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import com.garverix.data.PictureDataSource;
import com.garverix.view.PopupToolbar;

import java.util.ArrayList;

public class PictureViewExtendActivity extends PictureViewActivity {
    /**
     * Raw list taken from the "MarkList" extra; it is the only input to the PictureDataSource
     * built in onCreate and is dropped in onDestroy.
     */
    private ArrayList markList = null;
    private PictureDataSource dataSource = null;
    private String callerName = null;

    private final int mode = 1;
    private StringBuilder messageBuilder = null;
    PopupToolbar popupToolbar = null;

    /**
     * One listener object serves every toolbar item; it is built at field initialisation, so it
     * already exists when onCreate first calls updateToolbar.
     */
    private View.OnClickListener toolbarClickListener = new PictureToolbarClickListener(this);

    public PictureViewExtendActivity(){
        super();
        // The static reference is set at construction rather than in onCreate, and onDestroy
        // clears it.
        activeInstance = this;
    }

    private static PictureViewExtendActivity activeInstance = null;

    @Override
    protected void onDestroy() {
        logDebug("ViewExtend->onDestroy");
        // dataSource is only created in onCreate, so this teardown relies on onCreate having
        // completed.
        dataSource.close();
        dataSource = null;
        markList = null;
        activeInstance = null;

        super.onDestroy();
        // The popup toolbar is released after the superclass teardown has run.
        popupToolbar.release();
    }

    //Key event dispatch
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            logDebug("ViewExtend->dispatchKeyEvent");
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // Back is consumed only while the popup is up, so the first press hides the
                    // toolbar and a later press reaches the superclass.
                    if(popupToolbar.isShowing()) {
                        popupToolbar.hide(true);
                        return true;
                    }
                    break;
                default:break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu key acts as a toolbar toggle, and returning false tells the framework not to
        // show an options menu.
        if(popupToolbar.isShowing())
            popupToolbar.hide(true);
        else
            popupToolbar.show(true);
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int position = intent.getIntExtra("Position",0);
        markList = intent.getParcelableArrayListExtra("MarkList");
        callerName = intent.getStringExtra("CallerName");
        logDebug("ViewExtend->onCreate->mCallerNmae:" + callerName);

        // The chained assignment makes the inherited toolbar field and popupToolbar refer to the
        // same view.
        toolbar = popupToolbar = (PopupToolbar)findViewById(R.id.poptb_pictureview);
        popupToolbar.setLayout(this, R.layout.picture_popuptoolbar_toolbar);
        popupToolbar.setEventListener(new PictureViewCallback(this));
        popupToolbar.setVisibility(View.VISIBLE);
        // Runs after the portrait setLayout above, so in landscape the land layout replaces it
        // before init runs.
        updateToolbar();
        popupToolbar.init(this, R.layout.picture_popuptoolbar_toolbar);

        dataSource = new PictureDataSource(getContentResolver(), markList);

        // Clamps the position into the data source's range. With 5 items, 7 becomes 4 and -2
        // becomes 0. With an empty source, count - 1 is -1, so the position becomes -1.
        if(position < 0) position = 0;
        else if(position >= dataSource.getCount() - 1)
            position = dataSource.getCount() - 1;
        setPhotos(dataSource, position);
    }

    private void updateToolbar(){
        //Screen direction
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            popupToolbar.setLayout(this, R.layout.picture_popuptoolbar_toolbar_land);
        }
        else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            popupToolbar.setLayout(this, R.layout.picture_popuptoolbar_toolbar);
        }
        // Item listeners are bound after each setLayout call, so the items of whichever layout was
        // just chosen all use toolbarClickListener.
        popupToolbar.setOnItemClickListener(R.id.rl_toolbar_returnmap, toolbarClickListener);
        popupToolbar.setOnItemClickListener(R.id.rl_toolbar_delete, toolbarClickListener);

        popupToolbar.setOnItemClickListener(R.id.rl_toolbar_note, toolbarClickListener);
        popupToolbar.setOnItemClickListener(R.id.rl_toolbar_slide, toolbarClickListener);

        popupToolbar.setOnItemClickListener(R.id.rl_toolbar_share, toolbarClickListener);
        popupToolbar.setOnItemClickListener(R.id.rl_toolbar_leftrotate, toolbarClickListener);
        popupToolbar.setOnItemClickListener(R.id.rl_toolbar_rightrotate, toolbarClickListener);

        popupToolbar.setOnItemClickListener(R.id.rl_toolbar_mode, toolbarClickListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logDebug("ViewExtend->onConfigurationChanged111");
        // The toolbar layout is switched before the superclass handles the new configuration.
        updateToolbar();
        super.onConfigurationChanged(newConfig);
    }
}
