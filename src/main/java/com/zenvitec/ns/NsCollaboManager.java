package com.zenvitec.ns;

import com.zenvitec.cm.ICmEventHandler;
import com.zenvitec.cs.dc.user.CsDCUserInfo;
import com.zenvitec.cs.dc.user.CsDCUserInfoSettings;
import com.zenvitec.ns.service.NsCollaboURLConnection;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateRoom;
import com.zenvitec.ns.service.NsCollaboURLConnectionForCreateUniqueID;
import com.zenvitec.ns.service.NsCollaboURLConnectionForGetRoomInfo;
import com.zenvitec.ns.service.NsCollaboURLConnectionForLoginRoom;
import com.zenvitec.ns.service.NsCollaboURLConnectionForUpdateRoomInfo;
import com.zenvitec.ns.service.NsCollaboURLConnectionForUpdateRoomMode;
import com.zenvitec.ns.service.NsCollaboURLConnectionForUpdateRoomType;
import com.zenvitec.ns.task.NsCollaboBgTaskBase;

import java.util.List;
import java.util.Map;

/*---------------------------------------------------------------------------
DESCRIPTION:
	コラボの管理: ロビーサーバーへの要求 (端末登録, ルームの作成/ログイン/情報/更新)
	を開始する。ギャラリー投稿は NsCollaboPostGalleryTask。
	各要求はタスクとして別スレッドで送り、応答はUIスレッドで p_onFinished に渡る。
	ルームの要求はサインイン中のキャビネットユーザーの資格で送る。
---------------------------------------------------------------------------*/
public class NsCollaboManager
{
	/** このアプリが話せるロビーのプロトコルバージョン */
	public static final int PROTOCOL_VERSION = 3;

	private static NsCollaboManager _instance = null;

	/** ロビーが応答で知らせたプロトコルバージョン */
	private volatile int _serverProtocolVersion = PROTOCOL_VERSION;

	public static synchronized NsCollaboManager getInstance()
	{
		if (_instance == null) {
			_instance = new NsCollaboManager();
		}
		return _instance;
	}

	/** ロビーとこのアプリの両方が p_version 以上のプロトコルを話すか */
	public boolean isSupportedProtocolVersion(int p_version)
	{
		return Math.min(PROTOCOL_VERSION, _serverProtocolVersion) >= p_version;
	}

	/** 応答にプロトコルバージョンがあれば覚える */
	private void updateProtocolVersion(NsCollaboBgTaskBase p_task)
	{
		if (p_task.isSucceeded() && p_task.getResponse().has("protocolVersion")) {
			_serverProtocolVersion = p_task.getResponse().optInt("protocolVersion", _serverProtocolVersion);
		}
	}

	/** サインイン中のユーザー (いなければ null) */
	private static CsDCUserInfo signedInUser()
	{
		return CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
	}

	//==================================================
	// 要求
	//==================================================

	/**
	 * この端末をロビーに登録してデバイスIDを受け取る (CreateUniqueID)
	 */
	public NsCollaboBgTaskBase registerDevice(final ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		return start(new NsCollaboBgTaskBase() {
			@Override
			protected NsCollaboURLConnection createConnection() {
				NsCollaboURLConnectionForCreateUniqueID con = new NsCollaboURLConnectionForCreateUniqueID(this);
				con.deviceCode = NsCollaboDeviceInfo.getInstance().getDeviceCode();
				return con;
			}
		}, new ICmEventHandler<NsCollaboBgTaskBase>() {
			@Override
			public void invoke(NsCollaboBgTaskBase p_task) {
				String deviceId = p_task.isSucceeded() ? p_task.getResponse().optString("deviceID", "") : "";
				if (deviceId.length() > 0) {
					NsCollaboDeviceInfo.getInstance().setDeviceId(deviceId);
				}
				if (p_onFinished != null) {
					p_onFinished.invoke(p_task);
				}
			}
		});
	}

	/**
	 * ルームを作る (CreateRoom)。応答の roomID が新しいルーム。
	 */
	public NsCollaboBgTaskBase createRoom(final String p_title, final String p_roomType, final String p_roomPassword,
			final List<Map<String, Object>> p_presenters, final List<Map<String, Object>> p_speakers,
			final List<Map<String, Object>> p_visitors, ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		final CsDCUserInfo user = signedInUser();
		return start(new NsCollaboBgTaskBase() {
			@Override
			protected NsCollaboURLConnection createConnection() {
				NsCollaboURLConnectionForCreateRoom con = new NsCollaboURLConnectionForCreateRoom(this);
				if (user != null) {
					con.email = user.email;
					con.password = user.password;
				}
				con.title = p_title;
				con.roomType = p_roomType;
				con.roomPassword = p_roomPassword;
				con.formalPresenterArray = p_presenters;
				con.formalSpeakerArray = p_speakers;
				con.formalVisitorArray = p_visitors;
				return con;
			}
		}, p_onFinished);
	}

	/**
	 * ルームにログインする (LoginRoom)。サインインしていなければゲストで入る。
	 */
	public NsCollaboBgTaskBase loginRoom(final String p_roomId, final String p_roomPassword,
			ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		final CsDCUserInfo user = signedInUser();
		return start(new NsCollaboBgTaskBase() {
			@Override
			protected NsCollaboURLConnection createConnection() {
				NsCollaboURLConnectionForLoginRoom con = new NsCollaboURLConnectionForLoginRoom(this);
				if (user != null) {
					con.email = user.email;
					con.password = user.password;
				}
				con.roomId = p_roomId;
				con.roomPassword = p_roomPassword;
				return con;
			}
		}, p_onFinished);
	}

	/**
	 * ルームの情報を得る (GetRoomInfo)
	 */
	public NsCollaboBgTaskBase getRoomInfo(final String p_roomId, ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		final CsDCUserInfo user = signedInUser();
		return start(new NsCollaboBgTaskBase() {
			@Override
			protected NsCollaboURLConnection createConnection() {
				NsCollaboURLConnectionForGetRoomInfo con = new NsCollaboURLConnectionForGetRoomInfo(this);
				if (user != null) {
					con.email = user.email;
					con.password = user.password;
				}
				con.roomId = p_roomId;
				return con;
			}
		}, p_onFinished);
	}

	/**
	 * ルームの種類と出席者を更新する (UpdateRoomInfo)
	 */
	public NsCollaboBgTaskBase updateRoomInfo(final String p_roomId, final String p_roomType,
			final List<Map<String, Object>> p_presenters, final List<Map<String, Object>> p_speakers,
			final List<Map<String, Object>> p_visitors, ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		final CsDCUserInfo user = signedInUser();
		return start(new NsCollaboBgTaskBase() {
			@Override
			protected NsCollaboURLConnection createConnection() {
				NsCollaboURLConnectionForUpdateRoomInfo con = new NsCollaboURLConnectionForUpdateRoomInfo(this);
				if (user != null) {
					con.email = user.email;
					con.password = user.password;
				}
				con.roomId = p_roomId;
				con.roomType = p_roomType;
				con.formalPresenterArray = p_presenters;
				con.formalSpeakerArray = p_speakers;
				con.formalVisitorArray = p_visitors;
				return con;
			}
		}, p_onFinished);
	}

	/**
	 * ルームの書き込みモードを切り替える (UpdateRoomInfo の mode: readonly/free)
	 */
	public NsCollaboBgTaskBase updateRoomMode(final String p_roomId, final boolean p_readOnly,
			ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		final CsDCUserInfo user = signedInUser();
		return start(new NsCollaboBgTaskBase() {
			@Override
			protected NsCollaboURLConnection createConnection() {
				NsCollaboURLConnectionForUpdateRoomMode con = new NsCollaboURLConnectionForUpdateRoomMode(this);
				if (user != null) {
					con.email = user.email;
					con.password = user.password;
				}
				con.roomId = p_roomId;
				con.isReadOnly = p_readOnly;
				return con;
			}
		}, p_onFinished);
	}

	/**
	 * ルームの種類を切り替える (UpdateRoomInfo の roomType: casual/formal)
	 */
	public NsCollaboBgTaskBase updateRoomType(final String p_roomId, final boolean p_casual,
			ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		final CsDCUserInfo user = signedInUser();
		return start(new NsCollaboBgTaskBase() {
			@Override
			protected NsCollaboURLConnection createConnection() {
				NsCollaboURLConnectionForUpdateRoomType con = new NsCollaboURLConnectionForUpdateRoomType(this);
				if (user != null) {
					con.email = user.email;
					con.password = user.password;
				}
				con.roomId = p_roomId;
				con.isCasual = p_casual;
				return con;
			}
		}, p_onFinished);
	}

	private NsCollaboBgTaskBase start(NsCollaboBgTaskBase p_task, final ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		p_task.execute(new ICmEventHandler<NsCollaboBgTaskBase>() {
			@Override
			public void invoke(NsCollaboBgTaskBase p_task) {
				updateProtocolVersion(p_task);
				if (p_onFinished != null) {
					p_onFinished.invoke(p_task);
				}
			}
		});
		return p_task;
	}
}
