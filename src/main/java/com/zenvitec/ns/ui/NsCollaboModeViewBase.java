/*
 * Fragment that builds a LinearLayout of share, private and member-list buttons plus a status
 * line, in the subclass's orientation. refresh copies NsCollaboManager state into those views. It
 * runs on view creation, on show, on feature changes, and on every manager state change while the
 * fragment is started. The listener is added in onStart and removed in onStop. Width listeners are
 * stored here, but only subclasses fire them.
 */
package com.zenvitec.ns.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.noteanytime.R;
import com.zenvitec.ns.NsCollaboManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*---------------------------------------------------------------------------
DESCRIPTION:
	コラボモードの切り替え部品 (タブレットはバー, 電話はダイアログ) の共通部分。
	共有/プライベートの切り替え、参加者の一覧、接続状態を出し、
	NsCollaboManager の状態が変わるたびに表示を直す。
---------------------------------------------------------------------------*/
public abstract class NsCollaboModeViewBase extends Fragment
{
	/** バーの幅が変わった */
	public interface ICollaboModeBarWidthChanged {
		void onWidthChanged(int p_width);
	}

	/**
	 * Keeps no duplicates; listeners are called in the order they were added.
	 */
	private final List<ICollaboModeBarWidthChanged> _widthListeners = new ArrayList<ICollaboModeBarWidthChanged>();

	/**
	 * Kept in a field so the very same instance can be removed from the manager in onStop.
	 */
	private final ICmEventHandler<NsCollaboManager> _onStateChanged = new ICmEventHandler<NsCollaboManager>() {
		@Override
		public void invoke(NsCollaboManager p_manager) {
			refresh();
		}
	};

	/**
	 * Null until onCreateView; refresh treats null as a sign that no views exist yet.
	 */
	protected LinearLayout _buttons = null;
	private TextView _status = null;
	private Button _shareButton = null;
	private Button _privateButton = null;
	private Button _usersButton = null;

	/** 部品を並べる向き (LinearLayout.VERTICAL / HORIZONTAL) */
	protected abstract int orientation();

	@Override
	public View onCreateView(LayoutInflater p_inflater, ViewGroup p_container, Bundle p_savedInstanceState)
	{
		Activity activity = getActivity();
		_buttons = new LinearLayout(activity);
		_buttons.setOrientation(orientation());
		_status = new TextView(activity);
		// The mode buttons only ask the manager to switch; their enabled and selected look follows
		// on the next refresh.
		_shareButton = addButton(R.string.NsCollabo_ShareMode, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NsCollaboManager.getInstance().setCollaboMode(NsCollaboManager.CollaboMode.COLLABO);
			}
		});
		_privateButton = addButton(R.string.NsCollabo_PrivateMode, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NsCollaboManager.getInstance().setCollaboMode(NsCollaboManager.CollaboMode.PRIVATE);
			}
		});
		_usersButton = addButton(R.string.Help_Share_User_List, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMemberList(getActivity());
			}
		});
		// Added after the three buttons, so in the bar the order is toggle, share, private, users,
		// status.
		_buttons.addView(_status);
		refresh();
		return _buttons;
	}

	private Button addButton(int p_captionId, View.OnClickListener p_listener)
	{
		Button button = new Button(getActivity());
		button.setText(p_captionId);
		button.setOnClickListener(p_listener);
		_buttons.addView(button);
		return button;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Registered here and removed in onStop, so the manager does not call refresh on a stopped
		// fragment.
		NsCollaboManager.getInstance().onStateChanged.add(_onStateChanged);
		refresh();
	}

	@Override
	public void onStop()
	{
		NsCollaboManager.getInstance().onStateChanged.remove(_onStateChanged);
		super.onStop();
	}

	public void addStateChangedListener(ICollaboModeBarWidthChanged p_listener)
	{
		// Adding the same listener twice has no effect.
		if (!_widthListeners.contains(p_listener)) {
			_widthListeners.add(p_listener);
		}
	}

	public void removeStateChangedListener(ICollaboModeBarWidthChanged p_listener)
	{
		_widthListeners.remove(p_listener);
	}

	protected void fireWidthChanged(int p_width)
	{
		// Iterates a copy so a listener can add or remove listeners during the callback.
		for (ICollaboModeBarWidthChanged l : new ArrayList<ICollaboModeBarWidthChanged>(_widthListeners)) {
			l.onWidthChanged(p_width);
		}
	}

	/** 表示した */
	public void show()
	{
		refresh();
	}

	/** 隠した */
	public void hide()
	{
	}

	/** 使える機能が変わった */
	public void onFeatureConditionChanged()
	{
		refresh();
	}

	/** セッションの状態をボタンと表示に出す */
	protected void refresh()
	{
		if (_buttons == null) {
			return;
		}
		NsCollaboManager manager = NsCollaboManager.getInstance();
		// Example: online in private mode enables share, disables private and marks private
		// selected. Offline disables both mode buttons while selection still shows the current
		// mode.
		boolean online = manager.isCollabo();
		boolean collabo = manager.collaboMode() == NsCollaboManager.CollaboMode.COLLABO;
		_shareButton.setEnabled(online && !collabo);
		_shareButton.setSelected(collabo);
		_privateButton.setEnabled(online && collabo);
		_privateButton.setSelected(!collabo);
		// The member list is offered only once a room id is set.
		_usersButton.setEnabled(manager.roomId() != null);
		switch (manager.connectStatus()) {
		case ONLINE:
			_status.setText(R.string.NsCollabo_Online);
			break;
		case CONNECTING:
			_status.setText(R.string.NsCollabo_Connecting);
			break;
		// Covers every status other than ONLINE and CONNECTING.
		default:
			_status.setText(R.string.NsCollabo_Offline);
			break;
		}
	}

	/** 役割表の参加者を一覧する */
	static void showMemberList(Activity p_activity)
	{
		// Lists "owner: X" first, then "role: userID" for each member in presenter, speaker,
		// visitor order. Example: one speaker u1 gives "owner: o" then "speaker: u1".
		NsCollaboManager manager = NsCollaboManager.getInstance();
		List<String> lines = new ArrayList<String>();
		// optString yields "" when the room info has no owner.
		lines.add("owner: " + manager.roomInfo().optString("owner"));
		for (String role : new String[] { NsCollaboManager.ROLE_PRESENTER, NsCollaboManager.ROLE_SPEAKER, NsCollaboManager.ROLE_VISITOR }) {
			for (Map<String, Object> member : manager.members(role)) {
				lines.add(role + ": " + member.get("userID"));
			}
		}
		new AlertDialog.Builder(p_activity)
			.setTitle(R.string.Help_Share_User_List)
			.setItems(lines.toArray(new String[lines.size()]), null)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}
}
