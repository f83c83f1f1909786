package com.pelrolix.hong_kong_british_free;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void flagStartShowsTitleAndButtons() {
		FlagStart a = Robolectric.setupActivity(FlagStart.class);
		assertEquals("HONG KONG FLAG", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals("Set wallpaper", ((Button) a.findViewById(R.id.but_wall)).getText().toString());
	}
}
