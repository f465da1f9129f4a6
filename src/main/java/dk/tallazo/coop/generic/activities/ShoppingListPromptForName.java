/*
 * Asks the user for a shopping list name and hands it back to the caller as an activity result. A
 * proposed name from the intent pre-fills the field. The keyboard's done action, the OK button and
 * the cancel button all end in returnActivityResult, which sets the result and finishes the
 * activity.
 */
package dk.tallazo.coop.generic.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import dk.tallazo.coop.generic.R;
import dk.tallazo.coop.generic.ui.generic.ActivityWithTopBar;

/**
 * This activity returns the name entered.
 */
public class ShoppingListPromptForName extends ActivityWithTopBar {
    public static final String TAG = ShoppingListPromptForName.class.getSimpleName();

    /**
     * Optional extra holding a name to pre-fill; when it is absent the field starts empty.
     */
    public static final String PROMPT_LIST_NAME_PROPOSED = "shoppinglist.proposed_name";
    public static final int PROMPT_LIST_NAME = 1;
    /**
     * Result extra key for the entered name; it is the same string as the key in
     * ShoppingListEditActivity.
     */
    public static final String PROMPT_LIST_NAME_PARAM = "shoppinglist.name";

    private String mListName;

    EditText etName;

    Button btnCancel;
    Button btnOk;

    private OnClickListenerImplementation onClickListenerImplementation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shopping_list_prompt_name);

        etName = (EditText)findViewById(R.id.shopping_list_name);
        mListName = getIntent().getStringExtra(PROMPT_LIST_NAME_PROPOSED);
        if(mListName != null) {
            etName.setText(mListName);
        }
        etName.setOnEditorActionListener(new OnEditorActionListenerImplementation());         

        // Cancel sits in the top bar's right slot and OK in the left; both share one listener,
        // which tells them apart by identity.
        btnCancel = setRightButtonResource(R.layout.control_topbar_cancel_button);
        btnOk = setLeftButtonResource(R.layout.control_topbar_ok_button);

        onClickListenerImplementation = new OnClickListenerImplementation();

        btnOk.setOnClickListener(onClickListenerImplementation);
        btnCancel.setOnClickListener(onClickListenerImplementation);

        FlurryAgent.logEvent(TAG, null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * A non-null name gives RESULT_OK with the name under PROMPT_LIST_NAME_PARAM, and null gives
     * RESULT_CANCELED with no data; either way the activity finishes.
     */
    public void returnActivityResult(String name) {
        if (name != null) {
            Intent intent = new Intent();

            intent.putExtra(PROMPT_LIST_NAME_PARAM, name);
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Handles when user is done with keyboard.
     */
    protected final class OnEditorActionListenerImplementation implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returns true only when it consumed the action by returning a non-empty name; an
            // empty field returns false, so the event goes on to default handling.
            boolean result = false;
            String name = v.getText().toString();
            if(name != null && !name.equals("")) {
                result = true;
                returnActivityResult(name);
            }

            return result;
        }
    } // OnEditorActionListenerImplementation

    /**
     * Handles Ok and cancel button logic.
     */
    protected final class OnClickListenerImplementation implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if(v == btnOk) {
                // Unlike the keyboard path, OK does not check for empty text, so an empty field
                // returns RESULT_OK with an empty string.
                String name = etName.getText().toString();
                returnActivityResult(name);
            } else if(v == btnCancel) {
                returnActivityResult(null);
            }
        }
    } // OnClickListenerImplementation

} // ShoppingListPromptForName
