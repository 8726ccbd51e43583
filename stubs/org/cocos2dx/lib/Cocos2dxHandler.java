/*
 * Stand-in for org.cocos2dx.lib.Cocos2dxHandler of the game's Cocos2d-x engine fork (its
 * constructor takes any Activity). Only the members the app calls: the handler that shows the
 * engine's edit box on the UI thread and hands the typed text back to the engine.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

public class Cocos2dxHandler extends Handler {

	public static final int HANDLER_SHOW_DIALOG = 1;
	public static final int HANDLER_SHOW_EDITBOX_DIALOG = 2;

	private final Activity mActivity;

	public Cocos2dxHandler(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == HANDLER_SHOW_EDITBOX_DIALOG) {
			final EditBoxMessage editBox = (EditBoxMessage) msg.obj;
			final EditText input = new EditText(mActivity);
			input.setText(editBox.content);
			input.setInputType(editBox.inputMode);
			new AlertDialog.Builder(mActivity).setTitle(editBox.title).setView(input)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String text = input.getText().toString();
							if (editBox.maxLength > 0 && text.length() > editBox.maxLength) {
								text = text.substring(0, editBox.maxLength);
							}
							Cocos2dxHelper.setEditTextDialogResult(text);
						}
					}).show();
		}
	}

	public static class EditBoxMessage {
		public String title;
		public String content;
		public int inputMode;
		public int inputFlag;
		public int returnType;
		public int maxLength;

		public EditBoxMessage(String title, String content, int inputMode, int inputFlag,
				int returnType, int maxLength) {
			this.title = title;
			this.content = content;
			this.inputMode = inputMode;
			this.inputFlag = inputFlag;
			this.returnType = returnType;
			this.maxLength = maxLength;
		}
	}
}
