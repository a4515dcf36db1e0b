/*
 * Shows a dimmed popup where the user writes a post for one social stream and hands the text, with
 * an optional picked image, to that stream's provider. onCreate checks the network, inflates the
 * layout, then calls handleIntent, which copies the launching Intent's extras into the fields that
 * every later listener and okButtonPressed read. createIntent writes the same extra keys that
 * handleIntent reads back. A picture chosen in the system picker is cached, wrapped as uploadImage
 * and previewed on its button. The user-list dialog prepends mentions to the text, and a character
 * counter enables or disables the send button.
 */
package com.fendelix.streams.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fendelix.streams.R;
import com.fendelix.streams.Settings;
import com.fendelix.streams.StreamsApplication;
import com.fendelix.streams.caches.ImageCache;
import com.fendelix.streams.dialogs.SocialListOfUsersDialog;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.providers.Provider;
import com.fendelix.streams.providers.Providers;
import com.fendelix.streams.providers.SocialProvider;
import com.fendelix.streams.thirdparty.mimeMultiPart.FilePart;
import com.fendelix.streams.util.MiscUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class SocialWriteActivity extends AbstractBaseActivity {

    String          defaultText     = null;
    String          sendButtonText  = null;
    String          titleText       = null;
    String          id              = null;
    /**
     * Kept by handleIntent so that onCreate can read the button flags and okButtonPressed can pass
     * the whole Intent on to the provider.
     */
    Intent          intent          = null;
    Stream          stream          = null;
    /**
     * Stays null until an image is picked, and is then passed to the provider exactly as it
     * stands.
     */
    FilePart        uploadImage     = null;

    EditText        edit;
    Button          okButton;
    TextView        remainingChars;
    ImageButton     addImageButton;

    /**
     * Left at -1 when the Intent has no "type" extra.
     */
    int             type            = -1;
    /**
     * A value of zero or less turns the counter off, so text of any length can be sent.
     */
    int             charLimit       = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, ACTIVITY_LAYOUT_POPUP, true);

        getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Without a connection the activity closes before the layout is set, so no view or field
        // below is ever assigned.
        if (!MiscUtil.isConnectedToInternet(this)) {
            Toast.makeText(this, R.string.error_no_internet, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            setContentView(R.layout.activity_social_write);

            // At 11 or above the popup background and padding are removed; below it the title
            // divider is hidden and the title is shrunk instead.
            if (Settings.firmwareVersion >= 11) {
                findViewById(R.id.background).setBackgroundDrawable(null);
                findViewById(R.id.background).setPadding(0, 0, 0, 0);
            } else {
                findViewById(R.id.titleDivider).setVisibility(View.GONE);
                findViewById(R.id.title).setPadding(0, 0, 0, 0);
                findViewById(R.id.title).setMinimumHeight(1);
            }

            connectService();

            edit = (EditText) findViewById(R.id.edit);
            remainingChars = (TextView) findViewById(R.id.textedit_charcounter);
            okButton = (Button) findViewById(R.id.button_ok);

            // Layout defaults are replaced only by extras that are present, so a null title, text
            // or button label keeps what the layout defines.
            if (handleIntent(getIntent())) {
                if (titleText != null) {
                    ((TextView) findViewById(R.id.title)).setText(titleText);
                }
                if (defaultText != null) {
                    edit.setText(defaultText);
                }
                if (sendButtonText != null) {
                    okButton.setText(sendButtonText);
                }
            } else {
                finish();
            }

            if (charLimit > 0) {
                remainingChars.setVisibility(View.VISIBLE);
                // Called directly because the default text was set before the TextWatcher was
                // added, so the watcher never saw it.
                updateRemainingChars();
            }
            
            addImageButton = (ImageButton) findViewById(R.id.select_image);
            addImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    // The request code 5009 is the one value that onActivityResult handles.
                    startActivityForResult(photoPickerIntent, 5009);
                }
            });

            // A missing extra reads as false, so the image button is hidden unless the caller
            // asked for it.
            if (!intent.getBooleanExtra("imageButton", false)) {
                addImageButton.setVisibility(View.GONE);
            }

            Button addFriendsButton = (Button) findViewById(R.id.select_users);
            addFriendsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens only when the stream and its getSocialMe value exist;
                    // otherwise the click does nothing.
                    if (stream != null && stream.getSocialMe() != null) {
                        final SocialListOfUsersDialog usersDialog = new SocialListOfUsersDialog(getActivity(), stream, "selectList",  stream.getSocialMe().getName());
                        Dialog dialog = usersDialog.show(v.getContext());
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Checked names are put in front of the current text, so picking
                                // "a" and "b" turns "hi" into "@a @b hi".
                                if (usersDialog.checkedUsers != null) {
                                    StringBuilder sb = new StringBuilder();
                                    for (String screenName: usersDialog.checkedUsers) {
                                        sb.append("@"+screenName + " ");
                                    }
                                    if (sb.length() > 0)
                                        edit.setText(sb.toString() + edit.getText().toString());
                                }
                            }
                        });
    
                    }
                }
            });

            if (!intent.getBooleanExtra("addFriendsButton", false)) {
                addFriendsButton.setVisibility(View.GONE);
            }

            edit.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // The count is refreshed after each edit, and only when a limit is set.
                    if (charLimit>0)
                        updateRemainingChars();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
    
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
            
            // Only streams of type "sinaweibo" get this hint text.
            if (stream != null && stream.type.equals("sinaweibo")) {
                edit.setHint("说说你在想什么，做什么...");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

        // Results for any other request code are ignored.
        switch(requestCode) { 
        case 5009:
            if (resultCode == RESULT_OK) {
                // The Uri's string form is used both as the cache key when saving and to build the
                // ident for finding the file again.
                Uri selectedImage = imageReturnedIntent.getData();
                String selectedImageUrl = selectedImage.toString();
                InputStream imageStream;
                try {
                    imageStream = getContentResolver().openInputStream(selectedImage);
                    ImageCache.saveImageToCache(Settings.cachePath, selectedImageUrl, imageStream);
                    File imageFile = ImageCache.findImageInCache("uploadImage",  ImageCache.urlToImageCacheIdent(selectedImageUrl));
                    // The cached file is sent as a multipart part named "pic" with a generic
                    // binary content type.
                    uploadImage = new FilePart("pic", imageFile, "pic", "application/octet-stream");
                    
                    // Show image in button
                    BitmapFactory.Options previewOptions = new BitmapFactory.Options();
                    previewOptions.outHeight = 100;
                    previewOptions.outWidth = 100;
                    // A sample size of 8 makes the decoder keep about one pixel in eight along
                    // each side, which keeps the preview bitmap small.
                    previewOptions.inSampleSize = 8;
                    // Scaling to exactly 100 by 100 ignores the image's aspect ratio.
                    Bitmap smallPreviewImage = Bitmap.createScaledBitmap(
                            BitmapFactory.decodeFile(
                                    imageFile.getAbsolutePath(),
                                    previewOptions),
                                    100, 100,
                                    false);
                    addImageButton.setImageBitmap(smallPreviewImage);
                    
                } catch (FileNotFoundException e) {
                    // If the picked Uri can't be opened, the trace is printed and uploadImage
                    // keeps its earlier value.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows charLimit minus the text length, so a limit of 140 with 150 characters shows -10 and
     * disables the send button, while 140 characters show 0 and keep it enabled.
     */
    private void updateRemainingChars()
    {
        int remaining = charLimit - edit.getText().length();
        remainingChars.setText("" + remaining);
        if (remaining >= 0)  {
            remainingChars.setTextColor(0xffeeeeee);
            okButton.setEnabled(true);
        } else {
            remainingChars.setTextColor(0xffff5555);
            okButton.setEnabled(false);
        }
    }

    /**
     * Fills the fields from the Intent's extras; the extra keys are the same ones createIntent
     * writes.
     */
    public boolean handleIntent(Intent intent) {
        this.intent     = intent;

        Bundle extras   = intent.getExtras();
        defaultText     = intent.getStringExtra("defaultText");
        sendButtonText  = intent.getStringExtra("sendButtonText");
        titleText       = intent.getStringExtra("titleText");

        // The stream is looked up only when both its type and id are given, with an id of 0 if the
        // id can't be read.
        if (intent.hasExtra("streamType") && intent.hasExtra("streamId")) {
            stream = StreamsApplication.getStream(Stream.getIdentifier(intent.getStringExtra("streamType"), intent.getLongExtra("streamId", 0)));
        }

        if (stream == null) {
            Toast.makeText(this, "Error: stream not found", Toast.LENGTH_SHORT).show();
            finish();
        }

        // type and charLimit are read from the extras bundle only when present, so their field
        // defaults stay otherwise.
        if (intent.hasExtra("type")) {
            type = extras.getInt("type");
        }

        if (intent.hasExtra("charLimit")) {
            charLimit = extras.getInt("charLimit");
        }

        return true;
    }

    /**
     * A SocialProvider gets the current text, uploadImage, type, stream, credentials and the
     * launching Intent; for any other provider the popup just closes.
     */
    public void okButtonPressed(View view) {
        Provider provider = Providers.getProvider(stream.type);
        if (provider instanceof SocialProvider) {
            ((SocialProvider) provider).UInewPostStatusUpdate(this, intent, edit.getText().toString(), uploadImage, type, stream, stream.getCredentials());

        } else {
            finish();
        }
    }

    public void cancelButtonPressed(View view) {
        finish();
    }

    /**
     * streamItemId is not read by this activity, but it stays in the Intent that okButtonPressed
     * passes to the provider.
     */
    public static Intent createIntent(Context context, Stream stream, long streamItemId, int type, String titleText, String defaultText, String sendButtonText, boolean imageButton, boolean addFriendsButton, int charLimit) {
        Intent i = new Intent(context, SocialWriteActivity.class);

        i.putExtra("titleText", titleText);
        i.putExtra("defaultText", defaultText);
        i.putExtra("sendButtonText", sendButtonText);
        i.putExtra("streamType", stream.type);
        i.putExtra("streamId", stream.id);
        i.putExtra("streamItemId", streamItemId);
        i.putExtra("imageButton", imageButton);
        i.putExtra("addFriendsButton", addFriendsButton);
        i.putExtra("type", type);
        i.putExtra("charLimit", charLimit);
        return i;
    }
}
