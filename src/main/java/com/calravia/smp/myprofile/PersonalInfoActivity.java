/*
 * Lets the user edit their profile (name, sex, birthday, occupation and photo) and uploads it to
 * the server. The form is pre-filled from the shared GlobalDataManager fields, and the same fields
 * receive the edits. One overlay in the layout hosts three panels: sex choice, photo source and
 * date picker. Photos from the camera (then cropped) or the gallery are written to a temp file on
 * external storage, which imageFile tracks. Submit posts the text fields plus the photo's JPEG
 * bytes on a background thread and closes the screen when the server reports success.
 */
package com.calravia.smp.myprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class PersonalInfoActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Request codes tell results apart in onActivityResult; a successful camera result starts a
	 * crop request, so a camera photo arrives in two steps.
	 */
	private static int CAMERA_REQUEST_CODE = 100;
    private static int GALLERY_REQUEST_CODE = 101;
    private static int CROP_REQUEST_CODE = 102;
    private ImageButton backBtn;
    private ImageView profileImgView;
    private RelativeLayout sexLayout;
    private RelativeLayout birthdayLayout;
    private EditText nameEdit;
    private TextView sexView;
    private TextView birthdayView;
    private EditText occupationEdit;
    private TextView submitBtn;
    private ProgressDialog progressDialog;
    
    /**
     * Overlay that hosts one dialog panel at a time; each opener shows its own panel and hides the
     * other two, and a tap on the overlay itself closes it.
     */
    private FrameLayout dialogLayout;
    // dialog - choose sex
    private LinearLayout chooseSexLayout;
    private RelativeLayout manLayout;
    private RelativeLayout womenLayout;
    private ImageView manCheckView;
    private ImageView womenCheckView;
    // dialog - choose photo source
    private LinearLayout choosePhotoSourceLayout;
    private TextView cameraItemBtn;
    private TextView libraryItemBtn;
    private TextView cancelBtn;
    // dialog - choose date
    private LinearLayout chooseDateLayout;
    private DatePicker datePicker;
    /**
     * Used both to parse birthdayView's text into the picker and to format the picker's date back,
     * so both sides use the "yyyy-MM-dd" form, e.g. "1990-03-07".
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private TextView chooseDateDlgOkBtn;
    private TextView chooseDateDlgCancelBtn;
    
    private String imagePath;
    /**
     * Temp file the camera, crop or gallery result is written to; null means no new photo, so
     * submit sends no image bytes. It is kept across recreation through onSaveInstanceState.
     */
    private File imageFile;
    
    private GlobalDataManager globalDataManager;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_personal_info);
		
		this.progressDialog = UUProgressDialog.getProgressDialog(this);
		
		this.globalDataManager = GlobalDataManager.getSharedGlobalDataManager();
		
		this.backBtn = (ImageButton)this.findViewById(R.id.back_btn);
		this.backBtn.setOnClickListener(this);
		this.profileImgView = (ImageView)this.findViewById(R.id.photo_view);
		this.sexLayout = (RelativeLayout)this.findViewById(R.id.sex_layout);
		this.birthdayLayout = (RelativeLayout)this.findViewById(R.id.birthday_layout);
		this.nameEdit = (EditText)this.findViewById(R.id.name_edit);
		this.sexView = (TextView)this.findViewById(R.id.sexView);
		this.birthdayView = (TextView)this.findViewById(R.id.birthdayView);
		this.occupationEdit = (EditText)this.findViewById(R.id.occupation_edit);
		this.profileImgView.setOnClickListener(this);
		this.sexLayout.setOnClickListener(this);
		this.birthdayLayout.setOnClickListener(this);
		
		this.submitBtn = (TextView)this.findViewById(R.id.submit_btn);
		this.submitBtn.setOnClickListener(this);
		
		this.dialogLayout = (FrameLayout)this.findViewById(R.id.dialogLayout);
		this.dialogLayout.setVisibility(View.GONE);
		this.dialogLayout.setOnClickListener(this);
		
		this.chooseSexLayout = (LinearLayout)this.findViewById(R.id.chooseSexLayout);
		this.manLayout = (RelativeLayout)this.findViewById(R.id.manLayout);
		this.manLayout.setOnClickListener(this);
		this.womenLayout = (RelativeLayout)this.findViewById(R.id.womentLayout);
		this.womenLayout.setOnClickListener(this);
		this.manCheckView = (ImageView)this.findViewById(R.id.manCheckView);
		this.womenCheckView = (ImageView)this.findViewById(R.id.womenCheckView);
		
		this.choosePhotoSourceLayout = (LinearLayout)this.findViewById(R.id.choosePhotoSourceLayout);
		this.cameraItemBtn = (TextView)this.findViewById(R.id.cameraItemBtn);
		this.cameraItemBtn.setOnClickListener(this);
		this.libraryItemBtn = (TextView)this.findViewById(R.id.libraryItemBtn);
		this.libraryItemBtn.setOnClickListener(this);
		this.cancelBtn = (TextView)this.findViewById(R.id.cancelBtn);
		this.cancelBtn.setOnClickListener(this);
		
		this.chooseDateLayout = (LinearLayout)this.findViewById(R.id.chooseDateLayout);
		this.datePicker = (DatePicker)this.findViewById(R.id.datePicker);
		this.chooseDateDlgOkBtn = (TextView)this.findViewById(R.id.okBtn);
		this.chooseDateDlgCancelBtn = (TextView)this.findViewById(R.id.dateCancelBtn);
		this.chooseDateDlgOkBtn.setOnClickListener(this);
		this.chooseDateDlgCancelBtn.setOnClickListener(this);
		
		// Restores the temp file after the activity is recreated (for example while the camera app
		// was in front), so the pending result still finds the photo.
		if (savedInstanceState != null && savedInstanceState.getString("imagePath") != null) {
			this.imageFile = new File(savedInstanceState.getString("imagePath"));
		}
		
		// Shows the stored remote photo, with the placeholder drawable if loading fails.
		Glide.with(this).load("http://203.0.113.10" + globalDataManager.userPhoto)
						.error(R.drawable.empty_profile_img).into(this.profileImgView);
		this.nameEdit.setText(globalDataManager.username);
		// A userSex of "1" shows the first label; any other value, including null, shows the
		// second.
		this.sexView.setText("1".equals(globalDataManager.userSex) ? "男" : "女");
		this.birthdayView.setText(globalDataManager.userBirthday);
		this.occupationEdit.setText(globalDataManager.userJob);
	}
	
	/**
	 * Dispatches on the identity of the clicked view; each branch handles one button, row or
	 * dialog item registered in onCreate.
	 */
	public void onClick(View v) {
		if (v == this.backBtn) {
			this.finish();
		} else if (v == this.submitBtn) {
			
			// Sex is not read here because the man and woman handlers already wrote it into the
			// manager. These shared fields are updated before the upload, so they keep the edits
			// even if the request fails.
			globalDataManager.username = this.nameEdit.getText().toString();
			globalDataManager.userBirthday = this.birthdayView.getText().toString();
			globalDataManager.userJob = this.occupationEdit.getText().toString();
			
			// Read on the UI thread before the worker starts; null when no photo was chosen or the
			// file cannot be decoded, and the request is then sent with null image data.
			final byte[] imageData = getByteArrayFromFile(this.imageFile);
			
			this.progressDialog.show();
			// Network work runs off the UI thread; every UI change inside it is posted back with
			// runOnUiThread.
			new Thread() {
				HttpResponseData responseData;
				public void run() {
					HttpUtility httpUtility = new HttpUtility();
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new KeyValuePair("memberid", GlobalDataManager.userId));
					params.add(new KeyValuePair("name", globalDataManager.username));
					params.add(new KeyValuePair("sex", globalDataManager.userSex));
					params.add(new KeyValuePair("birthday", globalDataManager.userBirthday));
					params.add(new KeyValuePair("job", globalDataManager.userJob));
					
					try {
						this.responseData = httpUtility.sendPostDataWithImage("http://203.0.113.10/backend/index.php/mobile/member/member_update_personal_info", params, imageData);
						if (this.responseData != null) {
							// Only 2xx responses are parsed; other status codes fall through with
							// no message, and only the progress dialog is dismissed.
							if (this.responseData.getStatusCode() >= 200 && this.responseData.getStatusCode() < 300) {
								String responseContent = this.responseData.getResponseContent();
								JSONObject resJsonData = new JSONObject(responseContent);
								int status = resJsonData.getInt("status");
								
								// On success the activity closes straight from the worker thread;
								// any other status shows the alert below.
								if (status == UUConstants.SUCCESS) {
									
									finish();
									
								} else {
									runOnUiThread(new Runnable() {
										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(PersonalInfoActivity.this);
											builder.setTitle("")
											.setMessage("请填写所有信息")
											.setPositiveButton("是",
													new DialogInterface.OnClickListener() {

														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													});
											AlertDialog alert = builder.create();
											alert.show();
											// The message view is restyled after show(), because
											// before that the dialog's views do not exist yet.
											TextView messageText = (TextView)alert.findViewById(android.R.id.message);
											messageText.setGravity(Gravity.CENTER);
											messageText.setText("请填写所有信息");
											messageText.setTextColor(getResources().getColor(R.color.alert_txt_color));
										}
									});
								}
							}
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									UUToast.showToast(PersonalInfoActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
								}
							});
						}
					} catch (Exception e) {
						// Any failure in the request, JSON parsing or a missing "status" key lands
						// here and is only printed.
						e.printStackTrace();
					} finally {
						// Runs on every path, so the progress dialog is always dismissed on the UI
						// thread.
						runOnUiThread(new Runnable() {
							public void run() {
								progressDialog.dismiss();
							}
						});
					}
				}
			}.start();
			
        } else if (v == this.sexLayout) {
        	this.chooseSexLayout.setVisibility(View.VISIBLE);
        	this.choosePhotoSourceLayout.setVisibility(View.GONE);
        	this.chooseDateLayout.setVisibility(View.GONE);
			this.dialogLayout.setVisibility(View.VISIBLE);
			// Sets the check marks to the sex currently stored before the panel is seen.
			this.chooseSexCheckview();
        } else if (v == this.manLayout) {
        	// The stored codes are "1" for this row and "2" for the other; the overlay closes
        	// right after the choice.
        	globalDataManager.userSex = "1";
        	this.chooseSexCheckview();
        	this.sexView.setText("男");
        	this.dialogLayout.setVisibility(View.GONE);
        } else if (v == this.womenLayout) {
        	globalDataManager.userSex = "2";
        	this.chooseSexCheckview();
        	this.sexView.setText("女");
        	this.dialogLayout.setVisibility(View.GONE);
        } else if (v == this.birthdayLayout) {
        	this.chooseDateLayout.setVisibility(View.VISIBLE);
        	this.choosePhotoSourceLayout.setVisibility(View.GONE);
        	this.chooseSexLayout.setVisibility(View.GONE);
        	// Pre-fills the picker from the shown birthday. If the text does not parse (for
        	// example when it is empty), the exception is ignored and the picker keeps its current
        	// date.
        	try {
        		Date currentDate = dateFormat.parse((String)this.birthdayView.getText());
        		Calendar calendar = Calendar.getInstance();
            	calendar.setTime(currentDate);
            	// Calendar.MONTH and DatePicker both count months from zero, so "1990-03-07"
            	// becomes updateDate(1990, 2, 7).
            	this.datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        	} catch (ParseException e) {
        		
        	}        	
			this.dialogLayout.setVisibility(View.VISIBLE);
        } else if (v == this.dialogLayout) {
            // Clicks on the panels' own items go to their listeners, so only a tap on the backdrop
            // reaches this branch.
            this.dialogLayout.setVisibility(View.GONE);
        } else if(v == this.profileImgView) {
        	this.choosePhotoSourceLayout.setVisibility(View.VISIBLE);
        	this.chooseSexLayout.setVisibility(View.GONE);
        	this.chooseDateLayout.setVisibility(View.GONE);
            this.dialogLayout.setVisibility(View.VISIBLE);
        } else if(v == this.cameraItemBtn) {
            // getTempUri creates a new temp file and points imageFile at it; the camera writes the
            // full photo there via EXTRA_OUTPUT.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
            startActivityForResult(intent, CAMERA_REQUEST_CODE);           
            this.dialogLayout.setVisibility(View.GONE);
        } else if(v == this.libraryItemBtn) {
            // The crop extras ask the picker for a 400x400 square JPEG written to the temp Uri;
            // the result handler then re-encodes the picked image into imageFile anyway.
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("outputX", 400);
            intent.putExtra("outputY", 400);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        	intent.putExtra("scale", true);
        	intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
            startActivityForResult(intent, GALLERY_REQUEST_CODE);
            this.dialogLayout.setVisibility(View.GONE);
        } else if(v == this.cancelBtn || v == this.chooseDateDlgCancelBtn) {
            this.dialogLayout.setVisibility(View.GONE);
        } else if (v == this.chooseDateDlgOkBtn) {
        	this.dialogLayout.setVisibility(View.GONE);
        	Calendar c = Calendar.getInstance();
            // The picker's zero-based month goes straight into Calendar.set, so month 0, day 15 of
            // 2000 formats as "2000-01-15".
            c.set(this.datePicker.getYear(), this.datePicker.getMonth(), this.datePicker.getDayOfMonth());
            this.birthdayView.setText(dateFormat.format(c.getTime()));
        }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.imageFile != null) {
			// Saves the temp path so onCreate can rebuild imageFile if the activity is destroyed
			// while the camera or gallery is open.
			outState.putString("imagePath", this.imageFile.getPath());
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAMERA_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
                    Intent intent = new Intent("com.android.camera.action.CROP");
                    // The Uri of the captured photo must be taken before getTempUri below, because
                    // that call moves imageFile to a new file for the crop output.
                    Uri uri = Uri.fromFile(this.imageFile);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("crop", "true");
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 400);
                    intent.putExtra("outputY", 400);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, getTempUri());
                    startActivityForResult(intent, CROP_REQUEST_CODE);
                } catch (ActivityNotFoundException anfe) {
                    // Shown when no activity handles the crop intent; by then imageFile already
                    // points to the new empty crop output file.
                    String errorMessage = "Your device doesn't support the crop action!";
                    
                    UUToast.showToast(PersonalInfoActivity.this, errorMessage, Toast.LENGTH_LONG);
                }
            } else {
            	// On cancel the temp file is deleted and cleared, so a later submit sends no
            	// image.
            	this.imageFile.delete();
            	this.imageFile = null;
            }
        } else if (requestCode == CROP_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {       
            	// The crop wrote into imageFile, so the preview shows the cropped image.
            	Glide.with(this).load(this.imageFile).error(R.drawable.empty_profile_img).into(this.profileImgView);
            } else {
            	this.imageFile.delete();
            	this.imageFile = null;
            }
        } else if (requestCode == GALLERY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
            	try {
            		// Decodes the picked image and re-encodes it as JPEG at quality 100 into
            		// imageFile. Any failure is swallowed, and the Glide load below then falls
            		// back to the placeholder.
            		InputStream in = getContentResolver().openInputStream(data.getData());
            		FileOutputStream out = new FileOutputStream(this.imageFile);
            		BitmapFactory.decodeStream(in).compress(Bitmap.CompressFormat.JPEG, 100, out);
            		in.close();
            		out.close();
            	} catch (Exception e) {
            	}
            	Glide.with(this).load(this.imageFile).error(R.drawable.empty_profile_img).into(this.profileImgView);
            } else {
            	this.imageFile.delete();
            	this.imageFile = null;
            }
        }
	}
	
	/**
	 * Returns null for a null file, a missing file or content BitmapFactory cannot decode;
	 * otherwise it decodes the image and re-encodes it as JPEG at quality 100.
	 */
	private byte[] getByteArrayFromFile(File imageFile) {
		byte[] data = null;
		if (imageFile != null) {
			FileInputStream fis = null;
			try{
				fis = new FileInputStream(imageFile);
			} catch(FileNotFoundException e) {
				return data;
			}
			Bitmap bm = BitmapFactory.decodeStream(fis);
			if (bm == null) {
				return data;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			data = baos.toByteArray();
		}
		
		return data;
	}

	private Uri getTempUri() {
		// The timestamp makes each call produce a new name, profile_<yyyyMMdd>_<hhmmss>.jpg, so
		// two calls in the same second give the same file.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_hhmmss");
		String dt = sdf.format(new Date());
		this.imageFile = null;
		this.imageFile = new File(Environment.getExternalStorageDirectory() + "/UU/", "profile_" + dt + ".jpg");
		
		// mkdir creates only the "UU" folder, directly under the external storage root.
		File file = new File(Environment.getExternalStorageDirectory() + "/UU");
		if (!file.exists()) {
			file.mkdir();
		}
		// Creates the file empty so the Uri handed to the camera, gallery or crop activity refers
		// to an existing file.
		if (!this.imageFile.exists()) {
			try {
				this.imageFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		this.imagePath = Environment.getExternalStorageDirectory() + "/UU/" + "profile_" + dt + ".jpg";
		Uri imageUri = Uri.fromFile(this.imageFile);
		
        return imageUri;
    }
	
	/**
	 * Shows the man check mark only when userSex is "1"; any other value, including null, shows
	 * the woman check mark instead.
	 */
	private void chooseSexCheckview() {
		if ("1".equals(this.globalDataManager.userSex)) {
			this.manCheckView.setVisibility(View.VISIBLE);
			this.womenCheckView.setVisibility(View.INVISIBLE);
		} else {
			this.manCheckView.setVisibility(View.INVISIBLE);
        	this.womenCheckView.setVisibility(View.VISIBLE);
		}
	}
}
