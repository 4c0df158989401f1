/*
 * Inflates a guide layout that holds a Lottie hand animation into this LinearLayout. When the view
 * leaves its window, it cancels that animation and drops the reference. All three constructors
 * funnel into the last one, so the inflate and the lookup happen however the view is built.
 */
package com.cyvorio.library.scanthing;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.sunyy.library.R;

public class OcrGuideView extends LinearLayout{

	private LottieAnimationView handAnimation;
	public OcrGuideView(Context context) {
		this(context, null, 0);
	}

	public OcrGuideView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OcrGuideView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		LayoutInflater.from(context).inflate(R.layout.ocr_guide_view_layout, this);
		handAnimation = (LottieAnimationView) findViewById(R.id.id_hand_ani);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The null check covers repeated detaches, because the field is cleared after the first
		// one.
		if (handAnimation != null) {
			handAnimation.cancelAnimation();
			handAnimation.destroyDrawingCache();
			handAnimation = null;
		}
	}
	
}
