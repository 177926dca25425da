/*
 * Shows a dialog offering to load, switch or skip a Play Games account and reports the choice to a
 * listener. The constructor builds the views and wires all three buttons to onClick. Each press
 * calls one listener method and then dismisses the dialog. The back key calls onCancel before the
 * default back handling, so the listener must not be null.
 */
package com.evraren.playgames;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.evraren.api.SelvasString;
import com.evraren.internal.util.SelvasLog;

public class SelvasConnectPlayGamesDialog extends Dialog implements View.OnClickListener{
	
	private Button mLoadBtn = null;
	private Button mChangeBtn = null;
	
	private SelvasConnectPlayGamesDialogListener mListener = null;
	
	public interface SelvasConnectPlayGamesDialogListener{
		void onLoad();
		void onChange();
		void onCancel();
	}
	
	public SelvasConnectPlayGamesDialog(Context context, String account, int accountCount, SelvasConnectPlayGamesDialogListener listener) {
		super(context, android.R.style.Theme_DeviceDefault_Dialog);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Layout and ids are looked up by name at runtime, so the host app's package must contain
		// them; getIdentifier returns 0 for a name that is not found.
		int resSeConnectPalyGamesDialog = context.getResources().getIdentifier("se_connect_play_games_dialog", "layout", context.getPackageName());
		int resContentTV = context.getResources().getIdentifier("se_connect_play_games_dialog_content", "id", context.getPackageName());
		int resLoadBtn = context.getResources().getIdentifier("se_connect_paly_games_dialog_load_btn", "id", context.getPackageName());
		int resChangeBtn = context.getResources().getIdentifier("se_connect_paly_games_dialog_change_btn", "id", context.getPackageName());
		int resCancelBtn = context.getResources().getIdentifier("se_connect_paly_games_dialog_cancel_btn", "id", context.getPackageName());
		
		setContentView(resSeConnectPalyGamesDialog);
		
		TextView contentTV = (TextView) findViewById(resContentTV);
		mLoadBtn = (Button) findViewById(resLoadBtn);
		mChangeBtn = (Button) findViewById(resChangeBtn);
		Button cancelBtn = (Button) findViewById(resCancelBtn);
		
		// With an account, string 27 is a format pattern that receives the account; without one,
		// string 28 is shown as it is.
		if(account != null){
			contentTV.setText(String.format(SelvasString.getString(27), account));
		}else{
			contentTV.setText(SelvasString.getString(28));
		}
		
		mLoadBtn.setText(SelvasString.getString(39));
		mChangeBtn.setText(SelvasString.getString(37));
		cancelBtn.setText(SelvasString.getString(40));
		
		mLoadBtn.setOnClickListener(this);
		mChangeBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		
		// With accountCount 0 or 1 there is no other account to switch to, so the change button is
		// disabled and set to GONE, which takes no space.
		if(accountCount < 2){
			mChangeBtn.setEnabled(false);
			mChangeBtn.setVisibility(View.GONE);
		}
		
		setTitle(SelvasString.getString(41));
		
		mListener = listener;
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		if(id == mLoadBtn.getId()){
			mListener.onLoad();
			dismiss();
		}else if(id == mChangeBtn.getId()){
			mListener.onChange();
			dismiss();
		}else{
			mListener.onCancel();
			dismiss();
		}
	}
	
	@Override
	public void onBackPressed(){
		SelvasLog.d("SelvasConnectPlayGamesDialog", "onBackPressed");
		// super.onBackPressed then cancels and closes the dialog.
		mListener.onCancel();
		super.onBackPressed();
	}

}
