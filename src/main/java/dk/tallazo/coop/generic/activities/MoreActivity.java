/*
 * onCreate sets the layout, wires the contact button to a send intent and logs one analytics event
 * each time the Activity is created.
 */
package dk.tallazo.coop.generic.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.ui.generic.ActivityWithTopBar;

/**
 * Imprint and version, with a button that writes an e-mail to the default address.
 */
public class MoreActivity extends ActivityWithTopBar {
	protected static final String TAG = MoreActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);

		Button btnContact = (Button) findViewById(R.id.contact_irma_button);
		btnContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_SEND with text/plain lets the user pick any app that takes text; the
				// address and subject come from resources.
				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.default_email) });
				email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
				email.setType("text/plain");
				try {
					startActivity(email);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(MoreActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		});

		FlurryAgent.logEvent(TAG, null);
	}
}
