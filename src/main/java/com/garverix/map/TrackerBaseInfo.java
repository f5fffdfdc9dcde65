/*
 * A LinearLayout that inflates the base info panel and fills a 3 by 3 grid of TextViews. Slots are
 * numbered row × 3 + column: 0 to 2 are the names, 3 to 5 the values and 6 to 8 the units, each in
 * left, centre, right order. The left, centre and right setters write one column each and skip
 * null arguments, which leaves the old text in place. The static instance points at the most
 * recently constructed panel.
 */
package com.garverix.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garverix.App;
import com.garverix.R;
import com.garverix.utils.LogCategory;

/**
 * TrackerBaseInfo
 * 
 * 基础数据信息面板
 * 
 */
public class TrackerBaseInfo extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener,
		View.OnTouchListener {

	/**
	 * Null until a panel is inflated; each new construction replaces it.
	 */
	private static TrackerBaseInfo instance = null;

	// 三行显示数据（共三列）
	private TextView[] valueViews = null;
	// 数据显示View 的 id
	private int[] valueViewIds = new int[] {
			R.id.map_tv_left_dialog_name, R.id.map_tv_center_dialog_name, R.id.map_tv_right_dialog_name,
			R.id.map_tv_left_dialog_values, R.id.map_tv_center_dialog_vlaues, R.id.map_tv_right_dialog_values,
			R.id.map_tv_left_dialog_unit, R.id.map_tv_center_dialog_unit, R.id.map_tv_right_dialog_unit };

	/**
	 * Loaded into buttonDrawables at the same positions by loadButtonDrawables.
	 */
	private int[] buttonDrawableIds = new int[] {
			R.drawable.btn_follow_on, R.drawable.btn_follow_off
	};

	private Drawable[] buttonDrawables = null;

	private Context context = null;

	/**
	 * Stays -1 until findValueViews runs, which makes setValueText write nothing before then.
	 */
	private int valueCount = -1; // valueViews 的大小

	
	// root view
	private View rootView = null;

	public TrackerBaseInfo(Context context, AttributeSet attrs) {
		super(context, attrs);

		logDebug("--TrackerBaseInfo---init--");

		instance = this; // 设置实例
		this.context = context;

		// With a root and attachToRoot set to true, inflate returns this view itself, so rootView
		// is the panel and setInfoVisible hides the whole control.
		rootView = LayoutInflater.from(this.context).inflate(R.layout.map_base_info, this, true);
		rootView.setOnClickListener(this);

		// load drawables
		loadButtonDrawables();

		// find value views
		findValueViews();

		logDebug("---TrackerBaseInfo-----");
	}

	public static TrackerBaseInfo getInstance() {
		return instance;
	}

	/**
	 * 设置显示值的TextView（判断是否越界）
	 * 
	 * @param index
	 * @param text
	 */
	private void setValueText(int index, String text) {
		// The upper bound is the number of found views (9), so slots 0 to 8 are written and
		// anything higher is ignored.
		if (-1 <= index && valueCount > index) {
			valueViews[index].setText(text);
		}
	}

	private static void logDebug(String message) {
		App.getInstance().getLogger().debug(LogCategory.TrackMapActivity, message);
	}

	/**
	 * 加载按钮图片
	 */
	private void loadButtonDrawables() {
		int length = buttonDrawableIds.length;

		buttonDrawables = new Drawable[length];

		for (int i = 0; i < length; ++i) {
			buttonDrawables[i] = context.getResources().getDrawable(buttonDrawableIds[i]);
		}
	}

	/**
	 * 获取显示的TextView
	 */
	private void findValueViews() {
		valueCount = valueViewIds.length;
		valueViews = new TextView[valueCount];

		for (int i = 0; i < valueCount; ++i) {
			// The views follow the order of valueViewIds, which defines the slot numbers the
			// setters use.
			valueViews[i] = (TextView) rootView.findViewById(valueViewIds[i]);
		}
	}

	/**
	 * 设置左侧显示值
	 */
	public final void setLeftValues(String name, String values, String unit) {
		if (null != name) {
			// Slots 0, 3 and 6 form the left column.
			setValueText(0, name);
		}

		if (null != values) {
			setValueText(3, values);
		}

		if (null != unit) {
			setValueText(6, unit);
		}
	}

	public final void setInfoVisible(boolean visible) {
		// INVISIBLE keeps the panel's layout space, so nearby views do not shift.
		rootView.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	/**
	 * 设置右侧显示值
	 */

	public final void setRightValues(String name, String values, String unit) {
		if (null != name) {
			// Slots 2, 5 and 8 form the right column.
			setValueText(2, name);
		}

		if (null != values) {
			setValueText(5, values);
		}

		if (null != unit) {
			setValueText(8, unit);
		}
	}

	/**
	 * 设置中间的值
	 */
	public final void setCenterValues(String name, String values, String unit) {
		if (null != name) {
			// Slots 1, 4 and 7 form the centre column.
			setValueText(1, name);
		}

		if (null != values) {
			setValueText(4, values);
		}

		if (null != unit) {
			setValueText(7, unit);
		}
	}

	@Override
	public void onClick(View btnPressed) {
		// Clicks reach here through the listener that the constructor set on rootView.
		switch (btnPressed.getId()) {
		case R.id.map_lin_base_info:
			// 暂无页面跳转
			Intent it = new Intent();
			it.setAction("android.settings.pref_show_screen");
			break;

		default:
			break;
		}
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning false leaves the touch event for other handlers.
		return false;
	}
}
