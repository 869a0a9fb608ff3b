/*
 * Shows the about screen: loads the about layout, gives its button a close listener and fills the
 * text view with an HTML string resource.
 */
package ru.SybeNia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

import ru.SybeNia.R;

public class AboutActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new AboutCloseClickListener(this));
        TextView text = (TextView) findViewById(R.id.text);
        // Html.fromHtml turns the resource's markup into styled text, so tags appear as formatting
        // rather than as raw text.
        text.setText(Html.fromHtml(getString(R.string.about_html)));
    }
}
