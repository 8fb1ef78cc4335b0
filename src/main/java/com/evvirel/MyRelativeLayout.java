package com.evvirel;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The "now" column's container: after each layout pass it reports its width, which is the size
 * of one face, to Main.
 */
public class MyRelativeLayout extends RelativeLayout {
	public Main caller;

	public MyRelativeLayout(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(final int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Zero widths, from a layout not yet measured or hidden, are never reported, and nothing
		// is reported without a caller.
		if (caller != null && w > 0) {
			// Posted so that the new sizes are laid out after the current layout pass.
			post(new Runnable() {
				public void run() {
					caller.onScrollSizeChange(w);
				}
			});
		}
	}
}
