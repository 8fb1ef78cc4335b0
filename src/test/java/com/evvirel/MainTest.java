package com.evvirel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.evvirel.core.AppSettings;
import com.evvirel.utils.MiscUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void mainOpensWithItsGrid() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		assertFalse(main.isFinishing());
		assertEquals("EvviRel", AppSettings.mailErrorAppName);
		TextView now = (TextView) main.findViewById(MiscUtils.getID("label_now"));
		assertEquals("Now", now.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(MiscUtils.getID("scroll_now")).getVisibility());
		assertNotNull(AppSettings.myGrid.facesCells[0][0].get(0));
	}
}
