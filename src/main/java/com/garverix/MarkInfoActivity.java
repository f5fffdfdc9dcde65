/*
 * Shows the details of one mark, which is a MarkExtend, a PhotoMark or a WayMark, and lets the
 * user edit and save its remark. start stores an ExpanderListener in a static field and launches
 * the screen; onCreate closes at once without one, and otherwise binds the views and calls the
 * listener's onActivityCreated so that it can choose a mark through one of the showMark overloads.
 * The current mark is fixed by markType together with the one non-null mark field, and every other
 * method branches on that through isMarkExtend, isPhotoMark and isWayMark. Steps that would drop
 * an unsaved remark go through handleAction, which records pendingAction and asks in a dialog;
 * saveRemark and performPendingAction then carry the step out.
 */
package com.garverix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garverix.data.MarkExtend;
import com.garverix.data.PhotoMark;
import com.garverix.data.TrackMark;
import com.garverix.data.WayMark;
import com.garverix.utils.AddressResolver;
import com.garverix.utils.LogCategory;
import com.garverix.view.ConfirmDialog;
import com.garverix.view.PopupToolbar;

public class MarkInfoActivity
  extends Activity
{
  /**
   * Set by the constructor and cleared by closeActivity and onDestroy, so it stays null after the
   * screen has closed and callers must check it.
   */
  private static MarkInfoActivity instance = null;
	public static MarkInfoActivity getInstance()
	{
		return instance;
	}

	/**
	 * startActivity returns before the new activity's onCreate runs, so setting listener
	 * afterwards still reaches onCreate. FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in
	 * the task and clears the activities above it.
	 */
	public static void start(Context ctx, ExpanderListener l) {
	  Intent i = new Intent();
	  i.setClass(ctx, MarkInfoActivity.class);
	  i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  ctx.startActivity(i);

	  listener = l;
	}
	
	/**
	 * Static, so one listener serves whichever instance is open; each call to start replaces it.
	 */
	static ExpanderListener listener = null;
	
	public MarkInfoActivity()
	{
		super();

		instance = this;
	}

	/**
	 * Time after the last touch before hideButtonsTask hides the switcher buttons.
	 */
	private final int hideDelayMillis = 2000;
	
  /**
   * Recorded by handleAction before the save dialog opens and read by performPendingAction once
   * the dialog is answered.
   */
  MarkInfoAction pendingAction = null;

  private ImageView typeIcon;
  ImageView queryAddressIcon;
  private TextView timeText;
  private TextView distanceText;
  private TextView distanceUnitText;
  private TextView altitudeText;
  private TextView accuracyText;
  private TextView longitudeText;
  private TextView latitudeText;
  TextView addressText;
  EditText remarkEdit;
  Button leftSwitcher;
  Button rightSwitcher;


	private String markType = null;
  MarkExtend markExtend = null;
  PhotoMark photoMark = null;
  WayMark wayMark = null;

  /**
   * Whether each switcher button may be shown, set by showMark and applied in
   * showButtonsTemporarily.
   */
  boolean leftButtonVisible = false;
  boolean rightButtonVisible = false;

  AddressResolver addressQuery = null;
	private ImageView readOnlyIcon;
  Handler handler = null;
  boolean inReadOnlyMode = false;
	
  private View.OnClickListener clickListener = new ButtonClickListener(this);
  
  private Runnable hideButtonsTask = new HideButtonsTask(this);
  
  Runnable hideTask = new MarkInfoHideTask(this);
  
  /**
   * A kind counts as current only when markType names it and its field is non-null; after
   * showMark(PhotoMark) only isPhotoMark is true, and before any showMark all three are false.
   */
  final boolean isMarkExtend() 
  {
    return markType != null && markExtend != null ? markType.equals("MarkExtend") : false;
  }
  
  final boolean isPhotoMark() 
  {
    return markType != null && photoMark != null ? markType.equals("PhotoMark") : false;
  }
  
  final boolean isWayMark() 
  {
    return markType != null && wayMark != null ? markType.equals("WayMark") : false;
  }
  
  /**
   * With no current mark none of the branches matches and nothing is stored.
   */
  final void saveMark() 
  {
    if (isMarkExtend())
      MarkExtend.save(this, markExtend);
    else
    if (isPhotoMark())
      PhotoMark.save(this, photoMark);
    else
    if (isWayMark())
      WayMark.save(this, wayMark);
  }
  
  /** Takes the edited remark into the current mark, stores it and continues with the pending action. */
  void saveRemark()
  {
    if (isMarkExtend())
      markExtend.setRemark(remarkEdit.getText().toString());
    else
    if (isPhotoMark())
      photoMark.setRemark(remarkEdit.getText().toString());
    else
    if (isWayMark())
      wayMark.setRemark(remarkEdit.getText().toString());

    saveMark();
    // Passes true so that a pending READONLY_ON or RETURN_MAP does not reload the views, since the
    // remark just saved already matches the editor.
    performPendingAction(true);
  }
  
  /**
   * Leaving read-only mode takes effect at once. Entering it with an unsaved remark opens the save
   * question with READONLY_ON instead; without changes the editor is locked straight away.
   */
  final void toggleReadOnly()
  {
    if (this.inReadOnlyMode)
    {
      remarkEdit.setFocusable(true);
      remarkEdit.setFocusableInTouchMode(true);
      remarkEdit.setLongClickable(true);
      remarkEdit.requestLayout();
      readOnlyIcon.setImageResource(R.drawable.edit_ic_minimized_pressed);

      inReadOnlyMode = false;
    }
    else
    if (hasChanges())
    {
      handleAction(MarkInfoAction.READONLY_ON);
    }
    else
    {
      remarkEdit.setFocusable(false);
      remarkEdit.setFocusableInTouchMode(false);
      remarkEdit.setLongClickable(false);
      readOnlyIcon.setImageResource(R.drawable.edit_ic_minimized_normal);

      inReadOnlyMode = true;
    }
  }
  
private PopupToolbar toolbar;
  
  /**
   * The MarkExtend layout gets no delete item; the other two kinds register one. The return, save
   * and back items are registered for every kind, and the views are refreshed last so they show
   * the new mark.
   */
  private void setupToolbar()
  {
    if (isMarkExtend())
    {
      toolbar.setLayout(this, R.layout.markextend_popuptoolbar_toolbar);
    }
    else
    {
      toolbar.setLayout(this, R.layout.markinfo_popuptoolbar_toolbar);
      toolbar.setOnItemClickListener(R.id.rl_toolbar_delete, clickListener);
    }
    
    toolbar.setOnItemClickListener(R.id.rl_toolbar_returnmap, clickListener);
    toolbar.setOnItemClickListener(R.id.rl_toolbar_save, clickListener);
    toolbar.setOnItemClickListener(R.id.rl_toolbar_back, clickListener);
    
    toolbar.show(true);

    updateInfoViews();
  }
	
	/**
	 * Compares the editor text with the stored remark; a null stored remark counts as a change,
	 * because String.equals(null) is false. With no current mark it returns false.
	 */
	final boolean hasChanges() 
	{
    if (isMarkExtend())
    {
      if (!remarkEdit.getText().toString().equals(markExtend.getRemark()))
        return true;
    }
    else
    if (isPhotoMark())
    {
      if (!remarkEdit.getText().toString().equals(photoMark.getRemark()))
        return true;
    }
    else
    if (isWayMark())
    {
      if (!remarkEdit.getText().toString().equals(wayMark.getRemark()))
        return true;
    }
    
     return false;
	}
  
  /**
   * With unsaved changes it asks first and comes back here through performPendingAction. Otherwise
   * it closes this screen, then selects the mark in the list when the marks page is current, or
   * switches to the map page and focuses the mark there.
   */
  final void returnToMap()
  {
    if (hasChanges())
    {
      handleAction(MarkInfoAction.RETURN_MAP);
    }
    else
    {
      TrackMark m = null;
      
      if (isMarkExtend())
        m = markExtend;
      else
      if (isPhotoMark())
        m = photoMark;
      else
      if (isWayMark())
        m = wayMark;

      if (m != null)
      {
        closeActivity();
        
        if (MainActivity.getInstance().getCurrentPage() == PageType.MARKS)
        {
          MarkActivity.getInstance().selectMark(m);
        }
        else
        {
          MainActivity.getInstance().showPage(PageType.MAP);
          TrackMapActivity.getInstance().focusMark(m);
        }
      }
    }
  }  
  
  /**
   * Fills every detail view from the current mark, and returns without touching any view when no
   * mark is current.
   */
  private void updateInfoViews()
  {
      
    TrackMark mark;
    String address;
    int addressStatus;
    String remark;
    
    if (isMarkExtend())
    {
      mark = markExtend;
      addressStatus = markExtend.getAddressStatus();
      address = markExtend.getAddress();
      remark = markExtend.getRemark();

      // Types 1 and 5 share the start icon; any other type value leaves the previous icon in
      // place.
      switch (mark.getType())
      {
      case 1:
        typeIcon.setImageResource(R.drawable.mark_start_flag_img_h);
        break;
      case 2:
        typeIcon.setImageResource(R.drawable.mark_end_flag_img_h);
        break;
      case 4:
        typeIcon.setImageResource(R.drawable.mark_pause_flag_img_h);
        break;
      case 5:
        typeIcon.setImageResource(R.drawable.mark_start_flag_img_h);
        break;
      }
    }
    else
    if (isPhotoMark())
    {
      mark = photoMark;
      addressStatus = photoMark.getAddressStatus();
      address = photoMark.getAddress();
      remark = photoMark.getRemark();
      typeIcon.setImageResource(R.drawable.mark_photo_flag_img_h);
    }
    else
    if (isWayMark())
    {
      mark = wayMark;
      addressStatus = wayMark.getAddressStatus();
      address = wayMark.getAddress();
      remark = wayMark.getRemark();
      typeIcon.setImageResource(R.drawable.mark_way_flag_img_h);
    }
    else
    {
      return;
    }
      
    timeText.setText(mark.formatTime(App.getDateFormat() + " HH:mm"));

    // Distances above 1000 m are shown in km: 2345.6 becomes "2.35" km, while exactly 1000 stays
    // "1000.00" m.
    if (mark.getDistance() > 1000)
    {
      distanceText.setText(String.format("%.2f", mark.getDistance()/1000));
      distanceUnitText.setText(" km");
    }
    else
    {
      distanceText.setText(String.format("%.2f", mark.getDistance()));
      distanceUnitText.setText(" m");
    }

    altitudeText.setText(String.format("%.2f", mark.getAltitude()));
    // Accuracy is shown without decimals, so 7.6 becomes "8".
    accuracyText.setText(String.format("%.0f", mark.getAccuracy()));
    longitudeText.setText(mark.getLongitudeText());
    latitudeText.setText(mark.getLatitudeText());
    remarkEdit.setText(remark);

      // address status: 1 resolved, 2 failed, 3 query running, otherwise no address
      switch (addressStatus)
      {
      // Statuses -1, 0 and 4 all show the no-address text together with the query icon; any value
      // not listed leaves both views unchanged.
      case -1:
      case 0:
      case 4:
        queryAddressIcon.setVisibility(View.VISIBLE);
        addressText.setText(getString(R.string.markinfo_no_address));
        break;
      case 1:
        queryAddressIcon.setVisibility(View.GONE);
        addressText.setText(address);
        break;
      case 2:
        queryAddressIcon.setVisibility(View.VISIBLE);
        addressText.setText(getString(R.string.track_popup_get_address_error));
        break;
      case 3:
        queryAddressIcon.setVisibility(View.GONE);
        addressText.setText(getString(R.string.track_popup_get_address_waiting));
        break;
      }
  } 

  /** Starts an address lookup for the current mark unless it is already resolved or running. */
  void queryAddress()
  {
    double latitude;
    double longitude;
    int addressStatus;
    String address;

    if (isMarkExtend())
    {
      addressStatus = markExtend.getAddressStatus();
      latitude = markExtend.getLatitude();
      longitude = markExtend.getLongitude();
      address = markExtend.getAddress();
    }
    else
    if (isPhotoMark())
    {
      addressStatus = photoMark.getAddressStatus();
      latitude = photoMark.getLatitude();
      longitude = photoMark.getLongitude();
      address = photoMark.getAddress();
    }
    else
    {
      if (!isWayMark())
        return;
      addressStatus = wayMark.getAddressStatus();
      latitude = wayMark.getLatitude();
      longitude = wayMark.getLongitude();
      address = wayMark.getAddress();
    }

    // Any status other than 1 and 3, for example 2 after a failed lookup, starts a new query. The
    // resolver is created on first use and reused after that.
    if (addressStatus != 1 && addressStatus != 3)
    {
      if (addressQuery == null)
        addressQuery = new AddressResolver(this);
      // Longitude is passed before latitude, and the result is delivered to AddressResultListener.
      addressQuery.requestAddress(longitude, latitude, new AddressResultListener(this));
    }
    else
    if (addressStatus == 1)
    {
      addressText.setText(address);
    }
    else
    {
      addressText.setText(getString(R.string.track_popup_get_address_waiting));
    }
  }

  /**
   * The action is stored before the dialog is built so that the dialog's listeners can run it. If
   * create returns null, no dialog appears and the action just stays recorded.
   */
  final void handleAction(MarkInfoAction action)
  {
    pendingAction = action;
    
    ConfirmDialog dialog = ConfirmDialog.create("QUESTION_SAVE", this);
    if (dialog != null)
    {
      dialog.setTitle(R.string.pub_confirm);
      dialog.setMessage(R.string.markinfo_save_confirm);
      dialog.setMessageGravity(Gravity.CENTER_HORIZONTAL);
      dialog.setPositiveButton(R.string.pub_yes, new MarkInfoActionListener(this, dialog));
      dialog.setSecondListener(new MarkInfoSecondActionListener(this, dialog));
      dialog.setNegativeButton(R.string.pub_cancel, new MarkInfoCancelListener(this, dialog));
      dialog.show();
    }
    
  }

  /**
   * Asks before deleting the current mark; what happens on confirm is left to
   * MarkInfoDeleteListener.
   */
  void confirmDelete()
  {
    ConfirmDialog dialog = ConfirmDialog.create("DELETE_MARK", this);
    if (dialog != null)
    {
      dialog.setTitle(R.string.pub_confirm);
      dialog.setMessage(getResources().getString(R.string.markinfo_delete_confirm));
      // Centres the delete message, while the save question above is only centred horizontally.
      dialog.setMessageGravity(Gravity.CENTER);
      dialog.setPositiveButton(R.string.pub_confirm, new MarkInfoDeleteListener(this, dialog));
      dialog.setNegativeButton(R.string.pub_cancel, new MarkInfoDismissListener(this, dialog));
      dialog.show();
    }
  }

private static void logAction(String action)
  {
    App.getInstance().getLogger()
      .debug(LogCategory.MarkInfoActivity, action);
  }

  /**
   * With skipRedisplay false, READONLY_ON and RETURN_MAP first reload the views from the stored
   * mark, which drops the unsaved editor text. For RETURN_MAP this brings the editor in line with
   * the stored remark before returnToMap checks for changes again.
   */
  final void performPendingAction(boolean skipRedisplay)
  {
    if (pendingAction != null)
    {
      switch (pendingAction)
      {
      case CLOSE_ACTIVITY:
        closeActivity();
        break;
      case TOOLBAR_SAVE:
        // The save itself happened in saveRemark; this step only confirms it with a toast.
        Toast.makeText(this, R.string.trackinfo_saved, Toast.LENGTH_SHORT).show();
        break;
      case PREV_MARK:
        if (listener != null)
          listener.onPreviousMark();
          break;
      case NEXT_MARK:
        if (listener != null)
          listener.onNextMark();
        break;
      case READONLY_ON:
        if (!skipRedisplay)
            updateInfoViews();
        remarkEdit.setFocusable(false);
        remarkEdit.setFocusableInTouchMode(false);
        remarkEdit.setLongClickable(false);
        readOnlyIcon.setImageResource(R.drawable.edit_ic_minimized_normal);
     
        inReadOnlyMode = true;
        break;
      case RETURN_MAP:
        if (!skipRedisplay)
            updateInfoViews();
        returnToMap();
        break;
      }
    }
  }

  /**
   * Removing both hide tasks before posting again means every touch restarts the 2-second timer. A
   * disallowed switcher becomes INVISIBLE, not GONE, so it keeps its space in the layout.
   */
  private void showButtonsTemporarily()
  {
    handler.removeCallbacks(hideTask);
    handler.removeCallbacks(hideButtonsTask);
    
    if (!leftButtonVisible)
    {
      leftSwitcher.setVisibility(View.INVISIBLE);
    }
    else
    {
      leftSwitcher.setVisibility(View.VISIBLE);
    }

    if (!rightButtonVisible)
    {
      rightSwitcher.setVisibility(View.INVISIBLE);
    }
    else
    {
      rightSwitcher.setVisibility(View.VISIBLE);
    }

    handler.postDelayed(hideButtonsTask, hideDelayMillis);
  }
  
  private SharedPreferences prefs;
  
  
  
  /**
   * A null mark is ignored. Otherwise the other two kinds' fields are cleared so that only this
   * kind counts as current.
   */
  public final void showMark(MarkExtend m, boolean leftButtonVisible, boolean rightButtonVisible)
  {
    if (m != null)
    {
      markType = "MarkExtend";
      markExtend = m;
      photoMark = null;
      wayMark = null;
      
      this.leftButtonVisible = leftButtonVisible;
      this.rightButtonVisible = rightButtonVisible;

      setupToolbar();
    }
  }
  
  public final void showMark(PhotoMark m, boolean leftButtonVisible, boolean rightButtonVisible)
  {
    if (m != null)
    {
      markType = "PhotoMark";
      markExtend = null;
      photoMark = m;
      wayMark = null;
      
      this.leftButtonVisible = leftButtonVisible;
      this.rightButtonVisible = rightButtonVisible;

      setupToolbar();
    }
  }
  
  public final void showMark(WayMark m, boolean leftButtonVisible, boolean rightButtonVisible)
  {
    if (m != null)
    {
      markType = "WayMark";
      markExtend = null;
      photoMark = null;
      wayMark = m;
      
      this.leftButtonVisible = leftButtonVisible;
      this.rightButtonVisible = rightButtonVisible;

      setupToolbar();
    }
  }
  
  /**
   * Clears instance right after finish, so getInstance returns null at once instead of only after
   * onDestroy.
   */
  public final void closeActivity()
  {
    logAction("closeActivity");
    finish();

    instance = null;
  }
	
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    logAction("onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mark_info);

    prefs = getSharedPreferences("SysParam", Context.MODE_PRIVATE);
    
    // Without a listener there is nothing to pick a mark, so the screen closes before any view is
    // bound.
    if (listener == null)
    {
      closeActivity();
    }
    else 
    {
      handler = new Handler();

      typeIcon = (ImageView) findViewById(R.id.iv_markinfo_type);
      readOnlyIcon = (ImageView) findViewById(R.id.iv_markinfo_readonly);
      readOnlyIcon.setOnClickListener(clickListener);
      queryAddressIcon = (ImageView) findViewById(R.id.iv_markinfo_queryaddr);
      queryAddressIcon.setOnClickListener(clickListener);
      
      timeText= (TextView) findViewById(R.id.tv_markinfo_time);
      distanceText = (TextView) findViewById(R.id.tv_markinfo_distance);
      distanceUnitText = (TextView) findViewById(R.id.tv_markinfo_distance_unit);
      altitudeText = (TextView) findViewById(R.id.tv_markinfo_altitude);
      accuracyText = (TextView) findViewById(R.id.tv_markinfo_accuracy);
      longitudeText = (TextView) findViewById(R.id.tv_markinfo_longitude);
      latitudeText = (TextView) findViewById(R.id.tv_markinfo_latitude);
      addressText = (TextView) findViewById(R.id.tv_markinfo_address);
      remarkEdit = (EditText) findViewById(R.id.et_markinfo_remark);
      toolbar = (PopupToolbar) findViewById(R.id.poptb_trackinfo);
      // Starts with the MarkExtend toolbar layout; setupToolbar sets the real layout once a mark
      // is shown.
      toolbar.init(this, R.layout.markextend_popuptoolbar_toolbar);
      
      leftSwitcher = (Button) findViewById(R.id.bt_markinfo_switcher_left);
      rightSwitcher = (Button) findViewById(R.id.bt_markinfo_switcher_right);
      
      leftSwitcher.setOnClickListener(clickListener);
      rightSwitcher.setOnClickListener(clickListener);
      
      // Called only after every view and click listener is bound, so a showMark call from the
      // listener can fill the views.
      listener.onActivityCreated();

      boolean bubbleReadonlyClose = prefs.getBoolean("MarkInfoReadOnlyClosePrompt", true);

      // inReadOnlyMode is still false here, so this locks the editor, unless a remark edited
      // during onActivityCreated makes hasChanges open the save question instead.
      toggleReadOnly();

      showButtonsTemporarily();
    }
  }

  @Override
  protected void onDestroy()
  {
    logAction("onDestroy");
    photoMark = null;
    markExtend = null;
    wayMark = null;
    // Clears the static instance too, for the case where the screen ends without closeActivity.
    instance = null;
    super.onDestroy();
  }

	
  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    boolean handled = false;
    
    if ((event.getAction() == KeyEvent.ACTION_DOWN)
        && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
      if (hasChanges())
      {
        handleAction(MarkInfoAction.CLOSE_ACTIVITY);
        handled = true;
      }
    }

    return handled 
      ? true
      : super.dispatchKeyEvent(event);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent ev)
  {
    // Any touch shows the switchers again and restarts their hide timer, and then the default
    // handling runs.
    showButtonsTemporarily();
    return super.onTouchEvent(ev);
  }

  

}
