/*
 * Shows a one-field text prompt whose hint and starting text depend on a type string. onCreate
 * sizes the window, inflates the layout and wires both buttons to the one supplied listener. It
 * keeps OK enabled only while the input is non-empty. The input's text and hint, together with the
 * type, survive an instance state save and restore.
 */
package com.pelvitec.Z7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvitec.Z7.R;

class TextPromptDialog extends Dialog {
	
	final FileBrowserActivity activity;
	private View.OnClickListener clickListener;
	private String dialogType;

	public TextPromptDialog( final FileBrowserActivity activity, final Context context, final String type, final View.OnClickListener listener ) {
		super( context );
		this.activity = activity;
		this.dialogType = type;
		this.clickListener = listener;
	}
	
	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		getWindow().setLayout( LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT );
		setContentView( R.layout.text_prompt_dialog );

		final EditText text = (EditText) findViewById( R.id.text_input );
		// For "file", the field starts with the activity's dialogName. "folder" only sets a hint,
		// and any other type sets neither. A null type makes equals throw.
		if ( dialogType.equals( "file" ) ) {
			text.setHint( R.string.new_file_name );
			text.setText( activity.dialogName );
		} else if ( dialogType.equals( "folder" ) ) {
			text.setHint( R.string.new_folder_name );
		}
		text.setInputType( InputType.TYPE_CLASS_TEXT );

		final Button okButton = (Button) findViewById( R.id.ok_button );
		// Both buttons share one listener, which tells them apart by view id, as the new-file and
		// new-folder listeners do.
		okButton.setOnClickListener( clickListener );
		final Button cancelButton = (Button) findViewById( R.id.cancel_button );
		cancelButton.setOnClickListener( clickListener );

		// The watcher only reacts to later edits, so the initial state is set here by hand. With a
		// prefilled file name, OK starts enabled.
		okButton.setEnabled( text.getText().length() > 0 );

		final TextView[] views = { text };
		ButtonEnablingWatcher.attach( okButton, views );

		super.onCreate( savedInstanceState );
	}
	
	@Override
	public void onRestoreInstanceState( final Bundle state ) {
		super.onRestoreInstanceState( state );
		this.restoreState( this.getContext(), state );
	}

	@Override
	public Bundle onSaveInstanceState() {
		final Bundle state = super.onSaveInstanceState();
		// Adds the prompt's own keys on top of the base dialog state.
		state.putAll( createStateBundle() );
		return state;
	}
	
	private Bundle createStateBundle() {
		final Bundle result = new Bundle();
		result.putString( "dialog_text", ((EditText) findViewById( R.id.text_input )).getText()
				.toString() );
		result.putString( "dialog_hint", ((EditText) findViewById( R.id.text_input )).getHint()
				.toString() );
		result.putString( "dialog_type", dialogType );

		return result;
	}

	private void restoreState( final Context ctx, final Bundle state ) {
		((EditText) findViewById( R.id.text_input )).setText( state.getString( "dialog_text" ) );
		((EditText) findViewById( R.id.text_input )).setHint( state.getString( "dialog_hint" ) );
		// Restoring the type does not redo onCreate's hint choice; the hint comes back from the
		// saved bundle instead.
		dialogType = state.getString( "dialog_type" );
	}

}
