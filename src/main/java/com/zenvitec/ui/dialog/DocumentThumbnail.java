/*
 * Lets the user choose between the first page and an image as the note thumbnail. The owner passes
 * the current type and whether an image is stored through setCurrent; setSelectImage receives an
 * image chosen through the editor and switches the choice to image. onDone sends the final type
 * and any newly picked image URI to the target fragment.
 */
package com.zenvitec.ui.dialog;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.zenvitec.noteanytime.R;
import com.zenvitec.nt.INtEditor;
import com.zenvitec.nt.NtEditorWindowController;
import com.zenvitec.ui.common.UiRadioGroup;

/**
 * ノートのサムネイル: 1ページ目か、アルバムから選んだ画像か。
 * 画像はエディターの画像選択 (selectDocThumbnailImage) で選び、結果は EditorActivity が
 * このタグで見つけて setSelectImage に渡す。完了で呼び出し元の設定ダイアログ (target) に返す。
 */
public class DocumentThumbnail extends UiDialog {

	public static final String TAG = "DocumentThumbnail";

	private String _type = DocumentSettingsBase.THUMBNAIL_FIRST_PAGE;
	private boolean _hasImage;
	private Uri _selected;
	private UiRadioGroup _group;
	private Dialog _dlg;

	/** 今のサムネイル: 種類と、画像がすでにあるか */
	void setCurrent(String type, boolean hasImage) {
		_type = (type != null) ? type : DocumentSettingsBase.THUMBNAIL_FIRST_PAGE;
		_hasImage = hasImage;
	}

	/** 選んだ画像 (EditorActivity の画像選択の結果) */
	public void setSelectImage(Uri uri) {
		_selected = uri;
		_type = DocumentSettingsBase.THUMBNAIL_IMAGE;
		if (_dlg != null) {
			// Checking index 1 also fires the group listener, which sets the type to image and
			// redraws.
			_group.setCurrentButtonIndex(1);
			showImage();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mViewId = R.layout.dialog_document_thumbnail;
		mTitleId = R.string.Documentsetting_Thumbnail;
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		_dlg = dlg;
		_group = (UiRadioGroup)dlg.findViewById(R.id.thumbnail_type);
		// Set before the listener is attached, so the initial check does not run it.
		_group.setCurrentButtonIndex(isImage() ? 1 : 0);
		_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				_type = (_group.getCurrentButtonIndex() == 1) ? DocumentSettingsBase.THUMBNAIL_IMAGE : DocumentSettingsBase.THUMBNAIL_FIRST_PAGE;
				showImage();
			}
		});
		dlg.findViewById(R.id.thumbnail_select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				INtEditor editor = NtEditorWindowController.editorDelegate();
				if (editor != null) {
					editor.selectDocThumbnailImage();
				}
			}
		});
		showImage();
		return dlg;
	}

	private void showImage() {
		ImageView image = (ImageView)_dlg.findViewById(R.id.thumbnail_image);
		// Without a picked image the placeholder shows, even when an image is already stored.
		if (_selected != null) {
			image.setImageURI(_selected);
		} else {
			image.setImageResource(R.drawable.doc_thumbnail_placeholder);
		}
		// The select button works only while the image choice is on.
		_dlg.findViewById(R.id.thumbnail_select).setEnabled(isImage());
	}

	private boolean isImage() {
		return DocumentSettingsBase.THUMBNAIL_IMAGE.equals(_type);
	}

	@Override
	public void onDone(View view) {
		// 画像にしたのに画像がない (選んでもおらず元もない) ときは 1ページ目のまま
		String type = (isImage() && _selected == null && !_hasImage) ? DocumentSettingsBase.THUMBNAIL_FIRST_PAGE : _type;
		// The URI sent is null when nothing was picked, which setThumbnailChoice treats as keeping
		// any stored image.
		if (getTargetFragment() instanceof DocumentSettingsBase) {
			((DocumentSettingsBase)getTargetFragment()).setThumbnailChoice(type, (_selected != null) ? _selected.toString() : null);
		}
		super.onDone(view);
	}
}
