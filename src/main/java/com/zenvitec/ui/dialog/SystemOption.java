/*
 * Shows a modal system settings dialog whose switches, radio groups and seek bars are loaded from
 * NtUserDefaults when the dialog is created, then kept in fields while the user edits.
 * onCreateDialog reads each stored value, sets the control, and only then attaches a listener that
 * copies later changes into the matching field. Groups for unavailable or hidden features are set
 * to GONE. onDone compares each field with the stored value and writes only the ones that differ,
 * passes hover and long-press changes on to the editor, and asks NtSystemSettings to save.
 * GroupUpStyleStack gives the visible option groups a joined top, middle and bottom background.
 */
package com.zenvitec.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.ModelManagerSaveContext;
import com.zenvitec.ex.google.ExGoogleDriveManager;
import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtCommand;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.NtSystemSettings;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.ui.common.UiButton;
import com.zenvitec.ui.common.UiRadioGroup;
import com.zenvitec.ui.common.UiSwitch;
import com.zenvitec.ui.common.UiTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * システム設定ダイアログ。
 */
public class SystemOption extends UiDialog {

	/**
	 * Shared defaults store, fetched in onCreateDialog before any control is loaded; onDone reads
	 * it again and writes into it.
	 */
	private NtUserDefaults mDefaults = null;

	private boolean mShowHover = false;
	private UiRadioGroup mGroupCommandButtons = null;
	/**
	 * Index of the checked command-button radio, stored as is under CommandButtons.
	 */
	private int mCommandButtons = 1;

	private UiRadioGroup			mGroupPositionMap		= null;
	private UiTextView              mTextViewPositionMap	= null;
	private boolean                 mPositionMapState		= true;
	/**
	 * Radio index 0 or 1, not the stored value: a stored DungeonMapPos of 16 reads as 0 and
	 * anything else reads as 1, and onDone writes 16 for index 0 and 0 for index 1.
	 */
	private int                     mPositionMapPos			= 1;

	private SeekBar                 mSeekBarOneTapScrollerDisplayDelay	= null;
	private UiTextView              mTextViewOneTapScrollerDisplayDelay	= null;
	private boolean                 mOneTapScroller							= true;
	private int                     mOneTapScrollerDisplayDelay						= 1; // 表示遅延
	/**
	 * Seek bar progress in tenths of the stored OneTapScrollerDisplayDelay float, truncated when
	 * read: the default 0.1 gives 1, and progress 5 is saved back as 0.5.
	 */
	private String                  mFormatOneTapScrollerDisplayDelay	= null;
	private UiRadioGroup			mGroupOneTapScrollerLocation		= null;	// ワンタップ スクローラーの位置
	private UiTextView              mTextViewOneTapScrollerLocation		= null;
	private int                     mOneTapScrollerLocation						= 0;

	private SeekBar                 mSeekBarDrawTime		= null;
	private UiTextView              mTextViewDrawTime		= null;
	private boolean					mDrawLongPressJudge		= true;
	/**
	 * Seek bar progress for the long-press time, on the same scale the label and the
	 * DrawLongPressTime write in onDone use.
	 */
	private int                     mLongPressTime			= 3;
	private String                  mFormatDrawTime			= null;

	private boolean                 mSaveCameraRoll			= true;

	private UiButton                mButtonTumblrLogout		= null;
	private UiTextView              mTextViewTumblrCertifyStatus	= null;

	private UiButton                mButtonGoogleLogout				= null;	// Google Driveログアウトボタン.
	private UiTextView              mTextViewGoogleCertifyStatus	= null;	// Google Drive認証状態表示

	private boolean					mHighResolution			= false;

	/**
	 * Compared with MMJNtHistoryBarShow in onDone; nothing in the dialog changes it, as its group
	 * is hidden.
	 */
	private boolean					mHistoryTab             = true;			// 表示/非表示

	private UiRadioGroup			mGroupPaintResponse		= null;
	/**
	 * Index of the checked paint-response radio, stored as is under PaintResponse.
	 */
	private int                     mPaintResponse			= 0;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		mViewId = R.layout.dialog_systemoption;
		mTitleId = R.string.SystemOption_Title;
		setModal(true);
		
		mDefaults = NtUserDefaults.getInstance();
		
		// The base dialog is built after the layout id, title id and modal flag are set, and every
		// findViewById below reads from the returned dialog.
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// ユーザボタンは常にhiddenに変更
		UiButton buttonUser = (UiButton)dlg.findViewById(R.id.button_user);
		if (buttonUser != null) {
			buttonUser.setVisibility(View.GONE);
		}

		UiSwitch switchGenerateHDImage = (UiSwitch)dlg.findViewById(R.id.switch_generatehdimage);
		// Read even when the switch is missing, so onDone then compares the stored value with
		// itself and writes nothing.
		mHighResolution = mDefaults.getBoolValue("GenerateHDImage", true);
		if (switchGenerateHDImage != null) {
			switchGenerateHDImage.setChecked(mHighResolution);
			switchGenerateHDImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					mHighResolution = isChecked;
				}
			});
		}

		// Collects the visible option groups in display order (one-tap scroller, hover, command
		// buttons, position map) so apply can style them as one joined block; groups set to GONE
		// are not added.
		GroupUpStyleStack viewPanel = new GroupUpStyleStack();
		// 履歴タブの表示・非表示
		LinearLayout group = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_ShowHistoryTab);
		// 非表示
		group.setVisibility(View.GONE);
		// ワンタップスクローラ
		LinearLayout group1 = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_OneTapScroller);
		{
			// An unavailable feature hides the whole group and skips loading its controls.
			if (NtFeatureManager.getInstance().isAvailable(NtFeature.OneTapScroller) == false) {
				group1.setVisibility(View.GONE);
			}
			else {
				UiSwitch switchOneTapScroller = (UiSwitch)dlg.findViewById(R.id.switch_onetapscroller);
				mOneTapScroller = mDefaults.getBoolValue("OneTapScroller", true);
				if (switchOneTapScroller != null) {
					switchOneTapScroller.setChecked(mOneTapScroller);
					// Toggling the scroller enables or disables the location and delay controls.
					// The fields are assigned further down, but the listener runs only on a later
					// toggle, and the null checks cover views the lookups did not find.
					switchOneTapScroller.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							mOneTapScroller = isChecked;
							if (mGroupOneTapScrollerLocation != null) {
								mGroupOneTapScrollerLocation.setEnabled(isChecked);
							}
							if (mTextViewOneTapScrollerLocation != null) {
								mTextViewOneTapScrollerLocation.setEnabled(isChecked);
							}
							if (mSeekBarOneTapScrollerDisplayDelay != null) {
								mSeekBarOneTapScrollerDisplayDelay.setEnabled(isChecked);
							}
							if (mTextViewOneTapScrollerDisplayDelay != null) {
								mTextViewOneTapScrollerDisplayDelay.setEnabled(isChecked);
							}
						}
					});
				}
				mGroupOneTapScrollerLocation = (UiRadioGroup)dlg.findViewById(R.id.group_onetapscroller_location);
				mTextViewOneTapScrollerLocation = (UiTextView)dlg.findViewById(R.id.textview_onetapscroller_location);
				mOneTapScrollerLocation = mDefaults.getIntValue("OneTapScrollerLocation", 0);
				if (mGroupOneTapScrollerLocation != null) {
					// The initial index is set before the listener is attached, so loading does
					// not pass through the listener. The controls start disabled when the scroller
					// is off, matching what the switch listener does.
					mGroupOneTapScrollerLocation.setCurrentButtonIndex(mOneTapScrollerLocation);
					if (mOneTapScroller == false) {
						mGroupOneTapScrollerLocation.setEnabled(false);
						if (mTextViewOneTapScrollerLocation != null) {
							mTextViewOneTapScrollerLocation.setEnabled(false);
						}
					}
					mGroupOneTapScrollerLocation.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							mOneTapScrollerLocation = mGroupOneTapScrollerLocation.getCurrentButtonIndex();
						}
					});
				}
				mSeekBarOneTapScrollerDisplayDelay = (SeekBar)dlg.findViewById(R.id.seekbar_onetapscroller_displaydeelay);
				mTextViewOneTapScrollerDisplayDelay = (UiTextView)dlg.findViewById(R.id.textview_onetapscroller_displaydeelay);
				// The label's layout text is kept as the format, so this view must exist and its
				// text must be a String holding one float conversion.
				mFormatOneTapScrollerDisplayDelay = (String)mTextViewOneTapScrollerDisplayDelay.getText();
				// Truncates instead of rounding, unlike the long-press time below; onDone uses the
				// same expression, so its comparison matches what was loaded here.
				mOneTapScrollerDisplayDelay = (int)(mDefaults.getFloatValue("OneTapScrollerDisplayDelay", 0.1f) * 10);
				if (mSeekBarOneTapScrollerDisplayDelay != null) {
					mSeekBarOneTapScrollerDisplayDelay.setProgress(mOneTapScrollerDisplayDelay);
					setTextViewOneTapScrollerDisplayDelay();
					if (mOneTapScroller == false) {
						mSeekBarOneTapScrollerDisplayDelay.setEnabled(false);
						if (mTextViewOneTapScrollerDisplayDelay != null) {
							mTextViewOneTapScrollerDisplayDelay.setEnabled(false);
						}
					}
					mSeekBarOneTapScrollerDisplayDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Reads the bar rather than the progress argument, which gives the
							// same value; the label is redrawn on each move.
							mOneTapScrollerDisplayDelay = mSeekBarOneTapScrollerDisplayDelay.getProgress();
							setTextViewOneTapScrollerDisplayDelay();
						}
						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {}
						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {}
					});
				}
				viewPanel.add(group1);
			}
			
		}
		// コマンドホバーセレクターの可視性
		group1 = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_ShowHover);
		{
			// The hover switch is loaded only on tablet-sized screens; elsewhere mShowHover stays
			// false, and onDone skips the hover key under the same size check.
			if (CmUtils.isTabletSize()) {
				UiSwitch switchShowHover = (UiSwitch)dlg.findViewById(R.id.switch_showhover);
				mShowHover = mDefaults.getBoolValue("HoverSelectorEnable", false);
				if (switchShowHover != null) {
					switchShowHover.setChecked(mShowHover);
					switchShowHover.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							mShowHover = isChecked;
						}
					});
				}
				viewPanel.add(group1);
			}
			else {
				group1.setVisibility(View.GONE);
			}
		}

		// コマンドボタンの選択
		LinearLayout group2 = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_CommandButton);
		// The command-button group is not feature-gated and is always added to viewPanel.
		mGroupCommandButtons = (UiRadioGroup)dlg.findViewById(R.id.group_commandbuttons);
		mCommandButtons = mDefaults.getIntValue("CommandButtons", 1);
		if (mGroupCommandButtons != null) {
			mGroupCommandButtons.setCurrentButtonIndex(mCommandButtons);
			mGroupCommandButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					mCommandButtons = mGroupCommandButtons.getCurrentButtonIndex();
				}
			});
		}
		viewPanel.add(group2);

		// ポジションマップの可視化、位置
		group1 = (LinearLayout)dlg.findViewById(R.id.SystemOptionGroup_PositionMap);
		{
			if (NtFeatureManager.getInstance().isAvailable(NtFeature.PositionMap) == false) {
				group1.setVisibility(View.GONE);
			}
			else {
				UiSwitch switchPositionMap = (UiSwitch)dlg.findViewById(R.id.switch_positionmap);
				mPositionMapState = mDefaults.getBoolValue("DungeonMapState", true);
				if (switchPositionMap != null) {
					switchPositionMap.setChecked(mPositionMapState);
					switchPositionMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							// Turning the map off disables its position radios and label; turning
							// it on enables them again.
							mPositionMapState = isChecked;
							if (mGroupPositionMap != null) {
								mGroupPositionMap.setEnabled(isChecked);
							}
							if (mTextViewPositionMap != null) {
								mTextViewPositionMap.setEnabled(isChecked);
							}
						}
					});
				}
				mGroupPositionMap = (UiRadioGroup)dlg.findViewById(R.id.group_positionmap);
				mTextViewPositionMap = (UiTextView)dlg.findViewById(R.id.textview_positionmap_place);
				// Maps the stored position to a radio index: 16 gives index 0, and any other
				// value, including the default 0, gives index 1.
				mPositionMapPos = (mDefaults.getIntValue("DungeonMapPos", 0) == 16) ? 0 : 1;
				if (mGroupPositionMap != null) {
					mGroupPositionMap.setCurrentButtonIndex(mPositionMapPos);
					if (mPositionMapState == false) {
						mGroupPositionMap.setEnabled(false);
						if (mTextViewPositionMap != null) {
							mTextViewPositionMap.setEnabled(false);
						}
					}
					mGroupPositionMap.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							mPositionMapPos = mGroupPositionMap.getCurrentButtonIndex();
						}
					});
				}
				viewPanel.add(group1);
			}
		}

		// Styles the groups collected above; it must run after the last add, because apply reads
		// the stack only once.
		viewPanel.apply();
		
		// 手書き時の長押し
		UiSwitch switchDrawLongPress = (UiSwitch)dlg.findViewById(R.id.switch_drawlongpress);
		mDrawLongPressJudge = mDefaults.getBoolValue("DrawLongPressJudge", true);
		if (switchDrawLongPress != null) {
			switchDrawLongPress.setChecked(mDrawLongPressJudge);
			switchDrawLongPress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					mDrawLongPressJudge = isChecked;
					if (mSeekBarDrawTime != null) {
						mSeekBarDrawTime.setEnabled(isChecked);
					}
					if (mTextViewDrawTime != null) {
						mTextViewDrawTime.setEnabled(isChecked);
					}
				}
			});
		}
		
		// テキストモードの設定.
		UiButton buttonTextModeSettings = (UiButton)dlg.findViewById(R.id.SystemOption_TextModeSettings_btn);
		if (buttonTextModeSettings != null) {
			buttonTextModeSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag check stops repeated taps from stacking several text settings
					// dialogs; the closed listener does nothing.
					if (getFragmentManager().findFragmentByTag("SystemOption_TextModeSettings") == null) {
						TextSettings dlg = new TextSettings();
						dlg.setOnClosedListener(new UiDialog.OnClosedListener() {
							@Override
							public void onDialogClosed(String sender,Bundle params,boolean isdone) {
							}
						});
						dlg.show(getFragmentManager(), "SystemOption_TextModeSettings");
					}
				}
			});
		}

		mSeekBarDrawTime = (SeekBar)dlg.findViewById(R.id.seekbar_drawtime);
		mTextViewDrawTime = (UiTextView)dlg.findViewById(R.id.textview_drawtime);
		// As with the delay label, this label's text must be a String format that takes one float.
		mFormatDrawTime = (String)mTextViewDrawTime.getText();
		// The stored press time is in seconds with a 0.2 second floor; progress 0 means 0.2
		// seconds. For example 0.5 gives (0.5 - 0.2) * 10 = 3, the default field value. The step
		// is rounded, as the float stored for 0.7 reads back just under 5.
		mLongPressTime = (int)Math.round((mDefaults.getFloatValue("DrawLongPressTime", 0.5f) - 0.2) * 10);
		if (mSeekBarDrawTime != null) {
			mSeekBarDrawTime.setProgress(mLongPressTime);
			setTextViewDrawTime();
			// Controls start disabled when long-press judging is off, matching what the switch
			// listener does.
			if (mDrawLongPressJudge == false) {
				mSeekBarDrawTime.setEnabled(false);
				if (mTextViewDrawTime != null) {
					mTextViewDrawTime.setEnabled(false);
				}
			}
			mSeekBarDrawTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					mLongPressTime = mSeekBarDrawTime.getProgress();
					setTextViewDrawTime();
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
		}

		// カメラロール
		UiSwitch switchSaveCameraRoll = (UiSwitch)dlg.findViewById(R.id.switch_savecameraroll);
		mSaveCameraRoll = mDefaults.getBoolValue("SaveCameraRoll", true);
		if (switchSaveCameraRoll != null) {
			switchSaveCameraRoll.setChecked(mSaveCameraRoll);
			switchSaveCameraRoll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					mSaveCameraRoll = isChecked;
				}
			});
		}

		// カスタム辞書のアップデート機能を無効化
		UiButton buttonUpdateMazecDic = (UiButton)dlg.findViewById(R.id.button_update_mazecdic);
		// Hides the dictionary update button and, only when that button is found, its two related
		// views.
		if (buttonUpdateMazecDic != null) {
			buttonUpdateMazecDic.setVisibility(View.GONE);

			View viewSettingsMazec 		= dlg.findViewById(R.id.textview_settings_mazec);
			View viewUpdateMazecDic 	= dlg.findViewById(R.id.view_update_mazecdic);

			if(null != viewSettingsMazec)
				viewSettingsMazec.setVisibility(View.GONE);

			if(null != viewUpdateMazecDic)
				viewUpdateMazecDic.setVisibility(View.GONE);
		}

		// Tumblrログアウトボタン
		UiTextView label = (UiTextView)dlg.findViewById(R.id.textview_tumblr_certify);
		if (label != null) {
			label.setVisibility(View.GONE);
		}

		LinearLayout layout = (LinearLayout)dlg.findViewById(R.id.option_tumblr);
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
		
		// Google Driveログアウトボタン
		final Activity activity = getActivity();
		// Google Drive rows are set up only when an activity is attached and the manager reports
		// support; otherwise both Google views are hidden.
		if ((activity != null) && (ExGoogleDriveManager.isSupport() == true)) {
			CharSequence str = null;
			boolean	enable_logout = false;
			CharSequence googleAccountName = ExGoogleDriveManager.getGoogleDriveAccountName(activity);

			// A null or empty account name counts as logged out and leaves the logout button
			// disabled; both states reuse the Tumblr status strings.
			if (googleAccountName != null && googleAccountName.length() != 0) {
				str = getResources().getText(R.string.Tumblr_Login_Status);
				enable_logout = true;
			}
			else {
				str = getResources().getText(R.string.Tumblr_Logout_Status);
			}
			
			// 認証状態
			mTextViewGoogleCertifyStatus = (UiTextView)dlg.findViewById(R.id.textview_google_certify_status);
			if (mTextViewGoogleCertifyStatus != null) {
				mTextViewGoogleCertifyStatus.setText(str);
			}

			mButtonGoogleLogout = (UiButton)dlg.findViewById(R.id.button_google_logout);
			if (mButtonGoogleLogout != null) {
				mButtonGoogleLogout.setEnabled(enable_logout);
				mButtonGoogleLogout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View btn) {
						// The button is disabled and the status shown as logged out before the
						// stored account name is removed, so a disabled button takes no second
						// tap.
						mButtonGoogleLogout.setEnabled(false);

						if (mTextViewGoogleCertifyStatus != null) {
							CharSequence vstr = getResources().getText(R.string.Tumblr_Logout_Status);
							mTextViewGoogleCertifyStatus.setText(vstr);
						}

						ExGoogleDriveManager.removeGoogleDriveAccountName(activity);
					}
				});
			}
		} else {
			int[] viewIds = new int[] {
					R.id.textview_google_certify,
					R.id.textview_google_controls,
			};

			for(final int viewId: viewIds) {
				final View view = dlg.findViewById(viewId);

				if(null != view)
					view.setVisibility(View.GONE);
			}
		}

		// ペン描画の応答性.
		mGroupPaintResponse = (UiRadioGroup)dlg.findViewById(R.id.radiogroup_paintresponse);
		mPaintResponse = mDefaults.getIntValue("PaintResponse", 0);
		if (mGroupPaintResponse != null) {
			mGroupPaintResponse.setCurrentButtonIndex(mPaintResponse);
			mGroupPaintResponse.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					mPaintResponse = mGroupPaintResponse.getCurrentButtonIndex();
				}
			});
		}

		UiButton buttonDownloadSampleNote = (UiButton)dlg.findViewById(R.id.button_download_samplenote);
		if (buttonDownloadSampleNote != null) {
			buttonDownloadSampleNote.setVisibility(View.GONE);
		}

		// Called last, once every control and listener is in place.
		restoreInstanceStateIfAvailable(dlg);

		return dlg;
	}

	/**
	 * Writes the long-press time into its label as (progress + 2) / 10; for example, progress 3
	 * shows 0.5 and progress 0 shows 0.2. Without the label it does nothing.
	 */
	private void setTextViewDrawTime() {
		Float f;
		if (mTextViewDrawTime != null) {
			f = (mLongPressTime + 2) / Float.valueOf(10.0f);
			mTextViewDrawTime.setText(String.format(mFormatDrawTime,f));
		}
	}

	/**
	 * Writes the delay into its label as progress / 10; for example, progress 1 shows 0.1. Without
	 * the label it does nothing.
	 */
	private void setTextViewOneTapScrollerDisplayDelay() {
		Float f;
		if (mTextViewOneTapScrollerDisplayDelay != null) {
			f = (float)mOneTapScrollerDisplayDelay / Float.valueOf(10.0f);
			mTextViewOneTapScrollerDisplayDelay.setText(String.format(mFormatOneTapScrollerDisplayDelay,f));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDone(View view) {
		NtEditorWindowController editor = NtEditorWindowController.getInstance();
		INtEditor editorActivity;
		
		// A hover change is applied to the editor at once when an editor delegate exists; the size
		// check mirrors the one in onCreateDialog.
		if ((CmUtils.isTabletSize()) && (mShowHover != mDefaults.getBoolValue("HoverSelectorEnable", false))) {
			mDefaults.setValue("HoverSelectorEnable", mShowHover);
			editorActivity = NtEditorWindowController.editorDelegate();
			if (editorActivity != null) {
				if (mShowHover == true) {
					editorActivity.getHover().show();
				}
				else {
					editorActivity.getHover().hide();
				}
			}
		}

		if (mCommandButtons != mDefaults.getIntValue("CommandButtons", 1)) {
			mDefaults.setValue("CommandButtons", mCommandButtons);
		}

		if (mPositionMapState != mDefaults.getBoolValue("DungeonMapState", true)) {
			mDefaults.setValue("DungeonMapState", mPositionMapState);
		}
		// Converts the stored value to an index in the same way as at load; for example, a stored
		// 0 with index 0 chosen writes 16.
		if (mPositionMapPos != ((mDefaults.getIntValue("DungeonMapPos", 0) == 16) ? 0 : 1)) {
			mDefaults.setValue("DungeonMapPos", (mPositionMapPos == 0) ? 16 : 0);
		}
		
		// The outer test groups the three scroller keys; each key is then rechecked and written on
		// its own.
		if ((mOneTapScroller != mDefaults.getBoolValue("OneTapScroller", true)) ||
				(mOneTapScrollerLocation != mDefaults.getIntValue("OneTapScrollerLocation", 0)) ||
				(mOneTapScrollerDisplayDelay != (int)(mDefaults.getFloatValue("OneTapScrollerDisplayDelay", 0.1f) * 10))) {
			if (mOneTapScroller != mDefaults.getBoolValue("OneTapScroller", true)) {
				mDefaults.setValue("OneTapScroller", mOneTapScroller);
			}
			if (mOneTapScrollerLocation != mDefaults.getIntValue("OneTapScrollerLocation", 0)) {
				mDefaults.setValue("OneTapScrollerLocation", mOneTapScrollerLocation);
			}
			if (mOneTapScrollerDisplayDelay != (int)(mDefaults.getFloatValue("OneTapScrollerDisplayDelay", 0.1f) * 10)) {
				// Stored back as a float: progress 5 becomes 0.5.
				mDefaults.setValue("OneTapScrollerDisplayDelay", mOneTapScrollerDisplayDelay / Float.valueOf(10.0f));
			}
		}
		
		// Any change to long-press judging or time also runs the long-press setting command, which
		// is issued after both keys are written.
		if ((mDrawLongPressJudge != mDefaults.getBoolValue("DrawLongPressJudge", true)) ||
				(mLongPressTime != (int)Math.round((mDefaults.getFloatValue("DrawLongPressTime", 0.5f) - 0.2) * 10))) {
			if (mDrawLongPressJudge != mDefaults.getBoolValue("DrawLongPressJudge", true)) {
				mDefaults.setValue("DrawLongPressJudge", mDrawLongPressJudge);
			}
			if (mLongPressTime != (int)Math.round((mDefaults.getFloatValue("DrawLongPressTime", 0.5f) - 0.2) * 10)) {
				// Inverse of the load: progress 3 is stored as (3 + 2) / 10 = 0.5.
				mDefaults.setValue("DrawLongPressTime", (mLongPressTime + 2) / Float.valueOf(10.0f));
			}
			if (editor != null) {
				editor.getCommandManager().execCommand(NtCommand.CMD_DRAW_CHANGE_LONGPRESSSETTING, null);
			}
		}

		if (mSaveCameraRoll != mDefaults.getBoolValue("SaveCameraRoll", true)) {
			mDefaults.setValue("SaveCameraRoll", mSaveCameraRoll);
		}

		if (mHighResolution != mDefaults.getBoolValue("GenerateHDImage", true)) {
			mDefaults.setValue("GenerateHDImage", mHighResolution);
		}
		if (mHistoryTab != mDefaults.getBoolValue("MMJNtHistoryBarShow", true)) {
			mDefaults.setValue("MMJNtHistoryBarShow", mHistoryTab);
		}

		if( mPaintResponse != mDefaults.getIntValue("PaintResponse", 0) ) {
			mDefaults.setValue( "PaintResponse", mPaintResponse );
		}

		// 保存更新.
		NtSystemSettings systemSettings = NtSystemSettings.getInstance();
		// Saves the settings store once, after all writes and before the base onDone runs.
		if(null != systemSettings)
			systemSettings.ensureSaved( new ModelManagerSaveContext() );

		super.onDone(view);
	}

	@Override
	public void onCancel(View view) {
		super.onCancel(view);
	}

	/**
	 * Styles a list of views as one joined group: a single view gets the single-group background,
	 * while two or more get top, middle and bottom pieces, so three views get top, mid and btm.
	 * Padding dimensions are read from resources when apply runs, and each background is followed
	 * by that padding.
	 */
	private class GroupUpStyleStack {
		private int _paddingLeft;
		private int _paddingRight;
		private int _paddingTop;
		private int _paddingBottom;
		private List<View> _stack;
		
		public GroupUpStyleStack() {
			this._stack = new ArrayList<View>();
		}
		
		public void add(View v) {
			this._stack.add(v);
		}
		
		public void apply() {
			// An empty stack leaves all views unstyled and reads no dimensions.
			if (this._stack.size() == 0) {
				return;
			}
			this.initPadding();
			if (this._stack.size() == 1) {
				this.setBackground(0, R.drawable.group_background_up);
			}
			else {
				this.setBackground(0, R.drawable.group_up_top);
				final int size = _stack.size();
				// Covers only the views strictly between the first and the last, so two views get
				// just top and bottom.
				for (int i = 1; i < size - 1; i++) {
					this.setBackground(i, R.drawable.group_up_mid);
				}
				this.setBackground(size - 1, R.drawable.group_up_btm);
			}
		}
		
		private void initPadding() {
			Resources res = getResources();
			this._paddingLeft = res.getDimensionPixelSize(R.dimen.groupPaddingLeft);
			this._paddingRight = res.getDimensionPixelSize(R.dimen.groupPaddingRight);
			this._paddingTop = res.getDimensionPixelSize(R.dimen.groupPaddingTop);
			this._paddingBottom = res.getDimensionPixelSize(R.dimen.groupPaddingBottom);
		}
		
		private void setBackground(int n, int id) {
			View v = this._stack.get(n);
			v.setBackgroundResource(id);
			// Padding is set after the background, because setting a background resource can
			// replace the view's padding with the drawable's padding.
			v.setPadding(_paddingLeft, _paddingTop, _paddingRight, _paddingBottom);
		}
	}
}
