/*
 * Builds each lobby request as an anonymous NsCollaboBgTaskBase whose createConnection fills in a
 * request-specific connection, and sends every one through start, which records the server's
 * protocol version before the caller's handler runs. On top of these requests it keeps one
 * shared-note session: joinRoom and leaveRoom set the room ID, connection status and write target,
 * and the room-info requests replace the stored room info through applyRoomInfo. collaboUserRole
 * reads the role table and userRole from that info. collaboUserMode turns these into mode bits,
 * and enableCommand checks the bits against the conditions a command asks for.
 */
package com.zenvitec.ns;

import com.zenvitec.cm.CmEventListener;
import com.zenvitec.cm.CmLog;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/*---------------------------------------------------------------------------
DESCRIPTION:
	コラボの管理: ロビーサーバーへの要求 (端末登録, ルームの作成/ログイン/情報/更新)
	を開始する。ギャラリー投稿は NsCollaboPostGalleryTask。
	各要求はタスクとして別スレッドで送り、応答はUIスレッドで p_onFinished に渡る。
	ルームの要求はサインイン中のキャビネットユーザーの資格で送る。
	共有ノートのセッション: joinRoom でルームに入り、ルーム情報 (種類, 書き込みモード,
	役割表, 自分の立場) を覚える。状態が変わると onStateChanged を発火する。
---------------------------------------------------------------------------*/
public class NsCollaboManager
{
	/** このアプリが話せるロビーのプロトコルバージョン */
	public static final int PROTOCOL_VERSION = 3;

	/** 書き込み先: 共有 (COLLABO) か自分だけ (PRIVATE) か */
	public enum CollaboMode {
		PRIVATE,
		COLLABO,
	}

	/** ルームの種類: formal (発表者・話者だけ書ける) / casual (全員書ける) */
	public enum CollaboType {
		COLLABO_FORMAL,
		COLLABO_CASUAL,
	}

	public enum ConnectStatus {
		OFFLINE,
		CONNECTING,
		ONLINE,
	}

	// collaboUserMode() のビット: セッションでの今の立場
	public static final int USER_MODE_PARTICIPANT = 0x01;	// ルームに入っている
	public static final int USER_MODE_OWNER = 0x02;			// ルームのオーナー
	public static final int USER_MODE_PRESENTER = 0x04;		// 発表中
	public static final int USER_MODE_WRITER = 0x08;		// 共有レイヤーに書ける
	public static final int USER_MODE_CLERK = 0x10;			// 書記中

	// collaboUserRole() のビット: ルームの役割表での立場
	public static final int USER_ROLE_ORGANIZER = 0x01;		// 発表者になれる・メンバーを管理できる (オーナー)
	public static final int USER_ROLE_PRESENTER = 0x02;
	public static final int USER_ROLE_SPEAKER = 0x04;
	public static final int USER_ROLE_VISITOR = 0x08;

	/** 役割表の役割 (ルーム情報 role のキー) */
	public static final String ROLE_PRESENTER = "presenter";
	public static final String ROLE_SPEAKER = "speaker";
	public static final String ROLE_VISITOR = "visitor";

	private static NsCollaboManager _instance = null;

	/** セッションの状態が変わった (UIスレッド) */
	public final CmEventListener<NsCollaboManager> onStateChanged = new CmEventListener<NsCollaboManager>();

	// セッション (UIスレッドで変える)
	private String _roomId = null;
	private JSONObject _roomInfo = new JSONObject();
	private ConnectStatus _connectStatus = ConnectStatus.OFFLINE;
	private CollaboMode _collaboMode = CollaboMode.PRIVATE;
	private boolean _clerk = false;

	/** ロビーが応答で知らせたプロトコルバージョン */
	private volatile int _serverProtocolVersion = PROTOCOL_VERSION;

	/**
	 * Creates the single instance lazily. The method is synchronized so that concurrent first
	 * calls get the same object.
	 */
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
		// The lower of the two versions decides. With the server at 2 and p_version 3, min(3, 2) =
		// 2 fails the check even though the app speaks 3.
		return Math.min(PROTOCOL_VERSION, _serverProtocolVersion) >= p_version;
	}

	/** 応答にプロトコルバージョンがあれば覚える */
	private void updateProtocolVersion(NsCollaboBgTaskBase p_task)
	{
		// Only a successful response that carries the key changes the stored version, and optInt
		// keeps the current value if the field is not a number.
		if (p_task.isSucceeded() && p_task.getResponse().has("protocolVersion")) {
			_serverProtocolVersion = p_task.getResponse().optInt("protocolVersion", _serverProtocolVersion);
		}
	}

	//==================================================
	// セッション
	//==================================================

	/** 共有ノートのルームに入っているか (接続が切れていても) */
	public static boolean isShare()
	{
		// joinRoom sets the room ID before the login finishes, so this is already true while
		// CONNECTING. It stays true after a failed login until leaveRoom.
		return getInstance().roomId() != null;
	}

	/** ルームに入っていて、つながっているか */
	public boolean isCollabo()
	{
		return _roomId != null && _connectStatus == ConnectStatus.ONLINE;
	}

	/** 入っているルームのID (なければ null) */
	public String roomId()
	{
		return _roomId;
	}

	/** ルーム情報 (ロビーの応答: roomID, title, roomType, mode, owner, role, userRole) */
	public JSONObject roomInfo()
	{
		return _roomInfo;
	}

	public ConnectStatus connectStatus()
	{
		return _connectStatus;
	}

	public CollaboMode collaboMode()
	{
		return _collaboMode;
	}

	/** 書き込み先を切り替える (ルームに入っているときだけ) */
	public void setCollaboMode(CollaboMode p_mode)
	{
		// Does nothing outside a room or when the mode is unchanged, so listeners hear only real
		// changes.
		if (_roomId != null && _collaboMode != p_mode) {
			_collaboMode = p_mode;
			onStateChanged.fire(this);
		}
	}

	public CollaboType collaboType()
	{
		// Any roomType other than exactly "formal" counts as casual, and that includes a missing
		// field or the empty info right after joinRoom.
		return "formal".equals(_roomInfo.optString("roomType")) ? CollaboType.COLLABO_FORMAL : CollaboType.COLLABO_CASUAL;
	}

	/** ルームの書き込みモード: "free" / "readonly" (ゲストは書けない) */
	public String roomMode()
	{
		// Room info with no mode field, such as the empty object set by joinRoom, reads as free.
		return _roomInfo.optString("mode", "free");
	}

	/** 役割表の p_role の人 (userID を持つ Map) */
	public List<Map<String, Object>> members(String p_role)
	{
		// Copies each JSON object in role[p_role] into a new HashMap. A missing role table or role
		// key gives an empty list, and array entries that are not objects are skipped.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		JSONObject role = _roomInfo.optJSONObject("role");
		JSONArray array = (role != null) ? role.optJSONArray(p_role) : null;
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject member = array.optJSONObject(i);
			if (member != null) {
				Map<String, Object> map = new HashMap<String, Object>();
				for (java.util.Iterator<String> it = member.keys(); it.hasNext(); ) {
					String key = it.next();
					map.put(key, member.opt(key));
				}
				list.add(map);
			}
		}
		return list;
	}

	private boolean isListed(String p_role)
	{
		// Matches the signed-in user's email against each member's userID. With no email, nothing
		// matches, so a guest is listed in no role.
		String me = signedInUser().email;
		if (me == null) {
			return false;
		}
		for (Map<String, Object> member : members(p_role)) {
			if (me.equals(member.get("userID"))) {
				return true;
			}
		}
		return false;
	}

	/** ルームの役割表での自分の立場 (USER_ROLE_*) */
	public int collaboUserRole()
	{
		int role = 0;
		// Outside a room every bit stays clear and the result is 0. Organizer comes only from
		// userRole being "owner" in the stored response, not from the role table.
		if (_roomId != null) {
			if ("owner".equals(_roomInfo.optString("userRole"))) {
				role |= USER_ROLE_ORGANIZER;
			}
			if (isListed(ROLE_PRESENTER)) {
				role |= USER_ROLE_PRESENTER;
			}
			if (isListed(ROLE_SPEAKER)) {
				role |= USER_ROLE_SPEAKER;
			}
			if (isListed(ROLE_VISITOR)) {
				role |= USER_ROLE_VISITOR;
			}
		}
		return role;
	}

	/** セッションでの今の立場 (USER_MODE_*)。つながっていなければ 0 */
	public int collaboUserMode()
	{
		// Only a connected session gets bits. A room that is CONNECTING, or whose login failed,
		// yields 0 even though isShare is true.
		if (!isCollabo()) {
			return 0;
		}
		int role = collaboUserRole();
		int mode = USER_MODE_PARTICIPANT;
		if ((role & USER_ROLE_ORGANIZER) != 0) {
			mode |= USER_MODE_OWNER;
		}
		if ((role & USER_ROLE_PRESENTER) != 0) {
			mode |= USER_MODE_PRESENTER;
		}
		if (_clerk) {
			mode |= USER_MODE_CLERK;
		}
		boolean writer;
		// Owner, presenter or clerk can write in any room type. Otherwise a formal room lets only
		// speakers write: a visitor (role 0x08) gets mode 0x01. An owner in a casual room gets
		// 0x01 | 0x02 | 0x08 = 0x0B.
		if ((mode & (USER_MODE_OWNER | USER_MODE_PRESENTER | USER_MODE_CLERK)) != 0) {
			writer = true;
		} else if (collaboType() == CollaboType.COLLABO_FORMAL) {
			writer = (role & USER_ROLE_SPEAKER) != 0;
		} else {
			// casual: 全員書ける。readonly ではゲストは書けない
			writer = !("readonly".equals(roomMode()) && "guest".equals(_roomInfo.optString("userRole")));
		}
		if (writer) {
			mode |= USER_MODE_WRITER;
		}
		return mode;
	}

	/**
	 * 今の立場でコマンドが使えるか: 真にした立場のどれかに当てはまれば true
	 * @param	p_participant	ルームにつながっている
	 * @param	p_presenter		発表中
	 * @param	p_clerk			書記中
	 * @param	p_writer		共有レイヤーに書ける
	 * @param	p_viewer		つながっていて、書けない
	 * @param	p_owner			オーナー
	 * @param	p_private		書き込み先が PRIVATE
	 * @param	p_offline		つながっていない
	 */
	public boolean enableCommand(boolean p_participant, boolean p_presenter, boolean p_clerk, boolean p_writer,
			boolean p_viewer, boolean p_owner, boolean p_private, boolean p_offline)
	{
		// The conditions are ORed, so one matching flag enables the command and all-false disables
		// it. For example, a connected visitor in a formal room has mode 0x01: p_viewer gives
		// true, while p_writer alone gives false.
		int mode = collaboUserMode();
		boolean online = isCollabo();
		return (p_participant && online)
				|| (p_presenter && (mode & USER_MODE_PRESENTER) != 0)
				|| (p_clerk && (mode & USER_MODE_CLERK) != 0)
				|| (p_writer && (mode & USER_MODE_WRITER) != 0)
				|| (p_viewer && online && (mode & USER_MODE_WRITER) == 0)
				|| (p_owner && (mode & USER_MODE_OWNER) != 0)
				|| (p_private && _collaboMode == CollaboMode.PRIVATE)
				|| (p_offline && !online);
	}

	/**
	 * ルームに入る (LoginRoom)。入れたら書き込み先を COLLABO にする。
	 */
	public NsCollaboBgTaskBase joinRoom(String p_roomId, String p_roomPassword, final ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		// The old room's info and clerk flag are dropped and CONNECTING is announced before the
		// request starts, so listeners see the new room ID at once. The write target is left as it
		// was unless the login succeeds.
		_roomId = p_roomId;
		_roomInfo = new JSONObject();
		_clerk = false;
		_connectStatus = ConnectStatus.CONNECTING;
		onStateChanged.fire(this);
		return loginRoom(p_roomId, p_roomPassword, new ICmEventHandler<NsCollaboBgTaskBase>() {
			@Override
			public void invoke(NsCollaboBgTaskBase p_task) {
				if (p_task.isSucceeded()) {
					// The whole login response becomes the room info that collaboType, roomMode
					// and the role checks read.
					_roomInfo = p_task.getResponse();
					_connectStatus = ConnectStatus.ONLINE;
					_collaboMode = CollaboMode.COLLABO;
				} else {
					CmLog.warn("NsCollaboManager.joinRoom: cannot log in to %s", _roomId);
					// On failure the room ID is kept, so isShare stays true while isCollabo is
					// false until leaveRoom.
					_connectStatus = ConnectStatus.OFFLINE;
				}
				// Listeners are told before the caller's handler runs, so they see the final state
				// first.
				onStateChanged.fire(NsCollaboManager.this);
				if (p_onFinished != null) {
					p_onFinished.invoke(p_task);
				}
			}
		});
	}

	/** ルームを出る (共有ノートを閉じたとき) */
	public void leaveRoom()
	{
		// Without a room this does nothing, so repeated calls fire no extra events.
		if (_roomId != null) {
			_roomId = null;
			_roomInfo = new JSONObject();
			_clerk = false;
			_connectStatus = ConnectStatus.OFFLINE;
			_collaboMode = CollaboMode.PRIVATE;
			onStateChanged.fire(this);
		}
	}

	/** ルーム情報を取り直す (GetRoomInfo) */
	public NsCollaboBgTaskBase refreshRoomInfo(ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		// Sends the current room ID. With no room it goes out as null, and applyRoomInfo then
		// ignores the response.
		return getRoomInfo(_roomId, applyRoomInfo(p_onFinished));
	}

	/** ルームの種類を切り替える (free = casual, moderated = formal) */
	public NsCollaboBgTaskBase switchRoomType(boolean p_casual, ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		return updateRoomType(_roomId, p_casual, applyRoomInfo(p_onFinished));
	}

	/** ゲストの書き込みを止める/許す */
	public NsCollaboBgTaskBase switchRoomMode(boolean p_readOnly, ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		return updateRoomMode(_roomId, p_readOnly, applyRoomInfo(p_onFinished));
	}

	/** 役割表を更新する */
	public NsCollaboBgTaskBase updateMembers(List<Map<String, Object>> p_presenters, List<Map<String, Object>> p_speakers,
			List<Map<String, Object>> p_visitors, ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		// updateRoomInfo takes the room type together with the lists, so the current type is
		// passed back unchanged.
		String roomType = (collaboType() == CollaboType.COLLABO_FORMAL) ? "formal" : "casual";
		return updateRoomInfo(_roomId, roomType, p_presenters, p_speakers, p_visitors, applyRoomInfo(p_onFinished));
	}

	/** 自分を発表者にする/発表者から外す (役割表の presenter に入れる/外す) */
	public NsCollaboBgTaskBase setPresenter(boolean p_presenter, ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		// Rebuilds the presenter list without the signed-in user, then appends that user when
		// p_presenter is true, so the user appears at most once. Speakers and visitors are sent
		// back as currently stored. With no email the presenter list is sent back unchanged.
		String me = signedInUser().email;
		List<Map<String, Object>> presenters = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> member : members(ROLE_PRESENTER)) {
			if (me == null || !me.equals(member.get("userID"))) {
				presenters.add(member);
			}
		}
		if (p_presenter && me != null) {
			Map<String, Object> self = new HashMap<String, Object>();
			self.put("userID", me);
			presenters.add(self);
		}
		return updateMembers(presenters, members(ROLE_SPEAKER), members(ROLE_VISITOR), p_onFinished);
	}

	/** 書記になる/やめる (この端末のセッションだけの立場) */
	public void setClerk(boolean p_clerk)
	{
		// The clerk flag is cleared by joinRoom and leaveRoom, and it feeds only USER_MODE_CLERK
		// in collaboUserMode.
		if (_roomId != null && _clerk != p_clerk) {
			_clerk = p_clerk;
			onStateChanged.fire(this);
		}
	}

	/** 成功した応答でルーム情報を置き換えてから p_onFinished を呼ぶ */
	private ICmEventHandler<NsCollaboBgTaskBase> applyRoomInfo(final ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		// The room ID is captured when the request starts. If the user has left or switched rooms
		// by the time the response arrives, the info is not applied, but p_onFinished is still
		// called.
		final String roomId = _roomId;
		return new ICmEventHandler<NsCollaboBgTaskBase>() {
			@Override
			public void invoke(NsCollaboBgTaskBase p_task) {
				if (p_task.isSucceeded() && roomId != null && roomId.equals(_roomId)) {
					_roomInfo = p_task.getResponse();
					onStateChanged.fire(NsCollaboManager.this);
				}
				if (p_onFinished != null) {
					p_onFinished.invoke(p_task);
				}
			}
		};
	}

	/** サインイン中のユーザー。いなければ email/password が null の空のユーザー (ルームの要求はそのまま載せる) */
	private static CsDCUserInfo signedInUser()
	{
		CsDCUserInfo user = CsDCUserInfoSettings.getInstanceFromSystemSettings().getUserInfo();
		return (user != null) ? user : new CsDCUserInfo();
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
				// getDeviceCode saves the code on first use, so every registration sends the same
				// stored code.
				con.deviceCode = NsCollaboDeviceInfo.getInstance().getDeviceCode();
				return con;
			}
		}, new ICmEventHandler<NsCollaboBgTaskBase>() {
			@Override
			public void invoke(NsCollaboBgTaskBase p_task) {
				// A failed request, or a response with no non-empty deviceID, leaves any stored
				// device ID as it was.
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
		// The user is read when the request is built, not inside createConnection, so this and the
		// other room requests carry the credentials present at the call. With no one signed in,
		// email and password go out as null.
		final CsDCUserInfo user = signedInUser();
		return start(new NsCollaboBgTaskBase() {
			@Override
			protected NsCollaboURLConnection createConnection() {
				NsCollaboURLConnectionForCreateRoom con = new NsCollaboURLConnectionForCreateRoom(this);
				con.email = user.email;
				con.password = user.password;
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
				con.email = user.email;
				con.password = user.password;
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
				con.email = user.email;
				con.password = user.password;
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
				con.email = user.email;
				con.password = user.password;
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
				con.email = user.email;
				con.password = user.password;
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
				con.email = user.email;
				con.password = user.password;
				con.roomId = p_roomId;
				con.isCasual = p_casual;
				return con;
			}
		}, p_onFinished);
	}

	private NsCollaboBgTaskBase start(NsCollaboBgTaskBase p_task, final ICmEventHandler<NsCollaboBgTaskBase> p_onFinished)
	{
		// execute is given a wrapper so that the protocol version is updated before p_onFinished
		// runs. The same task object is returned to the caller and later passed to the handler.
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
