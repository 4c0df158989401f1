/*
 * Inflates its layout into this RelativeLayout and then looks up two LinearLayout containers and a
 * mark icon. The lookups must follow the inflate, because findViewById only finds views already
 * added under this layout.
 */
package com.cyvorio.library.scanthing;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sunyy.library.R;

public class NewCheckView extends RelativeLayout{
	
	private LinearLayout rootBack;
	private LinearLayout rootBack2;
	private ImageView markIcon;
	
	public NewCheckView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The two-argument constructor delegates here with style 0, so both paths inflate the layout
	 * and set the fields.
	 */
	public NewCheckView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		LayoutInflater.from(context).inflate(R.layout.layout_new_check_view, this);
		rootBack = (LinearLayout) findViewById(R.id.id_root_back);
		rootBack2 = (LinearLayout) findViewById(R.id.id_root_back_2);
		markIcon = (ImageView) findViewById(R.id.id_mark_iv);
	}
	
	/**
	 * Passing true shows the ocr_wrong drawable and false shows ocr_right.
	 */
	public void setMarkIcon(boolean isWrong){
		if (isWrong)
			markIcon.setImageResource(R.drawable.ocr_wrong);
		else
			markIcon.setImageResource(R.drawable.ocr_right);
	}
	
}
