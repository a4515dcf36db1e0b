/*
 * Shows a popup editor for one piece of text and returns it to the caller along with whatever
 * context objects were passed in. handleIntent reads the required "id" plus optional title,
 * default text, line count, button label, character limit and stream, item, type and url extras.
 * okButtonPressed sends back the id, the edited text and those context extras. When a positive
 * character limit is set, each text change recomputes the remaining count and disables OK once it
 * goes negative. Both button handlers take a View, the signature Android uses for click handlers
 * declared in a layout.
 */
package com.fendelix.streams.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.model.StreamItem;

public class SimpleTextEditActivity extends AbstractBaseActivity {
    
    EditText edit;
    TextView remainingChars;
    Button okButton;
    
    String title = null;
    String defaultText = null;
    String id = null;
    Stream stream = null;
    String url = null;
    StreamItem streamItem = null;
    /**
     * Stays -1 when no "type" extra is given, and is returned as -1 in that case.
     */
    int type = -1;
    /**
     * Zero or less means no limit, and the counter stays hidden.
     */
    int charLimit = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_POPUP, true);

        getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        
        setContentView(R.layout.activity_simpletextedit_default);

        if (Settings.firmwareVersion >= 11)  {
            findViewById(R.id.simpletext_background).setBackgroundDrawable(null);
            findViewById(R.id.simpletext_background).setPadding(0, 0, 0, 0);
        } else {
            // on firmware < 11, don't show HC title
            findViewById(R.id.titleDivider).setVisibility(View.GONE);
            findViewById(R.id.simpletextedit_title).setPadding(0, 0, 0, 0);
            findViewById(R.id.simpletextedit_title).setMinimumHeight(1);
        }
        
        connectService();
        
        // These lookups must come before handleIntent, which configures edit and okButton
        // directly.
        edit = (EditText) findViewById(R.id.simpletextedit_edit);
        remainingChars = (TextView) findViewById(R.id.simpletextedit_charcounter);
        okButton = (Button) findViewById(R.id.simpletextedit_button_ok);

        // An intent without "id" closes the dialog.
        if (handleIntent(getIntent())) {
            if (title != null) {
                ((TextView) findViewById(R.id.simpletextedit_title)).setText(title);
            }
            if (defaultText != null) {
                edit.setText(defaultText);
            }
        } else {
            finish();
        }
        
        if (charLimit > 0) {
            remainingChars.setVisibility(View.VISIBLE);
            // Initial update so the counter reflects the default text before any typing.
            updateRemainingChars();
        }
        
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (charLimit > 0) {
                    updateRemainingChars();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }
    
    private void updateRemainingChars() {
        // Example: with a limit of 140, a 150-character text shows -10 in red and disables OK,
        // while exactly 140 characters shows 0 and leaves OK enabled.
        int remaining = charLimit - edit.getText().length();
        remainingChars.setText("" + remaining);
        if (remaining >= 0) {
            remainingChars.setTextColor(0xFFeeeeee);
            okButton.setEnabled(true);
        } else {
            remainingChars.setTextColor(0xFFff5555);
            okButton.setEnabled(false);
        }
    }
    
    public boolean handleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        
        if (intent.hasExtra("id")) {
            id = intent.getStringExtra("id");
        } else {
            return false;
        }

        if (intent.hasExtra("lines")) {
            // The line count sets the maximum lines; a value below 2 switches to a one-line,
            // single-line field, so 1 gives one line and 4 allows up to four wrapped lines.
            edit.setMaxLines(intent.getIntExtra("lines", 2));
            if (intent.getIntExtra("lines", 2) < 2) {
                edit.setLines(1);
                edit.setSingleLine(true);
            } else {
                edit.setSingleLine(false);
            }
        }
        
        if (intent.hasExtra("okButtonText")) {
            okButton.setText(intent.getStringExtra("okButtonText"));
        }

        title = intent.getStringExtra("title");
        defaultText = intent.getStringExtra("defaultText");
        charLimit = intent.getIntExtra("charLimit", 0);
        if (intent.hasExtra("stream")) {
            // The stream, item and url extras are read from the bundle and cast, so a caller must
            // put values of those types under these keys.
            stream = (Stream) extras.get("stream");
        }
        if (intent.hasExtra("streamItem")) {
            streamItem = (StreamItem) extras.get("streamItem");
        }
        if (intent.hasExtra("type")) {
            type = extras.getInt("type");
        }
        if (intent.hasExtra("url")) {
            url = (String) extras.get("url");
        }
        
        return true;
    }
    
    public void okButtonPressed(View view) {
        Intent i = new Intent();
        i.putExtra("id", id);
        // The text is returned exactly as typed, without trimming.
        i.putExtra("newText", edit.getText().toString());
        if (stream != null) {
            i.putExtra("stream", stream);
        }
        if (streamItem != null) {
            i.putExtra("streamItem", streamItem);
        }
        if (url != null) {
            i.putExtra("url", url);
        }
        // The type is always sent back, -1 when the caller gave none.
        i.putExtra("type", type);
        setResult(RESULT_OK, i);
        finish();
    }
    
    public void cancelButtonPressed(View view) {
        finish();
    }
    
    /**
     * Sets only the id, title, default text and limit; line count, button text and the context
     * extras must be added by the caller.
     */
    public static Intent createIntent(Context context, String id, String title, String defaultText, int charLimit) {
        Intent intent = new Intent(context, SimpleTextEditActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("defaultText", defaultText);
        intent.putExtra("charLimit", charLimit);
        return intent;
    }
    
}
