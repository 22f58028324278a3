/*
 * Screen for changing the user name: touches outside text fields hide the keyboard, the confirm
 * button is enabled only while the name field has text, and the field starts with the current name
 * and the cursor at its end, at most at position 12. Confirming writes the name and leaves the
 * screen; the back button leaves without saving. It also holds avatar helpers and an adapter that
 * marks the avatar equal to the stored head image.
 */
package com.ixvatia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.ixvatia.tools.Utils;
import com.ixvatia.transfer.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the user name stored in IxvaTiaApplication.info and persists it through Utils.saveUserInfo.
 */
public class UserInfoActivity extends Activity {
	/**
	 * rightButton confirms the new name and leftButton goes back; both are looked up in onCreate.
	 */
	private ImageButton leftButton,rightButton;
	private EditText mEditName;
	/**
	 * Selection markers for the avatar items, indexed by position; changeSelectItem expects at
	 * least six entries in each list.
	 */
	private List<ImageView> mSelecteImage1 = new ArrayList<ImageView>();
	private List<ImageView> mSelecteImage2 = new ArrayList<ImageView>();
	private ImageView mImageHead;
	String headImageName;
	private String[] avatarsName;

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("UserInfoActivity");
	};
	/**
	 * Does nothing when no view has focus, since there is no window token to hide the keyboard
	 * from.
	 */
	public void hideSoftKeyboard() {
	    InputMethodManager inputMethodManager = (InputMethodManager) 
	        getSystemService(Activity.INPUT_METHOD_SERVICE);
	    View currentView = getCurrentFocus();
	    if (currentView != null) {
	        inputMethodManager.hideSoftInputFromWindow(
	        		currentView.getWindowToken(), 
	            InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}
	/**
	 * Walks the whole view tree from the view given; EditText views get no listener, so touching
	 * the name field keeps the keyboard open. onTouch returns false, so each view still handles
	 * the touch itself.
	 */
	public void setupUI(final View view) {
	    //Set up touch listener for non-text box views to hide keyboard.
	    if(!(view instanceof EditText)) {
	        view.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	            	hideSoftKeyboard();
	                return false;
	           }
	        });
	    }
	    //If a layout container, iterate over children and seed recursion.
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
	            View innerView = ((ViewGroup)view).getChildAt(i);
	            setupUI(innerView);
	        }
	    }
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ixvatia_activity_userinfo);
		//设置软键盘隐藏
		setupUI(getWindow().getDecorView());

		mEditName = (EditText) findViewById(R.id.editName);
		leftButton = (ImageButton) findViewById(R.id.titleBackBtn);
		rightButton = (ImageButton) findViewById(R.id.titleRightBtn);
		
		mEditName.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Enabled and clickable change together: any text enables the confirm button, and
				// an empty field disables it.
				if(s != null){
					if (s.length() > 0) {
						rightButton.setEnabled(true);
						rightButton.setClickable(true);
					}else {
						rightButton.setEnabled(false);
						rightButton.setClickable(false);
					}
				}
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The length is checked again before saving, so an empty name is never written to
				// IxvaTiaApplication.info.
				if (mEditName.getText().toString().length() > 0){
					IxvaTiaApplication.info.userName = mEditName.getText().toString();
					Utils.saveUserInfo(UserInfoActivity.this, IxvaTiaApplication.info);
					UserInfoActivity.this.onBackPressed();
					}
				}
		});
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInfoActivity.this.onBackPressed();
			}
		});

		// setText must come before setSelection, since the selection must lie within the text. A
		// 15-character name puts the cursor at 12; a 5-character name puts it at 5.
		avatarsName = Utils.headNames;
		mEditName.setText(IxvaTiaApplication.info.userName);
		try{
			if(IxvaTiaApplication.info.userName.length() > 12){
				mEditName.setSelection(12);
			} else {
				mEditName.setSelection(IxvaTiaApplication.info.userName.length());
			}
		}catch(IndexOutOfBoundsException e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("UserInfoActivity");
	}

	/**
	 * Does nothing while avatarsName is null; otherwise it takes the name at index, shows its
	 * image in mImageHead and moves the markers.
	 */
	private void onClickItem(int index) {
		if (avatarsName != null) {
			headImageName = avatarsName[index];
			mImageHead.setImageResource(Utils.getHeadImage(headImageName));
			changeSelectItem(index);
		}
	}

	/**
	 * Shows both markers at position and hides them at the other five of indices 0 to 5.
	 */
	private void changeSelectItem(int position) {
		for (int i = 0; i < 6; i++) {
			if (i == position) {
				mSelecteImage1.get(i).setVisibility(View.VISIBLE);
				mSelecteImage2.get(i).setVisibility(View.VISIBLE);
			} else {
				mSelecteImage1.get(i).setVisibility(View.GONE);
				mSelecteImage2.get(i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Lists avatar names and marks the one equal to IxvaTiaApplication.info.headImage with both
	 * selected images.
	 */
	class AvatarsAdapter extends ArrayAdapter<String> {
		private LayoutInflater mInflater;
		public AvatarsAdapter(Context context, int resource, String[] avatarsName) {
			super(context, resource, avatarsName);
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a new row on each call without reusing convertView.
			View view = mInflater.inflate(R.layout.ixvatia_avatar_item, null);
			ImageView avatarImage = (ImageView) view.findViewById(R.id.avatarImage);
			ImageView avatarSelectedImage = (ImageView) view.findViewById(R.id.avatarSelectedImage);	
			ImageView avatarSelected2Image = (ImageView) view.findViewById(R.id.avatarSelected2Image);
			
			String avatarName = getItem(position);
			if(avatarName.equals(IxvaTiaApplication.info.headImage)){
				avatarSelectedImage.setVisibility(View.VISIBLE);
				avatarSelected2Image.setVisibility(View.VISIBLE);
			}else{
				avatarSelectedImage.setVisibility(View.GONE);
				avatarSelected2Image.setVisibility(View.GONE);
			}
			avatarImage.setImageResource(Utils.getHeadImage((avatarName)));
			return view;
		}
	}
}
