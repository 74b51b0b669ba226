/*
 * Runs a multiple-choice quiz screen. On creation it shows a progress dialog and fetches the
 * question list for the current member on a worker thread, then shows the first question on the UI
 * thread. Each tap on an answer row marks the rows, shows a result overlay and advances a counter.
 * Tapping continue shows the next question or, after the last, posts to the server and finishes
 * with the number of right answers. Text questions show four answer rows; image questions show two
 * rows plus a pager of up to eight images.
 */
package com.calravia.smp.square.taskcenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.CirclePageIndicator;
import com.calravia.smp.GlobalDataManager;
import com.calravia.smp.R;
import com.calravia.smp.UUConstants;
import com.calravia.smp.components.AutoScrollViewPager;
import com.calravia.smp.components.ImagePagerAdapter;
import com.calravia.smp.components.UUProgressDialog;
import com.calravia.smp.components.UUToast;
import com.calravia.smp.http.HttpResponseData;
import com.calravia.smp.http.HttpUtility;
import com.calravia.smp.http.KeyValuePair;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionAnswerActivity extends Activity
	implements View.OnClickListener {
	
	private ImageButton backBtn = null;
	
	private FrameLayout imagePagerLayout = null;
	private AutoScrollViewPager viewPager = null;
	private ImagePagerAdapter imagePagerAdapter = null;
	private CirclePageIndicator pageIndicator = null;
	
	/**
	 * showQuestion clears and refills this list for image questions, then calls
	 * notifyDataSetChanged on the adapter built from it in onCreate.
	 */
	private ArrayList<String> imagesUrlList = new ArrayList<String>();
	
	private ProgressDialog progressDialog = null;
	
	private TextView questionTextView = null;
	
	private TextView counterView = null;
	
	private LinearLayout answerLayout1 = null;
	private LinearLayout answerLayout2 = null;
	private LinearLayout answerLayout3 = null;
	private LinearLayout answerLayout4 = null;
	private TextView answerMarkView1 = null;
	private TextView answerMarkView2 = null;
	private TextView answerMarkView3 = null;
	private TextView answerMarkView4 = null;
	private TextView answerContentView1 = null;
	private TextView answerContentView2 = null;
	private TextView answerContentView3 = null;
	private TextView answerContentView4 = null;
	
	private RelativeLayout resultDlgLayout = null;
	private RelativeLayout resultDlgView = null;
	private TextView continueBtn = null;
	private TextView answerTextView = null;
	
	/**
	 * Starts empty, so the length check in onClick works even when the fetch fails. The worker
	 * thread in onCreate replaces it with the server's array, and the UI thread reads it
	 * afterwards.
	 */
	private JSONArray questions = new JSONArray();
	
	/**
	 * 1-based row number (1 to 4) compared with the argument of answerQuestion; loaded from
	 * answer_no by showQuestion. While it is 0, no row matches it.
	 */
	private int rightAnswerIndex = 0;
	/**
	 * Counts answered questions and is also the 0-based index of the next question to show. For
	 * example, after the first answer it becomes 1, and continue shows questions[1].
	 */
	private int takenTestCount = 0;
	/**
	 * Count of correct answers, returned to the caller as the rightAnswerCount extra by endTest.
	 */
	private int rightAnsNums = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question_answer);
		
		// Shown before the fetch starts and dismissed in the worker's finally block.
		this.progressDialog = UUProgressDialog.getProgressDialog(this);
		
		this.backBtn = (ImageButton)this.findViewById(R.id.back_btn);
		this.backBtn.setOnClickListener(this);
		
		this.imagePagerLayout = (FrameLayout)this.findViewById(R.id.imagePagerLayout);
		this.viewPager = (AutoScrollViewPager)this.findViewById(R.id.view_pager);
		this.pageIndicator = (CirclePageIndicator)this.findViewById(R.id.page_indicator);
		
		// The adapter is built over imagesUrlList, which is empty until an image question is
		// shown.
		this.imagePagerAdapter = new ImagePagerAdapter(getApplicationContext(), imagesUrlList);
		
		this.viewPager.setAdapter(imagePagerAdapter);
		this.viewPager.setSlideBorderMode(AutoScrollViewPager.SLIDE_BORDER_MODE_TO_PARENT);
		// Cycling is off, so paging stops at the first and last image instead of wrapping.
		this.viewPager.setCycle(false);
		this.pageIndicator.setViewPager(viewPager);
		
		this.questionTextView = (TextView)this.findViewById(R.id.questionTextView);
		this.counterView = (TextView)this.findViewById(R.id.amountView);
		
		this.answerLayout1 = (LinearLayout)this.findViewById(R.id.answerLayout1);
		this.answerLayout2 = (LinearLayout)this.findViewById(R.id.answerLayout2);
		this.answerLayout3 = (LinearLayout)this.findViewById(R.id.answerLayout3);
		this.answerLayout4 = (LinearLayout)this.findViewById(R.id.answerLayout4);
		
		this.answerLayout1.setOnClickListener(this);
		this.answerLayout2.setOnClickListener(this);
		this.answerLayout3.setOnClickListener(this);
		this.answerLayout4.setOnClickListener(this);
		
		this.answerMarkView1 = (TextView)this.findViewById(R.id.answerMark1);
		this.answerMarkView2 = (TextView)this.findViewById(R.id.answerMark2);
		this.answerMarkView3 = (TextView)this.findViewById(R.id.answerMark3);
		this.answerMarkView4 = (TextView)this.findViewById(R.id.answerMark4);
		
		this.answerContentView1 = (TextView)this.findViewById(R.id.answerContent1);
		this.answerContentView2 = (TextView)this.findViewById(R.id.answerContent2);
		this.answerContentView3 = (TextView)this.findViewById(R.id.answerContent3);
		this.answerContentView4 = (TextView)this.findViewById(R.id.answerContent4);
		
		this.resultDlgLayout = (RelativeLayout)this.findViewById(R.id.resultDlgLayout);
		this.resultDlgView = (RelativeLayout)this.findViewById(R.id.resultDlgView);
		this.continueBtn = (TextView)this.findViewById(R.id.continueBtn);
		this.continueBtn.setOnClickListener(this);
		this.answerTextView = (TextView)this.findViewById(R.id.answerTextView);
		
		// 开始获取题库信息
		this.progressDialog.show();
		// The network request runs off the main thread; every UI update from it goes through
		// runOnUiThread.
		new Thread() {
			HttpResponseData responseData;
			public void run() {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				GlobalDataManager.getSharedGlobalDataManager();
				String userId = GlobalDataManager.userId;
				params.add(new KeyValuePair("memberid", userId));
				
				HttpUtility httpUtility = new HttpUtility();
				try {
					responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/sign/sign_qa_question_list", params);
					if (responseData != null) {
						// Only 2xx responses are parsed. Other codes, a non-success status or a
						// JSON error leave questions empty, and no question is shown.
						if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
							String responseContent = responseData.getResponseContent();
							JSONObject resJsonData = new JSONObject(responseContent);
							int status = resJsonData.getInt("status");
							if (status == UUConstants.SUCCESS) {
								questions = resJsonData.getJSONArray("qaquestionlist");
								// With an empty list nothing is displayed, and only the dialog is
								// dismissed.
								if (questions.length() > 0) {
									// 显示第一题
									runOnUiThread(new Runnable() {
										public void run() {
											showQuestion(0);
										}
									});
								}
							}
						}
					}
					else {
						// 网络连接错误
						runOnUiThread(new Runnable() {
							public void run() {
								UUToast.showToast(QuestionAnswerActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
							}
						});
					}
				}
				catch (Exception e) {
					
				}
				finally {
					// Runs on every path, including exceptions, so the progress dialog never stays
					// on screen.
					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.dismiss();
						}
					});
				}
			}
		}.start();
	}
	
	@Override
	public void onClick(View v) {
		if (v == backBtn) { // 后退
			// Leaving with the back button reports a cancel, unlike endTest, which reports
			// RESULT_FIRST_USER.
			setResult(RESULT_CANCELED);
			finish();
		}
		else if (v == answerLayout1) {
			answerQuestion(1);
		}
		else if (v == answerLayout2) {
			answerQuestion(2);
		}
		else if (v == answerLayout3) {
			answerQuestion(3);
		}
		else if (v == answerLayout4) {
			answerQuestion(4);
		}
		else if (v == continueBtn) {
			// Hides the result overlay before the next question is drawn or the test ends.
			this.resultDlgLayout.setVisibility(View.GONE);
			// With 3 questions, continue after the third answer sees takenTestCount 3, which is
			// not less than 3, so endTest runs.
			if (this.takenTestCount < this.questions.length()) {
				showQuestion(this.takenTestCount);
			}
			else {
				// 已答完题库，通知服务器并返回答对题数
				endTest();
			}
		}
	}
	
	/**
	 * Index is the 1-based row number passed from onClick. Marks set here stay until showQuestion
	 * resets them for the next question.
	 */
	private void answerQuestion(int index) {
		// A right answer colours only the chosen row. A wrong answer colours the chosen row as
		// wrong and the correct row as right.
		if (index == this.rightAnswerIndex) {
			this.rightAnsNums++;
			this.resultDlgView.setBackgroundResource(R.drawable.answer_right_alert_bg);
			
			switch (index) {
			case 1:
				this.answerMarkView1.setBackgroundResource(R.drawable.answer_right_mark);
				this.answerMarkView1.setTextColor(Color.parseColor("#fffefe"));
				// The overlay's answer text always shows the correct answer's content, whichever
				// branch runs.
				this.answerTextView.setText(this.answerContentView1.getText());
				break;

			case 2:
				this.answerMarkView2.setBackgroundResource(R.drawable.answer_right_mark);
				this.answerMarkView2.setTextColor(Color.parseColor("#fffefe"));
				this.answerTextView.setText(this.answerContentView2.getText());
				break;
				
			case 3:
				this.answerMarkView3.setBackgroundResource(R.drawable.answer_right_mark);
				this.answerMarkView3.setTextColor(Color.parseColor("#fffefe"));
				this.answerTextView.setText(this.answerContentView3.getText());
				break;
				
			case 4:
				this.answerMarkView4.setBackgroundResource(R.drawable.answer_right_mark);
				this.answerMarkView4.setTextColor(Color.parseColor("#fffefe"));
				this.answerTextView.setText(this.answerContentView4.getText());
				break;
			}
			// The overlay covers the answer rows until continue is tapped, which hides it again.
			this.resultDlgLayout.setVisibility(View.VISIBLE);
		}
		else {
			this.resultDlgView.setBackgroundResource(R.drawable.answer_wrong_alert_bg);
			
			switch (index) {
			case 1:
				this.answerMarkView1.setBackgroundResource(R.drawable.answer_wrong_mark);
				this.answerMarkView1.setTextColor(Color.parseColor("#fffefe"));
				break;
				
			case 2:
				this.answerMarkView2.setBackgroundResource(R.drawable.answer_wrong_mark);
				this.answerMarkView2.setTextColor(Color.parseColor("#fffefe"));
				break;
				
			case 3:
				this.answerMarkView3.setBackgroundResource(R.drawable.answer_wrong_mark);
				this.answerMarkView3.setTextColor(Color.parseColor("#fffefe"));
				break;
				
			case 4:
				this.answerMarkView4.setBackgroundResource(R.drawable.answer_wrong_mark);
				this.answerMarkView4.setTextColor(Color.parseColor("#fffefe"));
				break;
			}
			
			// 正确答案
			switch (this.rightAnswerIndex) {
			case 1:
				this.answerMarkView1.setBackgroundResource(R.drawable.answer_right_mark);
				this.answerMarkView1.setTextColor(Color.parseColor("#fffefe"));
				this.answerTextView.setText(this.answerContentView1.getText());
				break;
				
			case 2:
				this.answerMarkView2.setBackgroundResource(R.drawable.answer_right_mark);
				this.answerMarkView2.setTextColor(Color.parseColor("#fffefe"));
				this.answerTextView.setText(this.answerContentView2.getText());
				break;
				
			case 3:
				this.answerMarkView3.setBackgroundResource(R.drawable.answer_right_mark);
				this.answerMarkView3.setTextColor(Color.parseColor("#fffefe"));
				this.answerTextView.setText(this.answerContentView3.getText());
				break;
				
			case 4:
				this.answerMarkView4.setBackgroundResource(R.drawable.answer_right_mark);
				this.answerMarkView4.setTextColor(Color.parseColor("#fffefe"));
				this.answerTextView.setText(this.answerContentView4.getText());
				break;
			}
			
			this.resultDlgLayout.setVisibility(View.VISIBLE);
		}
		
		// Incremented for right and wrong answers alike, so it always counts questions answered.
		this.takenTestCount++;
	}
	
	/**
	 * counter is 0-based; the displayed number is counter + 1, so counter 0 shows "1. " before the
	 * question text.
	 */
	private void showQuestion(int counter) {
		try {
			JSONObject tempObj = this.questions.getJSONObject(counter);
			String questionContentText = (counter + 1) + ". " +
					tempObj.getString("question");
			this.questionTextView.setText(questionContentText);
            
            // Must be set before any answer is tapped, because answerQuestion compares against it.
            this.rightAnswerIndex = tempObj.getInt("answer_no");
            
            int isImageSubject = tempObj.getInt("is_image_subject");
            // A value of 0 means a text question; any other value is treated as an image question.
            if (isImageSubject == 0) {
            	// 是文字题
            	this.imagePagerLayout.setVisibility(View.GONE);
            	this.answerLayout3.setVisibility(View.VISIBLE);
            	this.answerLayout4.setVisibility(View.VISIBLE);
            	// Resets marks left coloured by answerQuestion on the previous question.
            	this.answerMarkView1.setBackgroundResource(R.drawable.answer_default_mark);
            	this.answerMarkView2.setBackgroundResource(R.drawable.answer_default_mark);
				this.answerMarkView3.setBackgroundResource(R.drawable.answer_default_mark);
				this.answerMarkView4.setBackgroundResource(R.drawable.answer_default_mark);
            	this.answerMarkView1.setTextColor(Color.parseColor("#333333"));
            	this.answerMarkView2.setTextColor(Color.parseColor("#333333"));
				this.answerMarkView3.setTextColor(Color.parseColor("#333333"));
				this.answerMarkView4.setTextColor(Color.parseColor("#333333"));
            	this.answerContentView1.setText(tempObj.getString("answer1"));
            	this.answerContentView2.setText(tempObj.getString("answer2"));
            	this.answerContentView3.setText(tempObj.getString("answer3"));
            	this.answerContentView4.setText(tempObj.getString("answer4"));
            }
            else {
            	// 是图片题
            	this.imagePagerLayout.setVisibility(View.VISIBLE);
            	this.answerLayout3.setVisibility(View.GONE);
            	this.answerLayout4.setVisibility(View.GONE);
            	this.answerMarkView1.setBackgroundResource(R.drawable.answer_default_mark);
            	this.answerMarkView2.setBackgroundResource(R.drawable.answer_default_mark);
            	this.answerMarkView1.setTextColor(Color.parseColor("#333333"));
            	this.answerMarkView2.setTextColor(Color.parseColor("#333333"));
            	this.answerContentView1.setText(tempObj.getString("answer1"));
            	this.answerContentView2.setText(tempObj.getString("answer2"));
            	// Clears the URLs of the previous image question so the pager shows only this
            	// question's images.
            	this.imagesUrlList.clear();
            	// Reads the keys image_url1 to image_url8. A missing key throws inside the inner
            	// try and skips only that key. Empty values are also skipped, so the list holds 0
            	// to 8 URLs.
            	for (int i=1; i<=8; i++) {
            		try {
            			String imageUrl = tempObj.getString("image_url" + i);
            			if (!imageUrl.isEmpty()) {
            				// Each value is a path that is appended to the server host.
            				this.imagesUrlList.add("http://203.0.113.10" + tempObj.getString("image_url" + i));
            			}
            		}
            		catch (JSONException exeption) {
            			
            		}
            	}
            	// A single image gets no page indicator. Zero or several images leave it visible.
            	if (this.imagesUrlList.size() == 1) {
            		this.pageIndicator.setVisibility(View.INVISIBLE);
            	}
            	else {
            		this.pageIndicator.setVisibility(View.VISIBLE);
            	}
            	// Tells the pager that the URL list has changed.
            	this.imagePagerAdapter.notifyDataSetChanged();
            }
		}
		catch (JSONException e) {
			
		}
	}
	
	/**
	 * Called once every question has been answered. It reports completion to the server and then
	 * finishes the activity on the UI thread.
	 */
	private void endTest() {
		new Thread() {
			HttpResponseData responseData;
			public void run() {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				// The final report sends fixed values of 0 for question and answer, plus the
				// member id.
				params.add(new KeyValuePair("questionid", "0"));
				params.add(new KeyValuePair("answerno", "0"));
				GlobalDataManager.getSharedGlobalDataManager();
				String userId = GlobalDataManager.userId;
				params.add(new KeyValuePair("memberid", userId));
				
				HttpUtility httpUtility = new HttpUtility();
				try {
					responseData = httpUtility.sendPostData("http://203.0.113.10/backend/index.php/mobile/sign/sign_qa_answer", params);
					if (responseData != null) {
						if (responseData.getStatusCode() >= 200 && responseData.getStatusCode() < 300) {
							String responseContent = responseData.getResponseContent();
							JSONObject resJsonData = new JSONObject(responseContent);
							resJsonData.getInt("status");
						}
					}
					else {
						// 网络连接错误
						runOnUiThread(new Runnable() {
							public void run() {
								UUToast.showToast(QuestionAnswerActivity.this, "网络连接错误!", Toast.LENGTH_SHORT);
							}
						});
					}
				}
				catch (Exception e) {
					
				}
				finally {
					// Runs on every path, so the activity finishes with the score even when the
					// request fails or throws.
					runOnUiThread(new Runnable() {
						public void run() {
							Intent data = new Intent();
							// The caller reads the score from the rightAnswerCount extra, together
							// with the RESULT_FIRST_USER result code.
							data.putExtra("rightAnswerCount", rightAnsNums);
							setResult(RESULT_FIRST_USER, data);
							finish();
						}
					});
				}
			}
		}.start();
	}
}
