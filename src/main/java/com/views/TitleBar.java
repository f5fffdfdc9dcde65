/*
 * A FrameLayout title bar whose content comes from a layout inflated into it at run time; the
 * setters then look up a left button, a right button and a title text by id and change them. Call
 * inflateLayout first, because until a layout holding those ids is attached, each lookup returns
 * null and the setter does nothing.
 */
package com.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garverix.R;

public class TitleBar extends FrameLayout {

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void inflateLayout(int layout) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Passing true attaches the inflated views as children of this bar, which lets the later
		// findViewById calls reach them.
		inflater.inflate(layout, this, true);
	}

	/**
	 * 设置左边按钮的监听器
	 * 
	 * @param l
	 */
	public final void setLeftClickListener(View.OnClickListener l) {
		// The button is looked up on every call, and a layout lacking this id is skipped silently.
		Button left = (Button) findViewById(R.id.bt_titlebar_left);
		if (left != null)
			left.setOnClickListener(l);
	}

	/**
	 * 设置左边按钮的背景图片
	 * 
	 * @param resid
	 */
	public final void setLeftBackground(int resid) {
		Button left = (Button) findViewById(R.id.bt_titlebar_left);
		if (left != null)
			left.setBackgroundResource(resid);
	}

	/**
	 * 设置右边按钮的监听器
	 * 
	 * @param l
	 */
	public final void setRightClickListener(View.OnClickListener l) {
		Button right = (Button) findViewById(R.id.bt_titlebar_right);
		if (right != null)
			right.setOnClickListener(l);
	}

	/**
	 * 设置右边按钮的可见性
	 * 
	 * @param visibility
	 */
	public final void setRightVisibility(int visibility) {
		Button right = (Button) findViewById(R.id.bt_titlebar_right);
		if (right != null)
			right.setVisibility(visibility);
	}

	/**
	 * 设置右边按钮的背景图片
	 * 
	 * @param resid
	 */
	public final void setRightBackground(int resid) {
		Button right = (Button) findViewById(R.id.bt_titlebar_right);
		if (right != null)
			right.setBackgroundResource(resid);
	}

	/**
	 * 设置标题栏的标题文字
	 * 
	 * @param resid
	 */
	public final void setTitleText(int resid) {
		// The int goes to setText as a string resource id, not as a number to show.
		TextView title = (TextView) findViewById(R.id.tv_titlebar_title);
		if (title != null)
			title.setText(resid);
	}
}
