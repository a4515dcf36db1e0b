/*
 * Confirms before removing a stream. The message fills "$1" in the text with the stream's visible
 * title. Remove shows a progress indicator keyed by the stream's identifier and then asks the
 * service to delete the stream; cancel only closes.
 */
package com.fendelix.streams.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fendelix.streams.R;
import com.fendelix.streams.activities.AbstractBaseActivity;
import com.fendelix.streams.model.Stream;
import com.fendelix.streams.service.ServiceApiStreams;

public class DeleteStreamDialog {
	AbstractBaseActivity activity;
	
	public DeleteStreamDialog (AbstractBaseActivity activity) {
		this.activity = activity;
	}
	
	public void show (Context context, final Stream stream) {
		AlertDialog.Builder builder = new AlertDialog.Builder (activity);
		
		builder.setTitle (activity.getString (R.string.dialog_remove_stream_title));
		// replace swaps every "$1" in the text, so a template with two placeholders would show the
		// title twice.
		builder.setMessage (activity.getString (R.string.dialog_remove_stream_text).replace ("$1", stream.getVisibleTitle (context)));

		builder.setPositiveButton (activity.getString (R.string.dialog_remove_stream_button_remove), new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				// Progress is shown before the delete request, so it is already visible while the
				// service works on the same identifier.
				activity.showProgress (activity.getString (R.string.dialog_stream_delete_title), stream.getIdentifier (), false, true);
				ServiceApiStreams.delStream (activity.getServiceApi (), stream, true);
				dialog.dismiss ();
			}
		});

		builder.setNegativeButton (activity.getString (R.string.button_cancel), new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				dialog.dismiss ();
			}
		});

		AlertDialog alert = builder.create ();
		alert.show ();
	}
}
