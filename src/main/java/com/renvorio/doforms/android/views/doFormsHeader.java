/*
 * Builds the app's top banner as a RelativeLayout inflated from doforms_header. The constructor
 * inflates the layout and calls setBrandingBanner. It then adjusts child positions and button
 * sizes according to which Activity hosts the view and whether AppUtils reports a customer-branded
 * app. setBrandingBanner picks the banner background from the branding colour, sizes the logo, and
 * loads a custom logo bitmap on a worker thread that posts it back through a Handler. It also
 * fills the user label from a JSON caregiver file and places the encryption button, and
 * onDetachedFromWindow clears the logo bitmap again.
 */
package com.renvorio.doforms.android.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.BaseDeviceStatusActivity;
import com.renvorio.doforms.android.activities.HelpActivity;
import com.renvorio.doforms.android.activities.NavBarStyleMainActivity;
import com.renvorio.doforms.android.activities.SearchActivity;
import com.renvorio.doforms.android.activities.StartUpSignUpActivity;
import com.renvorio.doforms.android.activities.WebSlideShow;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.AppUtils;
import com.renvorio.doforms.android.utilities.FormEncryption;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;
import org.raltalor.collect.android.activities.FormEntryActivity;

public class doFormsHeader extends RelativeLayout {

	/**
	 * Used both as the SharedPreferences mode (0, private) and as the value that clears a
	 * RelativeLayout rule in addRule.
	 */
	public static final int ZERO = 0;

	public doFormsHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater mInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching the inflated children to this view makes every findViewById below search the
		// header's own layout, so setBrandingBanner must run after this call.
		mInflater.inflate(R.layout.doforms_header, this, true);
		setBrandingBanner();

		// The Getting Started slideshow listener is skipped inside HelpActivity; the same button
		// is hidden at the end of the constructor in any case.
		if(!(getContext() instanceof HelpActivity)){
			Button btn = (Button) findViewById(R.id.header_button);
			btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), WebSlideShow.class);
					// The extras pass false under the confirmation key and the slideshow name
					// under the "WebSlideShow" key.
					intent.putExtra("Need confirm not show again!", false);
					intent.putExtra("WebSlideShow", "Getting Started");
					getContext().startActivity(intent);
				}
			});
		}

		// Only in customer-branded apps: the user label is anchored left of whichever control the
		// hosting Activity shows on the right, and the logout and save-exit buttons are shrunk to
		// fit the header.
		if(AppUtils.isCustomerBrandedApp(getContext())){
			if(getContext() instanceof FormEntryTabletActivity) {
				((RelativeLayout.LayoutParams)((TextView)findViewById(R.id.bayada_user)).getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.page_menu);
			}
			if(getContext() instanceof SearchActivity) {
				((RelativeLayout.LayoutParams)((TextView)findViewById(R.id.bayada_user)).getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.header_button);
			}
			// Single-argument addRule sets LEFT_OF to RelativeLayout.TRUE, and ALIGN_PARENT_RIGHT
			// pins the label to the right edge on the sign-up screen.
			if(getContext() instanceof StartUpSignUpActivity) {
				RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams)((TextView)findViewById(R.id.bayada_user)).getLayoutParams());
				lp.addRule(RelativeLayout.LEFT_OF);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			Button logoutButton = (Button)findViewById(R.id.bayada_logout);
			Drawable drawable = logoutButton.getBackground();
			int drwH = drawable.getIntrinsicHeight();
			int drwW = drawable.getIntrinsicWidth();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)logoutButton
					.getLayoutParams();
			float maxHeight = getResources().getDimension(R.dimen.doforms_header_header_button_height);
			// Both limits come from the same height dimension, so the cap is a square whose side
			// is the header-button height.
			float maxWidth = getResources().getDimension(R.dimen.doforms_header_header_button_height);
			if (drwH > maxHeight || drwW > maxWidth) {
				//zoom out
				int newH = 0, newW = 0;
				// The scale is taken from the height alone and keeps the aspect ratio: a drawable
				// of height 96 and width 192 with a 48 limit gives factor 0.5, so newH 48 and newW
				// 96.
				float scaleFactor = maxHeight / drwH;
				newH = (int) (drwH * scaleFactor);
				newW = (int) (drwW * scaleFactor);
				Log.i("doFormsHeader", "buildView , drwH:" + drwH + "-> newH:" + newH
						+ ", drwW:" + drwW + "-> newW:" + newW);

				drawable.setBounds(0, 0, newW, newH);
				// Only the width in the layout params is changed; the height stays as the params
				// already set it.
				lp.width = newW;
				logoutButton.setBackgroundDrawable(drawable);
			}
			// In form entry, the label sits left of the save-exit button, that button gets the
			// same shrink as the logout button, and the header menu is removed.
			if(getContext() instanceof FormEntryActivity){
				((RelativeLayout.LayoutParams)((TextView)findViewById(R.id.bayada_user)).getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.bayada_save_exit);
				Button saveExitButton = (Button)findViewById(R.id.bayada_save_exit);
				drawable = saveExitButton.getBackground();
				drwH = drawable.getIntrinsicHeight();
				drwW = drawable.getIntrinsicWidth();
				lp = (RelativeLayout.LayoutParams)saveExitButton
						.getLayoutParams();
				maxHeight = getResources().getDimension(R.dimen.doforms_header_header_button_height);
				maxWidth = getResources().getDimension(R.dimen.doforms_header_header_button_height);
				if (drwH > maxHeight || drwW > maxWidth) {
					//zoom out
					int newH = 0, newW = 0;
					float scaleFactor = maxHeight / drwH;
					newH = (int) (drwH * scaleFactor);
					newW = (int) (drwW * scaleFactor);
					Log.i("doFormsHeader", "buildView save_exit button: , drwH2:" + drwH + "-> newH2:" + newH
							+ ", drwW2:" + drwW + "-> newW2:" + newW);

					drawable.setBounds(0, 0, newW, newH);
					lp.width = newW;
					saveExitButton.setBackgroundDrawable(drawable);
				}
				findViewById(R.id.header_menu).setVisibility(View.GONE);
			}
		}
		// Runs on every path, so the header button is hidden after construction whenever the
		// layout contains it, even though a listener may have been attached above.
		if(findViewById(R.id.header_button) != null){
			findViewById(R.id.header_button).setVisibility(View.GONE);
		}
	} 

	@Override
	public final void onDetachedFromWindow() {
		Log.i("doFormsHeader","onDetachedFromWindow");
		super.onDetachedFromWindow();
		ImageView logo = (ImageView) findViewById(R.id.doforms_image);
		logo.setImageBitmap(null);
	}

	public  void setBrandingBanner(){
		RelativeLayout bannerBackground = (RelativeLayout)findViewById(R.id.doforms_banner_background);
		String bannerColor = AppUtils.getBrandingBannerColor(getContext());
		// The string "#FFA9A9A9" selects the gradient_white drawable and "#FFFFFE" selects the
		// white header drawable. Any other string is parsed, and if Color.parseColor throws, the
		// theme colour is used instead.
		if(bannerColor.equals("#FFA9A9A9")){
			bannerBackground.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.gradient_white));
		} else {
			Log.e("doFormsHeader", "setBrandingBanner bannerColor:"+bannerColor);
			// Parsed theme colour; it is only replaced when bannerColor parses successfully.
			int defaultBannerColor =Color.parseColor(AppUtils.THEME_COLOR_HEX);
			try{
				if(bannerColor.equals("#FFFFFE")){
					bannerBackground.setBackgroundDrawable(
							getContext().getResources().getDrawable(R.drawable.doforms_header_white_background));
				} else {
					defaultBannerColor = Color.parseColor(bannerColor);
					bannerBackground.setBackgroundDrawable(new ColorDrawable(defaultBannerColor));
				}
			} catch (Exception e){
				Log.e("doFormsHeader", "setBrandingBanner invalid color !");
				bannerBackground.setBackgroundDrawable(new ColorDrawable(Color.parseColor(AppUtils.THEME_COLOR_HEX)));
			}
		}

		ImageView logo = (ImageView) findViewById(R.id.doforms_image);
		Log.i("doFormsHeader", "setBrandingBanner package:"+getContext().getPackageName());
		logo.getLayoutParams();
		final AppUtils instCommonUtils = AppUtils.instance;
		RelativeLayout.LayoutParams layoutParams;
		// The fixed built-in logo size is used only when no tablet branding graphic is configured
		// and the package is one of the four listed. Every other case uses the container-height
		// layout below.
		if(AppUtils.getTabletBrandingGraphic(getContext()).equals("")
				&& (getContext().getPackageName().equals("com.renvorio.rbQmobile.android")
				|| getContext().getPackageName().equals("com.renvorio.Qguard.android")
				|| getContext().getPackageName().equals("com.renvorio.dFBETA.android")
				|| getContext().getPackageName().equals("com.renvorio.doforms.android"))){
			int paddingLeft = (int) getContext().getResources().getDimension(R.dimen.doforms_header_title_doforms_text_padding_left);
			int paddingTop =  (int) getContext().getResources().getDimension(R.dimen.doforms_header_title_doforms_text_padding_top);
			int h = (int) getContext().getResources().getDimension(R.dimen.doforms_header_title_doforms_text_height);
			int w = (int) getContext().getResources().getDimension(R.dimen.doforms_header_title_doforms_text_width);
			Log.i("doFormsHeader", "setBrandingBanner setBrandingBanner top:" + paddingTop + ", left:" + logo.getPaddingLeft()
										+ ", h:" +  h + ", w:" + w);
			layoutParams = new RelativeLayout.LayoutParams(w, h);
			logo.setPadding(logo.getPaddingLeft(), paddingTop, 0, 0);
		} else {
			// The built-in image is cleared before any custom graphic is loaded.
			logo.setImageBitmap(null);
			int h = (int) getContext().getResources().getDimension(R.dimen.doforms_header_doforms_title_container_height);
			// Top padding is 1.5 times the title padding and is reused as the bottom padding.
			int paddingTop = (int) (getContext().getResources().getDimension(R.dimen.doforms_header_title_doforms_text_padding_top) * 1.5f);
			int paddingLeft = (int) getContext().getResources().getDimension(R.dimen.doforms_header_title_doforms_text_padding_left);
			int paddingBotton = paddingTop;
			// Width is derived from the container height; for example, h=45 gives
			// w=(int)(45*4.4444446f)=200.
			int w = (int)(h * 4.4444446f);
			Log.i("doFormsHeader", "setBrandingBanner h:"+h + ", w:"+w + ", paddingLeft:" + logo.getPaddingLeft() + ", padding:"+ paddingTop);
			layoutParams = new RelativeLayout.LayoutParams(w, h);
			logo.setPadding(logo.getPaddingLeft(), paddingTop, 0, paddingBotton);
		}
		logo.setLayoutParams(layoutParams);
		// A non-empty branding graphic setting triggers an asynchronous load; otherwise the logo
		// is left empty.
		if(!AppUtils.getTabletBrandingGraphic(getContext()).equals("")) {
			// The no-argument Handler binds to the looper of the thread building the view, so
			// handleMessage runs there and can update the ImageView.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(msg != null) {
						// Results that are not a Bitmap, including null, are ignored, and the logo
						// keeps its current image.
						if(msg.obj instanceof Bitmap) {
							try {
								Bitmap newLogo = (Bitmap) msg.obj;
								if (newLogo != null) {
									ImageView logo = (ImageView) findViewById(R.id.doforms_image);
									Log.i("doFormsHeader", "setBrandingBanner setImageBitmap newLogo:" + newLogo);
									logo.setImageBitmap(null);
									logo.setImageBitmap(newLogo);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			};

			// load the custom logo off the UI thread and hand it to the handler
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Message msg = new Message();
						// getTabletBrandingBitmap runs on this worker thread; whatever it returns,
						// even null, is sent to the handler.
						msg.obj = instCommonUtils.getTabletBrandingBitmap(getContext());
						handler.sendMessage(msg);
						Log.i("doFormsHeader", "setBrandingBanner newLogo:" + msg.obj);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} else {
			Log.i("doFormsHeader", "setBrandingBanner build-in logo");
			logo.setImageBitmap(null);
		}
		if(AppUtils.isCustomerBrandedApp(getContext())){
			findViewById(R.id.bayada_user).setVisibility(View.VISIBLE);
			Context ctx = getContext();
			String caregiverFilePath = BaseDeviceStatusActivity.caregiverFilePath;
			String name = "";
			try {
				// If createCaregiverFile does not produce the file, the second exists check fails
				// and the name stays empty.
				if (!new File(caregiverFilePath).exists()) {
					instCommonUtils.createCaregiverFile(ctx);
				}
				if (new File(caregiverFilePath).exists()) {
					FileInputStream stream = new FileInputStream(caregiverFilePath);
					StringBuffer buffer = new StringBuffer("");
					byte[] bytes = new byte[1024];
					// Reads 1024-byte chunks until read returns -1, and decodes each chunk on its
					// own with the platform charset.
					while (true) {
						int read = stream.read(bytes);
						if (read == -1) {
							break;
						}
						buffer.append(new String(bytes, 0, read));
					}
					Log.i("CommonUtils", "getCaregiverNameForHeader textJson:" + buffer.toString());
					JSONObject json = new JSONObject(buffer.toString());
					if (!json.isNull("firstName")) {
						name = json.getString("firstName").trim();
					} else {
						name = "";
					}
					if (!json.isNull("lastName")) {
						// last name is shortened to at most three characters
						String lastName = json.getString("lastName").trim();
						// For example, firstName " Ann " and lastName "Smithers" give "Ann Smi.",
						// and lastName "Li" gives "Ann Li."; with a null firstName the result
						// starts with a space.
						name = name + " " + lastName.substring(0, Math.min(3, lastName.length())) + ".";
					}
					stream.close();
				} else {
					Log.e("CommonUtils", "getCaregiverNameForHeader file not existed:" + caregiverFilePath);
					name = "";
				}
			} catch (Exception e) {
				// A read or JSON failure is only printed, and name keeps whatever value it had
				// reached before the failure.
				e.printStackTrace();
			}
			Log.i("CommonUtils", "getCaregiverNameForHeader ret:" + name);
			Log.i("doFormsHeader", "setBrandingBanner examplecare user name:"+name);
			// An empty name leaves both the label text and the stored preference untouched. A
			// non-empty name is saved under CAREGIVERNAME with a synchronous commit before the
			// label is set.
			if(!name.equals("")) {
				SharedPreferences savedValues =
						getContext().getSharedPreferences("CAREGIVERNAME", ZERO);
		    	SharedPreferences.Editor sharedPreferencesEditor = savedValues.edit();
		    	sharedPreferencesEditor.putString("CAREGIVERNAME",name);
		    	sharedPreferencesEditor.commit();
				((TextView)findViewById(R.id.bayada_user)).setText(getResources().getString(R.string.bayada_user) + " " + name);
			}
		}
		// The encryption button appears only in NavBarStyleMainActivity when field encryption is
		// on for the account; in branded apps its layout stays as inflated.
		if(getContext() instanceof NavBarStyleMainActivity
				&& FormEncryption.isFieldEncryption(getContext(), AppUtils.getMdtAccount(getContext()))){
			findViewById(R.id.encrypt_button).setVisibility(View.VISIBLE);
			if(!AppUtils.isCustomerBrandedApp(getContext())){
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.encrypt_button).getLayoutParams();
				// Buttons are chained from the right edge: encrypt sits left of back-to-form when
				// that is visible, and back-to-form sits left of the header menu. Passing ZERO
				// removes ALIGN_PARENT_RIGHT so the LEFT_OF anchor decides the position.
				if(findViewById(R.id.header_menu).getVisibility() == View.VISIBLE){
					if(findViewById(R.id.back_to_form_button).getVisibility() == View.VISIBLE){
						RelativeLayout.LayoutParams p_bf = (RelativeLayout.LayoutParams)findViewById(R.id.back_to_form_button).getLayoutParams();
						p_bf.addRule(RelativeLayout.LEFT_OF, R.id.header_menu);
						p_bf.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, ZERO);
						lp.addRule(RelativeLayout.LEFT_OF, R.id.back_to_form_button);
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, ZERO);
					}else {
						lp.addRule(RelativeLayout.LEFT_OF, R.id.header_menu);
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, ZERO);
					}
				}else {
					if(findViewById(R.id.back_to_form_button).getVisibility() == View.VISIBLE){
						RelativeLayout.LayoutParams p_bf = (RelativeLayout.LayoutParams)findViewById(R.id.back_to_form_button).getLayoutParams();
						// With no menu, back-to-form takes the right edge and encrypt goes to its
						// left; if neither is visible, encrypt takes the edge itself.
						p_bf.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						lp.addRule(RelativeLayout.LEFT_OF, R.id.back_to_form_button);
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, ZERO);
					}else {
						lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					}
				}
			}
		} else {
			findViewById(R.id.encrypt_button).setVisibility(View.GONE);
		}
	}
}
