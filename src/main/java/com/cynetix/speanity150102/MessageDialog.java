package com.cynetix.speanity150102;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cynetix.speanity150102.net.LayoutHelper;

/**
 * Two-button question dialog on layout/dialog_basic. "TitleImageId" is a drawable shown as the
 * title. A button tap sends "Request", "SelectButton" (0 first, 1 second) and "Tag" back to the
 * handler, then closes the dialog.
 */
public class MessageDialog extends DialogFragment {

	private Handler handler;

	public MessageDialog(Handler handler) {
		super();
		this.handler = handler;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();

		Dialog dialog = new Dialog(getActivity(), R.style.Theme_Dialog);
		dialog.setContentView(R.layout.dialog_basic);

		TextView titleText = (TextView) dialog.findViewById(R.id.title_text);
		// The title shows only its drawable. A "TitleImageId" of 0, or one not given, means no
		// image.
		titleText.setText("");
		titleText.setCompoundDrawablesWithIntrinsicBounds(0, args.getInt("TitleImageId"), 0, 0);

		TextView mainText = (TextView) dialog.findViewById(R.id.main_text);
		mainText.setText(args.getString("Message"));

		// dialog_basic places cancel_button first (left) and ok_button second (right)
		Button firstButton = (Button) dialog.findViewById(R.id.cancel_button);
		firstButton.setText(args.getString("FirstButtonText"));
		firstButton.setOnClickListener(firstListener);

		Button secondButton = (Button) dialog.findViewById(R.id.ok_button);
		secondButton.setText(args.getString("SecondButtonText"));
		secondButton.setOnClickListener(secondListener);
		// the layout's pixels are of the 720 px design, fitted to the screen as WriteFragment does
		LayoutHelper.getInstance().scaleLayout(dialog.findViewById(R.id.layout_root));

		return dialog;
	}

	private void reply(int selectButton) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		// Request and Tag are passed back from the arguments unchanged, so one handler can serve
		// several dialogs. Absent keys arrive as 0 and null.
		b.putInt("Request", getArguments().getInt("Request"));
		b.putInt("SelectButton", selectButton);
		b.putString("Tag", getArguments().getString("Tag"));
		msg.setData(b);
		handler.sendMessage(msg);

		// The reply is already queued to the handler when the dialog closes.
		dismiss();
	}

	private View.OnClickListener firstListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			reply(0);
		}
	};

	private View.OnClickListener secondListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			reply(1);
		}
	};
}
