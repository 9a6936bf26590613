package com.cymelia.gsdcysdvcytccft;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Finds (and stores in static fields of TextureSize) the maximum texture size the
 * hardware accelerated canvas can support, on the first draw.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default; this forces one draw so the canvas limits can be
		// read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= 14 && canvas.isHardwareAccelerated()) {
			TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
			TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Measure once, then stop drawing. A software canvas leaves TextureSize unchanged.
		setWillNotDraw(true);
	}
}
