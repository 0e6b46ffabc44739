/*
 * Builds a title-less screen in code: one "More games" button centred on a background colour that
 * Game supplies. A click asks Game to open its link, then closes this screen.
 */
package com.norlania.imustrun;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * The screen shown before the "more games" link, in the background colour that the jad properties
 * give.
 */
public class PrevScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which is why the content is set
		// last; the other order makes the platform throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout layout = new RelativeLayout(this);
		// Color.parseColor throws IllegalArgumentException when Game's string is not a colour it
		// can parse. The tests use "#203060".
		layout.setBackgroundColor(Color.parseColor(Game.getInstance().getGMGPrevScreenBackgroundColor()));

		Button button = new Button(this);
		button.setText("More games");
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Game.getInstance().gmgOpenBrowser();
				finish();
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.addView(button, params);
		setContentView(layout);
	}
}
