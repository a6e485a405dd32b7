package com.dalvato.phonebackup.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;


import com.vallevel.phonebackup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {

	private PopupActivity launch(int title, int positive, int negative, int negativeCode) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PopupActivity.class);
		i.putExtra(PopupActivity.INTENT_TITLE, title);
		i.putExtra(PopupActivity.INTENT_TEXT_STR, "Some text");
		i.putExtra(PopupActivity.INTENT_BUTTON_POSITIVE, positive);
		i.putExtra(PopupActivity.INTENT_BUTTON_NEGATIVE, negative);
		i.putExtra(PopupActivity.INTENT_BUTTON_CODE_NEGATIVE, negativeCode);
		return Robolectric.buildActivity(PopupActivity.class, i).setup().get();
	}

	@Test
	public void showsExtrasAndPositiveFinishesOk() {
		PopupActivity a = launch(R.string.app_name, R.string.ok, R.string.button_cancel, 7);
		assertEquals(a.getString(R.string.app_name), ((TextView) a.findViewById(R.id.popup_title)).getText().toString());
		assertEquals("Some text", ((TextView) a.findViewById(R.id.popup_text)).getText().toString());
		assertEquals(a.getString(R.string.ok), ((Button) a.findViewById(R.id.button_positive)).getText().toString());
		assertEquals(a.getString(R.string.button_cancel), ((Button) a.findViewById(R.id.button_negative)).getText().toString());
		a.findViewById(R.id.button_positive).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(a).getResultCode());
	}

	@Test
	public void negativeFinishesWithGivenCode() {
		PopupActivity a = launch(R.string.app_name, R.string.ok, R.string.button_cancel, 7);
		a.findViewById(R.id.button_negative).performClick();
		assertTrue(a.isFinishing());
		assertEquals(7, Shadows.shadowOf(a).getResultCode());
	}

	@Test
	public void noTitleAndNoNegativeHideTheirViews() {
		PopupActivity a = launch(0, R.string.ok, 0, 0);
		assertEquals(View.GONE, a.findViewById(R.id.popup_title).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.popup_icon).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.popup_separator).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.button_negative).getVisibility());
	}
}
