/*
 * Shows the cabinet's folder tree and turns taps, long presses and drag-drops on its rows into
 * folder selection, context menus and folder or note operations. Selecting a row runs
 * onItemClickCore, which calls setSelectedFolder to highlight the row in the adapter and later
 * update the static current folder and the document and drive managers, then notifies the host
 * activity through OnFolderClickListener. Context menus are handed to MainActivity, and the chosen
 * command comes back through onSelect. The adapter, current folder, trash count and post-sync
 * drive id are static, so every instance and the static helpers share them. correctCurrent needs
 * initAdapter to have run first.
 */
package com.zenvitec.ui.cabinet;

import static com.zenvitec.ui.PopupCommand.CABINET_CHECK_DRIVE_USAGE;
import static com.zenvitec.ui.PopupCommand.CABINET_COPY_NOTE;
import static com.zenvitec.ui.PopupCommand.CABINET_CREATE_FOLDER;
import static com.zenvitec.ui.PopupCommand.CABINET_DELETE_DRIVE;
import static com.zenvitec.ui.PopupCommand.CABINET_DELETE_FOLDER;
import static com.zenvitec.ui.PopupCommand.CABINET_DRIVE_MEMBER;
import static com.zenvitec.ui.PopupCommand.CABINET_EXPORT_NOTES;
import static com.zenvitec.ui.PopupCommand.CABINET_IMPORT_NOTES;
import static com.zenvitec.ui.PopupCommand.CABINET_LEAVE_DRVIE;
import static com.zenvitec.ui.PopupCommand.CABINET_MOVE_NOTE;
import static com.zenvitec.ui.PopupCommand.CABINET_PASTE;
import static com.zenvitec.ui.PopupCommand.CABINET_RENAME_DRIVE;
import static com.zenvitec.ui.PopupCommand.TREE_MOVE_FOLDER;
import static com.zenvitec.ui.PopupCommand.WIDGET_ADD;
import static com.zenvitec.ui.PopupCommand.WIDGET_REMOVE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.cm.CmException;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.dm.DmDocumentManager;
import com.zenvitec.noteanytime.MainActivity;
import com.zenvitec.noteanytime.R;
import com.zenvitec.noteanytime.ShortcutManager;
import com.zenvitec.nt.NtFeature;
import com.zenvitec.nt.NtFeatureManager;
import com.zenvitec.nt.cabinet.NtCabinetClipboard;
import com.zenvitec.sd.SdDriveDocumentManager;
import com.zenvitec.sd.SdDriveManager;
import com.zenvitec.sd.SdDriveUpdateChecker;
import com.zenvitec.sd.SdUtils;
import com.zenvitec.sd.beans.SdDriveBean;
import com.zenvitec.sd.beans.SdInvitedDriveBean;
import com.zenvitec.td.TdUtils;
import com.zenvitec.td.manager.TdFolderManager;
import com.zenvitec.ui.BulkImportActivity;
import com.zenvitec.ui.MenuEventListener;
import com.zenvitec.ui.PopupCommand;
import com.zenvitec.ui.UiMenuItem;
import com.zenvitec.ui.cabinet.CabinetTreeItem.Type;
import com.zenvitec.ui.dialog.UiAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class FolderTreeViewFragment extends Fragment implements MenuEventListener {
	/**
	 * Bundle key under which onSaveInstanceState stores isOpen and onActivityCreated reads it
	 * back.
	 */
	private static final String IS_OPEN_SAVE_KEY = "isOpenSaveKey";
    /**
     * Static so the static helpers correctCurrent, correctCurrentIfNotExists and findItemByDriveId
     * can reach it. Each onCreateView replaces it through initAdapter, so all instances share the
     * most recently built adapter.
     */
    private static TreeAdapter<CabinetTreeItem> _adapter;

    /**
     * Fixed tree items that the rest of the class compares against with equals(). The first four
     * form the adapter's top-level list in initAdapter.
     */
    public static final CabinetTreeItem ALL_NOTE_FOLDER_INFO = CabinetTreeItem.createAsAllNote();
    public static final CabinetTreeItem RECYCYLE_BIN_FOLDER_INFO = CabinetTreeItem.createAsRecycleBin();
	public static final CabinetTreeItem CABINET_ROOT_FOLDER_INFO = CabinetTreeItem.createAsLocalRoot();
	public static final CabinetTreeItem TEMPLATE_FOLDER_INFO = CabinetTreeItem.createAsTemplateFolder();
	public static final CabinetTreeItem SHARED_DRIVE_PARENT_FOLDER_INFO = CabinetTreeItem.createAsSharedDriveRoot();
    /**
     * Static selection shared by every instance; it starts at the local root. Only
     * setCurrentFolder assigns it. Row views read it when they are built to decide which icon is
     * visible, and the drop handlers use it as the source folder for notes.
     */
    private static CabinetTreeItem _currentItem = CABINET_ROOT_FOLDER_INFO; 

    public TreeView _treeView;
    private HorizontalScrollView _hScrollView;
    private OnFolderClickListener _folderClickListener;
    private FolderTreeChangeEventListener _folderChangeEventListener;
    private Activity _activity;
    
    /**
     * Whether the tree panel is expanded. It survives recreation through the saved-state bundle
     * and sets which handle is visible. Drops in the onStopDrag overloads that take a target
     * position are ignored while it is false.
     */
    public boolean isOpen = true;
	
    private View _openBtn;
    private View _closeBtn;
    
    /**
     * Tags set on views built in code so they can be found later with findViewWithTag, as
     * onItemClickCore does for ICON_IMAGE_TAG to reset the trash badge.
     */
    static final String UPPER_LINE_TAG = "FolderTreeViewFragment.upperLine";
    static final String UNDER_LINE_TAG = "FolderTreeViewFragment.underLine";
    static final String ICON_IMAGE_TAG = "FolderTreeViewFragment.iconImage";
    static final String SELECTED_ICON_IMAGE_TAG = "FolderTreeViewFragment.selectedIconImage";
    static final String TITLE_TEXT_TAG = "FolderTreeViewFragment.titleText";

    /**
     * Badge number drawn on the recycle bin icon when its row view is built. setDeletedNoteCount
     * sets it, and clicking the recycle bin resets it to zero.
     */
    private static int _deletedNoteCount;
    
    /**
     * Must be implemented by the host activity; onAttach casts to it, and correctCurrent receives
     * it as a parameter so the static code can notify the host.
     */
    public interface OnFolderClickListener {
        void onFolderItemClick(CabinetTreeItem folderInfo);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this._folderClickListener = (OnFolderClickListener) activity;
        this._folderChangeEventListener = (FolderTreeChangeEventListener) activity;
        this._activity = activity;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	if (savedInstanceState != null) {
    		isOpen = savedInstanceState.getBoolean(IS_OPEN_SAVE_KEY, true);
    	}
    	if (!isOpen) {
    		closeFolderTree();
    	}
    }
    
    @Override
    public void onResume() {
    	super.onResume();

    	reinitalize();
        
        updateSelectedFolder(getCurrentFolder(), false);
        
        if (!CmUtils.isTabletSize()) {
            // ## シングルサイズで戻ってきた時に忘れるので補完するための処理 ##
            MainActivity.refreshSyncButton(_activity);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the framework adds the returned view to the container.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_folder_tree, container, false);

        _treeView = (TreeView) rootView.findViewById(R.id.cabinet_folder_tree_view);
        _treeView._dragListener = new TreeViewDragListener();
        
        initAdapter();
        setAdapter(_treeView);
         
        _hScrollView = (HorizontalScrollView) rootView.findViewById(R.id.cabinet_folder_tree_h_scroll_view);
        
        _openBtn = rootView.findViewById(R.id.cabinet_open_handle);
        if (_openBtn != null) {
        	if (isOpen) {
        		_openBtn.setVisibility(View.INVISIBLE);
        	} else {
        		_openBtn.setVisibility(View.VISIBLE);
        	}
        	_openBtn.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			openFolderTree();
        		}
        	});
        }
        _closeBtn = rootView.findViewById(R.id.cabinet_close_handle);
        if (_closeBtn != null) {
        	if (isOpen) {
	            _closeBtn.setVisibility(View.VISIBLE);
        	} else {
	            _closeBtn.setVisibility(View.INVISIBLE);
        	}
	        _closeBtn.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		closeFolderTree();
	        	}
	        });
        }

        CabinetSeparatorView separator = (CabinetSeparatorView)rootView.findViewById(R.id.cabinet_separator);
        if (separator != null) {
        	separator.setOnGestureListener(new GestureDetector.SimpleOnGestureListener() {
        		@Override
        		public boolean onFling(MotionEvent e1, MotionEvent e2,
        			float velocityX, float velocityY) {
        			// Flings that drift vertically by more than SEPARATOR_SWIPE_MAX_OFF_PATH do
        			// nothing. For example, a start at x=300 and an end at x=100 is a leftward
        			// distance of 200; it closes the tree if that exceeds the minimum distance and
        			// the horizontal speed beats the threshold. A rightward fling opens it.
        			// Returning false leaves the event unconsumed.
        			if (Math.abs(e1.getY() - e2.getY()) > CabinetDef.SEPARATOR_SWIPE_MAX_OFF_PATH) {
        				return false;
        			}
        			if (e1.getX() - e2.getX() > CabinetDef.SEPARATOR_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > CabinetDef.SEPARATOR_SWIPE_THRESHOLD_VELOCITY) {
        				closeFolderTree();
        			} else if (e2.getX() - e1.getX() > CabinetDef.SEPARATOR_SWIPE_MIN_DISTANCE && Math.abs(velocityX) > CabinetDef.SEPARATOR_SWIPE_THRESHOLD_VELOCITY) {
        				openFolderTree();
        			}
        			return false;
        		}
        	});
        }

        return rootView;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Saves which nodes are expanded when the fragment leaves the foreground.
    	_adapter.saveTreeExpandedState();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean(IS_OPEN_SAVE_KEY, isOpen);
    }
    
    /**
     * Acts only when the host is MainActivity and both handles exist; otherwise neither the panel
     * nor isOpen changes. The closing method below follows the same rule.
     */
    private void openFolderTree() {
    	if ((_activity instanceof MainActivity) && (_openBtn != null) && (_closeBtn != null)) {
    		((MainActivity)_activity).openFolderTree();
    		_openBtn.setVisibility(View.INVISIBLE);
    		_closeBtn.setVisibility(View.VISIBLE);
    		isOpen = true;
    	}
    }
    
    private void closeFolderTree() {
    	if ((_activity instanceof MainActivity) && (_openBtn != null) && (_closeBtn != null)) {
    		((MainActivity)_activity).closeFolderTree();
    		_openBtn.setVisibility(View.VISIBLE);
    		_closeBtn.setVisibility(View.INVISIBLE);
    		isOpen = false;
    	}
    }

    /**
     * Builds the single-line white title of a row. It is marked activated when the row is the
     * current folder, so any activated-state styling applies to it.
     */
    private static View createTextView(Context context, String text, boolean isSelected) {
		TextView tv = new TextView(context);

		tv.setTag(TITLE_TEXT_TAG);
		LayoutParams lp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		tv.setLayoutParams(lp);

		tv.setText(text);
		tv.setTextColor(0xFFFFFFFF);
		tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		tv.setLines(1);		// 折り畳み表示時に、複数表示しない

		// 選択状態の保持
		if (isSelected) {
			tv.setActivated(true);
		}

		return tv;
    }

    /**
     * Top-level items in display order. Deeper rows come from getChildObjects, called on demand by
     * the adapter. The application context is used, so the created views do not reference the
     * activity.
     */
    private void initAdapter() {
        List<CabinetTreeItem> root = new ArrayList<CabinetTreeItem>();
        root.add(ALL_NOTE_FOLDER_INFO);
        root.add(CABINET_ROOT_FOLDER_INFO);
        root.add(TEMPLATE_FOLDER_INFO);
        root.add(RECYCYLE_BIN_FOLDER_INFO);
        final Context context = CmUtils.getApplicationContext();
        _adapter = new TreeAdapter<CabinetTreeItem>(context, 0, root) {

			@Override
			public View getTreeItemView(final CabinetTreeItem item, boolean isExpand, int position) {
				LinearLayout root_v = new LinearLayout(context);
				LayoutParams root_lp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				root_v.setLayoutParams(root_lp);
				root_v.setOrientation(LinearLayout.HORIZONTAL);

				// The arrow gets the same width whether or not the item has children, so leaf rows
				// stay aligned with parent rows. Only rows with children get an arrow image,
				// pointing down when expanded and right when collapsed.
				List<CabinetTreeItem> childs = getChildObjects(item);
				ImageView arrowView = new ImageView(context);
				ViewGroup.LayoutParams lp_arrow;
				if ((childs != null) && (childs.size() > 0)) {
					lp_arrow = new ViewGroup.LayoutParams(CabinetDef.FOLDER_TREE_INDENT_WIDTH, LayoutParams.MATCH_PARENT);
					arrowView.setLayoutParams(lp_arrow);
					if (isExpand){
						arrowView.setImageResource(R.drawable.cabinet_tree_arrow_bottom);
					} else {
						arrowView.setImageResource(R.drawable.cabinet_tree_arrow_right);
					}
				} else {
					lp_arrow = new ViewGroup.LayoutParams(CabinetDef.FOLDER_TREE_INDENT_WIDTH, LayoutParams.MATCH_PARENT);
					arrowView.setLayoutParams(lp_arrow);
				}
				arrowView.setAdjustViewBounds(true);
				arrowView.setScaleType(ImageView.ScaleType.CENTER);
				// 矢印を押せるようにイベントを Android UI に追加する
				arrowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onClickArrowView(item);
					}
				});

				final TreeIconView iconView = new TreeIconView(context);
				iconView.setTag(ICON_IMAGE_TAG);
				LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(CabinetDef.FOLDER_TREE_ICON_SIZE, CabinetDef.FOLDER_TREE_ICON_SIZE);
				iconView.setLayoutParams(iconParam);					
				iconView.setAdjustViewBounds(true);

				final ImageView selectedIconView = new ImageView(context);
				selectedIconView.setTag(SELECTED_ICON_IMAGE_TAG);
				LayoutParams selectedLp = new ViewGroup.LayoutParams(CabinetDef.FOLDER_TREE_ICON_SIZE, CabinetDef.FOLDER_TREE_ICON_SIZE);
				selectedIconView.setLayoutParams(selectedLp);					
				selectedIconView.setAdjustViewBounds(true);

				// Only the recycle bin shows a count badge, taken from the static
				// _deletedNoteCount when the row is built.
				Type type = item.getType();
				if (type == Type.RECYCLE_BIN) {
					iconView.setNoteCount(_deletedNoteCount);
				}
				// The All Notes row has no arrow column, so it sits flush left.
				if ((type != Type.ALL_NOTE)) {
					root_v.addView(arrowView);
				}

				Pair<Integer, Integer> resIdPair = getFolderTreeIconResourceId(type);

				iconView.setImageResource(resIdPair.first);
				selectedIconView.setImageResource(resIdPair.second);

				// Selection is fixed when the view is built, by equality with the static current
				// folder. Exactly one of the two stacked icons is visible.
				boolean isSelected = getCurrentFolder().equals(item);
				if (isSelected) {
					iconView.setVisibility(View.INVISIBLE);
					selectedIconView.setVisibility(View.VISIBLE);
				} else {
					iconView.setVisibility(View.VISIBLE);
					selectedIconView.setVisibility(View.INVISIBLE);
				}
				// 選択中のローカルフォルダのアイコンを押すとドラッグを開始する (タブレットのみ)
				final FrameLayout imgLayout = new FrameLayout(context) {
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						if ((type != Type.ALL_NOTE)
						  && (type != Type.LOCAL_ROOT)
						  && (type != Type.RECYCLE_BIN)
						  && (type != Type.TEMPLATE)
						  && (type != Type.SHARED_DRIVE)
						  && (type != Type.SHARED_DRIVE_OWN)
						  && (type != Type.SHARED_DRIVE_PARENT)						  
						  && (type != Type.SHARED_DRIVE_INVITED)
						  && CmUtils.isTabletSize()) {
							switch(event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								// この宣言で上位の HorizontalScrollView がタッチイベントを横取りしないようにする.
								_hScrollView.requestDisallowInterceptTouchEvent(true);
								boolean isSelected = getCurrentFolder().equals(item);
								if (isSelected) {
									_treeView.startDrag(event, position, _hScrollView.getScrollX());
								}
								break;
							}
						}
						return super.onTouchEvent(event);
					}
				};

				// Vertical column whose top spacer of FOLDER_TREE_DUMY_VIEW_SIZE pushes the icon
				// stack down within the row.
				LinearLayout imgLayoutLine = new LinearLayout(context);
				ViewGroup.LayoutParams lineLp = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imgLayoutLine.setLayoutParams(lineLp);
				imgLayoutLine.setOrientation(LinearLayout.VERTICAL);
				View topdumyView = new View(context);
				ViewGroup.LayoutParams topdumyLp = new ViewGroup.LayoutParams(CabinetDef.FOLDER_TREE_ICON_SIZE, CabinetDef.FOLDER_TREE_DUMY_VIEW_SIZE);
				topdumyView.setLayoutParams(topdumyLp);
				imgLayoutLine.addView(topdumyView);

				// 通常アイコンと選択アイコンを重ねて表示するために FrameLayout を構成する.
				FrameLayout.LayoutParams imgLayoutParam =
						new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				imgLayout.setLayoutParams(imgLayoutParam);
				imgLayout.addView(iconView);
				imgLayout.addView(selectedIconView);

				imgLayoutLine.addView(imgLayout);
				root_v.addView(imgLayoutLine);

				// アイコンとタイトルの間のマージン
				View dumyView = new View(context);
				ViewGroup.LayoutParams lp_dumy = new ViewGroup.LayoutParams(CabinetDef.FOLDER_TREE_DUMY_VIEW_SIZE, CabinetDef.FOLDER_TREE_VIEW_HEIGHT);
				dumyView.setLayoutParams(lp_dumy);
				root_v.addView(dumyView);

				root_v.addView(createTextView(context, item.getLabelName(), isSelected));

				// On the row view itself, a long press on an unselected row only selects it; the
				// menu needs a second long press. The tree-level long-click listener in setAdapter
				// instead selects and opens the menu in one go.
				root_v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // 選択中でなければ、まずは選択を変更させる.
                        boolean isSelected = getCurrentFolder().equals(item);
                        if (!isSelected) {
                            onItemClickCore(view, item, position);
                        } else {
                            showItemContextMenu(view, item);
                        }
                        return true;
                    }
                });
				root_v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClickCore(view, item, position);
                    }
                });

				FrameLayout frameLayout = new FrameLayout(context);
				ViewGroup.LayoutParams root_lps = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				frameLayout.setLayoutParams(root_lps);
                frameLayout.addView(root_v);
                
                // Drop-indicator lines start invisible; their height is capped at the icon size.
                ImageView upperLine = new ImageView(context);
                upperLine.setTag(UPPER_LINE_TAG);
                upperLine.setVisibility(View.INVISIBLE);
                ViewGroup.LayoutParams lp_upline = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                upperLine.setLayoutParams(lp_upline);
                upperLine.setMaxHeight(CabinetDef.FOLDER_TREE_ICON_SIZE);
                upperLine.setAdjustViewBounds(true);
                upperLine.setImageResource(R.drawable.cabinet_tree_upper_line);
                ImageView underLine = new ImageView(context);
                underLine.setTag(UNDER_LINE_TAG);
                underLine.setVisibility(View.INVISIBLE);
                ViewGroup.LayoutParams lp_underline = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                underLine.setLayoutParams(lp_underline);
                underLine.setMaxHeight(CabinetDef.FOLDER_TREE_ICON_SIZE);
                underLine.setAdjustViewBounds(true);
                underLine.setImageResource(R.drawable.cabinet_tree_under_line);
                frameLayout.addView(upperLine);
                frameLayout.addView(underLine);
                
                return frameLayout;
			}

			@Override
			public List<CabinetTreeItem> getChildObjects(CabinetTreeItem ctrl) {
				List<CabinetTreeItem> list;
				try {
					list = ctrl.getChildren();
				} catch (CmException e) {
					CmLog.error(e, "[FolderTreeViewFragment] :: ERROR getChildObjects:");
					CabinetUtils.dmErrorAnalise(_activity, e);
					list = new ArrayList<CabinetTreeItem>();
				}
				return list;
			}						
		};
    }

    // 共有ドライブの親
    private CabinetTreeItem getSharedDriveRoot() {
    	// Linear scan of the adapter's current items for the shared-drive parent. The item is
    	// reset to null after each miss, so the result is null when no such row is present.
    	CabinetTreeItem item = null;
    	int ii, maxii;
    	maxii = _adapter.getItemCount();
    	for (ii = 0; ii < maxii; ii++) {
    		item = _adapter.getItem(ii);
    		if (item.getType() == Type.SHARED_DRIVE_PARENT) {
    			break;
    		}
    		item = null;
    	}
    	return item;
    }
    
	/**
	 * Returns the normal and selected drawable ids as a pair. The recycle bin calls isTrashEmpty
	 * each time a row is built, so its icon reflects the trash contents at that moment. Local and
	 * shared folders both fall to the default folder icons.
	 */
	private Pair<Integer, Integer> getFolderTreeIconResourceId(Type type){
		int normalId;
		int selectId;
		switch (type) {
		case ALL_NOTE:
			normalId = R.drawable.cabinet_tree_thumb_all;
			selectId = R.drawable.cabinet_tree_thumb_all_select;
			break;
		case LOCAL_ROOT:
			normalId = R.drawable.cabinet_tree_thumb_root;
			selectId = R.drawable.cabinet_tree_thumb_root_select;
			break;
		case RECYCLE_BIN:
			if (isTrashEmpty()) {
				normalId = R.drawable.cabinet_tree_trash_empty;
				selectId = R.drawable.cabinet_tree_trash_empty_select;
			} else {
				normalId = R.drawable.cabinet_tree_trash;
				selectId = R.drawable.cabinet_tree_trash_select;
			}
			break;
		case TEMPLATE:
			normalId = R.drawable.cabinet_tree_thumb_template;
			selectId = R.drawable.cabinet_tree_thumb_template_select;
			break;
		case SHARED_DRIVE_PARENT:
			normalId = R.drawable.design1_tree_thumb_driveall;
			selectId = R.drawable.design1_tree_thumb_driveall_select;
			break;
		case SHARED_DRIVE:
			normalId = R.drawable.design1_tree_thumb_drive;
			selectId = R.drawable.design1_tree_thumb_drive_select;
			break;
		case SHARED_DRIVE_OWN:
			normalId = R.drawable.design1_tree_thumb_mydrive;
			selectId = R.drawable.design1_tree_thumb_mydrive_select;
			break;
		case SHARED_DRIVE_INVITED:
			normalId = R.drawable.design1_tree_thumb_drive_invited;
			selectId = R.drawable.design1_tree_thumb_drive_invited_select;
			break;
		default:
			// ローカルフォルダ、共有フォルダ
			normalId = R.drawable.cabinet_tree_thumb_folder;
			selectId = R.drawable.cabinet_tree_thumb_folder_select;
			break;
		}
		return new Pair<Integer, Integer>(normalId, selectId);
	}

	private void setAdapter(TreeView treeView) {
		// Tree-level click and long-click both go through onItemClickCore for selection. The
		// long-click path then always opens the context menu, even for a row it has just selected.
		treeView.setOnTreeItemClickListener(new TreeView.OnTreeItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, Object target, int position) {
				CabinetTreeItem item = (CabinetTreeItem) target;
				onItemClickCore(view, item, position);
			}
		});
		
		treeView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // 選択中でなければ、まずは選択を変更させる.
                CabinetTreeItem item = (CabinetTreeItem) _adapter.getTarget(position);
                boolean isSelected = getCurrentFolder().equals(item);
                if (!isSelected) {
                    onItemClickCore(view, item, position);
                }
                showItemContextMenu(view, item);
                return true;
            }
        });
		
		treeView.setTreeAdapter(_adapter);
	}
    
    /**
     * Only affects recycle bin rows built after this call; a row already on screen keeps its badge
     * until rebuilt.
     */
    public static void setDeletedNoteCount(int deletedNoteCount) {
    	_deletedNoteCount = deletedNoteCount;
    }
    
    /**
     * Clicking the recycle bin clears the badge count and updates the icon in place, if the row's
     * view exists. After selection succeeds, the drive-update check runs whenever the drive id
     * changes. For example, "A" to "B" checks "B", null to "B" checks "B", and "A" to null calls
     * doCheck(null); null to null checks nothing.
     */
    private void onItemClickCore(View view, CabinetTreeItem folderInfo, int position) {
        // Trash icon touched
        if ((folderInfo != null) && (folderInfo.getType() == Type.RECYCLE_BIN)) {
        	_deletedNoteCount = 0;
        	
        	View itemView = _adapter.getItemView(folderInfo);
        	if (itemView != null) {
        		TreeIconView iconView = (TreeIconView) itemView.findViewWithTag(ICON_IMAGE_TAG);
        		iconView.setNoteCount(0);
        	}
        }

        // ## Check the drive for updates if the tapped folder's drive differs from the current one ##
        CabinetTreeItem pervItem = getCurrentFolder();
        String prevDriveId = (pervItem == null) ? null : pervItem.getDriveId();
        // setSelectedFolder returns false only on tablet-size screens when the adapter rejects the
        // item; then no drive check or listener call happens.
        if (setSelectedFolder(folderInfo)) {
            if ((prevDriveId == null && folderInfo.getDriveId() != null) ||
                ((prevDriveId != null && !prevDriveId.equals(folderInfo.getDriveId())))) {
                SdDriveUpdateChecker.getInstance().doCheck(folderInfo.getDriveId());
            }
            
    		// Puts the note-list fragment, if present, into its waiting state. The listener call
    		// and endWaiting are then run through CmTaskManager's asynchronous UI-thread call, so
    		// the two calls bracket the host's folder-change work.
    		final FragmentManager fm = getActivity().getFragmentManager();
    		Fragment fragment = fm.findFragmentById(R.id.cabinet_node_view);
    		if (fragment instanceof NoteListViewFragment) {
    			fragment = (NoteListViewFragment)fragment;
    		} else {
    			fragment = null;
    		}
    		final Fragment cabinet = fragment;
    		if (cabinet != null) {
    			((NoteListViewFragment)cabinet).beginWaiting();
    		}
    		CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
                @Override
                public void run() {
                    _folderClickListener.onFolderItemClick(folderInfo);
                    if (cabinet != null) {
                        ((NoteListViewFragment)cabinet).endWaiting();
                    }
                }
            },0);
        }
    }

    /**
     * Expands the shared-drive parent whenever any invited drive exists, then runs correctCurrent.
     * That rebuilds the adapter's items and moves the selection if its folder is gone.
     */
    public void reinitalize() {
        // 招待されたドライブがある場合は、共有ドライブの親を展開しておく.
    	SdDriveManager driveMgr = SdDriveManager.getInstance();
   		List<SdInvitedDriveBean> invitedDrives = driveMgr.getInvitedDriveList();
   		if ((invitedDrives != null) && (invitedDrives.size() > 0)) {
    		_adapter.expand(getSharedDriveRoot());
   		}

       	correctCurrent(_activity, _folderClickListener);
    }
    
    /**
     * change the selected folder in the UI,
     * but does not call callback Listener.onFolderItemClick(path);
     * so the folder list might not follow the selected folder in the UI.
     *
     * @param targetFolder
     * @param isOpen
     */
    public void updateSelectedFolder(CabinetTreeItem targetFolder, boolean isOpen) {
    	// Before selecting, expands the ancestors the target needs so its row exists in the
    	// adapter. Afterwards updateState is given the target.
    	switch (targetFolder.getType()) {
    	case SHARED_DRIVE:
		case SHARED_DRIVE_OWN:
    		// targetItem が共有ドライブとして未登録の場合、子情報が作成されない(expandできない)。
    		// 共有フォルダの場合、共有先の共有ドライブがまだtreeまでがたどりつかない場合がある。
    		// そのため、共有ドライブの上位の親を先に展開しておく。
    		_adapter.expand(SHARED_DRIVE_PARENT_FOLDER_INFO);
    		break;
    	// Example: tags [a, b, c] with isOpen false expands the root, then the folders for the
    	// prefixes [a] and [a, b]. It skips [a, b, c], so the target is visible but closed. With
    	// isOpen true, [a, b, c] is expanded as well.
    	case LOCAL_FOLDER:
    	{
    		_adapter.expand(CABINET_ROOT_FOLDER_INFO);
    		ArrayList<Object> tags = TdUtils.getTagNameList(targetFolder.getAbsPath());
    		int count = tags.size();
    		for (int i=0; i<count; i++) {
    			if (((count - 1) == i) && (!isOpen)) {
    				// 最後
    			} else {
    				_adapter.expand(CabinetTreeItem.createAsFolder(TdUtils.createAbsPath(tags.subList(0, i+1)), null));
    			}
    		}
    	}
    		break;
    	case SHARED_DRIVE_FOLDER:
    		// targetItem が共有ドライブとして未登録の場合、子情報が作成されない(expandできない)。
    		// 共有フォルダの場合、共有先の共有ドライブがまだtreeまでがたどりつかない場合がある。
    		// そのため、共有ドライブの上位の親を先に展開しておく。
    		_adapter.expand(SHARED_DRIVE_PARENT_FOLDER_INFO);
    		// Only when isOpen is true. Step 0 expands the drive itself, and step i expands the
    		// folder built from the first i tags. For tags [t0, t1, t2] that is the drive, then
    		// [t0], then [t0, t1]. When isOpen is false, only the shared-drive parent is expanded.
    		if (isOpen) {
    			List<String> tags = targetFolder.getTags();
    			int count = tags.size();
    			String driveId = targetFolder.getDriveId();
    			for (int i=0; i<count; i++) {
    				if (i == 0) {
    					_adapter.expand(CabinetTreeItem.createAsSharedDrive(driveId));
    				} else {
        				_adapter.expand(CabinetTreeItem.createAsFolder(SdUtils.pathFromTags(tags.subList(0, i)), driveId));
    				}
    			}
    		}
    		break;
    	default:
    		break;
    	}
    	
    	setSelectedFolder(targetFolder);
    	_adapter.updateState(targetFolder);
    }

    public static CabinetTreeItem getCurrentFolder() {
    	return _currentItem;
    }
    
    /**
     * Does nothing for a null activity, a null item or an item equal to the current one. On a real
     * change it clears the pending post-sync drive id and lifts the search condition. It then
     * points the managers at the new location: shared-drive items set the drive and its tags and
     * give the document manager an empty folder. Other items clear the current drive and pass
     * their tags to the document manager.
     */
    public static void setCurrentFolder(Activity activity, CabinetTreeItem currentItem) {
    	if (activity != null) {
	    	if ((currentItem != null) && (!currentItem.equals(_currentItem))) {

                setItemActivatingAfterSync(null);
	    		_currentItem = currentItem;
                MainActivity.liftSearchCondition(activity);

                DmDocumentManager docMan = DmDocumentManager.getInstance();
                SdDriveManager sdDriveMan = SdDriveManager.getInstance();
                if (currentItem.isSharedDrive()) {
                    sdDriveMan.setCurrentDrive(currentItem.getDriveId());
                    sdDriveMan.setCurrentFolder(currentItem.getTags());
                    docMan.____setCurrentFolder(new ArrayList<Object>());
                } else {
                    sdDriveMan.setCurrentDrive(null);
                    docMan.____setCurrentFolder(currentItem.getTagsObject());
                }
	    	}
    	}
    }
    
    /**
     * Switches the current folder to the one built from the document's tag list only if the
     * document is not in the current folder's path. Neither the tree highlight nor the
     * folder-click listener is touched here.
     */
    public static void setCurrentFolderForDocument(Activity activity, String docId) {
    	if (activity != null) {
        	DmDocumentManager dm = DmDocumentManager.getInstance();
        	if (!dm.existsDocumentInFolder(docId, _currentItem.getAbsPath())) {
        		ArrayList<Object> tags = dm.getTagIdListForDocument(docId);

        		setCurrentFolder(activity, CabinetTreeItem.createFromTags(tags));
        	}
    	}
    }
    
    /**
     * Null or empty tags skip the search and pass null to createAbsPath. The search works on a
     * copy, so removing matched tags never changes the caller's list.
     */
    public static String searchFolderPath(ArrayList<Object> tags) {
    	ArrayList<Object> result = null;
    	
    	if (tags != null && !tags.isEmpty()) {
    		result = new ArrayList<Object>();
    		searchFolderPathRecursively(new ArrayList<Object>(tags), CABINET_ROOT_FOLDER_INFO, result);
    	}
    	
    	return TdUtils.createAbsPath(result);
    }
    
    /**
     * 最初に tags のいずれかと一致した子フォルダを辿って result にパスを積む.
     */
    private static void searchFolderPathRecursively(ArrayList<Object> tags, CabinetTreeItem item, ArrayList<Object> result) {
    	List<CabinetTreeItem> children = item.getChildren();
		outer:
		for(CabinetTreeItem child : children) {
			for(Object tag : tags) {
				if (tag.equals(child.getTagId())) {
					result.add(tag);
					tags.remove(tag);
					searchFolderPathRecursively(tags, child, result);
					break outer;
				}
			}
		}
    }
    
    /**
     * 現在選択されているフォルダの存在確認
     * 同期時などでフォルダが存在しない場合は上の階層を選択してみる。（もう無い場合は一番上の階層）
     * ※マイノートルートまで来た場合は、現在選択されている状態をそのまま使用する。
     */
    public static void correctCurrent(final Activity activity, final OnFolderClickListener folderClickListener) {
        // With no adapter built yet, nothing happens. A pending post-sync drive id takes
        // precedence when a row with that drive id exists; otherwise the current folder is
        // checked.
        if (_adapter != null) {
            _adapter.reinitialize();
            CabinetTreeItem selectingItem = null;
        	if (_driveIdActivatingAfterSync != null) {
            	selectingItem = findItemByDriveId(_adapter, _driveIdActivatingAfterSync);
        	}
        	if (selectingItem == null) {
        		selectingItem = _currentItem;
        	}
        	correctCurrentIfNotExists(activity, selectingItem, folderClickListener);
        }
    }
    /**
     * Walks up until a usable folder is found. A null item is treated as the local root. If the
     * item is among the adapter's rows and differs from the current folder, the listener is told
     * first, then the current folder and the highlight are updated. The walk ends at the local
     * root even if it is not a row. For example, if local folder a/b vanished during sync, it is
     * not a row, so its parent a is tried next.
     */
    private static void correctCurrentIfNotExists(final Activity activity, CabinetTreeItem item, final OnFolderClickListener folderClickListener) {
    	if (item == null) item = CABINET_ROOT_FOLDER_INFO;
    	int ii, maxii;
    	maxii = _adapter.getItemCount();
    	for (ii = 0; ii < maxii; ii++) {
    		CabinetTreeItem item2 = _adapter.getItem(ii);
    		if (item2.equals(item)) {
    	        if (!item.equals(_currentItem)) {
    	            folderClickListener.onFolderItemClick(item);
        	    	setCurrentFolder(activity, item);
        	    	_adapter.setSelectedItem(item);
    	        }
    			return;
    		}
    	}
    	if (item.equals(CABINET_ROOT_FOLDER_INFO)) {
    		return;
    	}
    	// An invited drive that has since become a normal SHARED_DRIVE row is replaced by that
    	// row, matched by drive id, and checked again.
    	if (item.getType() == Type.SHARED_DRIVE_INVITED) {
    		// 招待されていた共有ドライブが有効＆使えるようになっていたり
        	for (ii = 0, maxii = _adapter.getItemCount(); ii < maxii; ii++) {
        		CabinetTreeItem item2 = _adapter.getItem(ii);
        		if ((item2.getType() == Type.SHARED_DRIVE) && (item2.getDriveId().equals(item.getDriveId()))) {
        			correctCurrentIfNotExists(activity, item2, folderClickListener);
        			return;
        		}
        	}
    	}
    	Type itemType = item.getType();
    	// For shared-drive items, a drive that is no longer registered sends the walk to the
    	// shared-drive parent row if present. If the drive still exists, a drive-level item, or a
    	// folder that still exists, is left selected unchanged, even if no row shows it. A drive
    	// folder that is missing falls through to its parent.
    	if ((itemType == Type.SHARED_DRIVE_FOLDER) || (itemType == Type.SHARED_DRIVE) || (itemType == Type.SHARED_DRIVE_OWN)) {
    		String driveId = item.getDriveId();
        	SdDriveManager dmgr = SdDriveManager.getInstance();
    		SdDriveBean driveBean = dmgr.getDriveById(driveId);
    		if (driveBean == null) {
    			// ドライブ自体が無い.
            	for (ii = 0, maxii = _adapter.getItemCount(); ii < maxii; ii++) {
            		CabinetTreeItem item2 = _adapter.getItem(ii);
            		if (item2.getType() == Type.SHARED_DRIVE_PARENT) {
            			correctCurrentIfNotExists(activity, item2, folderClickListener);
            			return;
            		}
            	}
    		} else {
    			if (itemType == Type.SHARED_DRIVE_FOLDER) {
	        		SdDriveDocumentManager ddmgr = dmgr.getDocumentManagerByDriveId(driveId);
	        		if (ddmgr.existsFolder(item.getAbsPath())) {
	        			// 共有ドライブフォルダが存在する => 何もしないで無視.
	        			return;
	        		}
        		} else {
        			// 共有ドライブが存在する => 何もしないで無視.
        			return;
        		}
    		}
    	}
    	correctCurrentIfNotExists(activity, item.getParent(), folderClickListener);
    }
    
	// 同期後に選択するドライブの ID
    public static String _driveIdActivatingAfterSync;
    public static void setItemActivatingAfterSync(String driveId) {
    	_driveIdActivatingAfterSync = driveId;
    }

    /**
     * Returns the first adapter item whose drive id equals driveId, or null when driveId is null
     * or nothing matches.
     */
    private static CabinetTreeItem findItemByDriveId(TreeAdapter<CabinetTreeItem> adapter, String driveId) {
    	int ii, maxii;
    	if (driveId != null) {
    		for (ii = 0, maxii = _adapter.getItemCount(); ii < maxii; ii++) {
    			CabinetTreeItem item = _adapter.getItem(ii);
    			if (driveId.equals(item.getDriveId())) {
    				return item;
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * The adapter highlight changes at once, but the static current folder and the managers update
     * in a later asynchronous UI-thread run. Callers that read getCurrentFolder right after this
     * call still see the old value. On non-tablet screens the update is posted even if the adapter
     * rejected the item.
     */
    public boolean setSelectedFolder(final CabinetTreeItem selected) {
    	boolean result = true;

    	if (!_adapter.setSelectedItem(selected) && CmUtils.isTabletSize()) {
    		return false;
    	}

    	CmTaskManager.getInstance().safeRunOnUIThreadAsync(new Runnable() {
    		@Override
    		public void run() {
    			setCurrentFolder(_activity, selected);
    		}
    	},0);
            
    	return result;
    }
    
    private void onClickArrowView(CabinetTreeItem content) {
        _adapter.toggleExpand(content);
	}

    /**
     * トラッシュが空か否かを判定する。
     */
    static boolean isTrashEmpty() {
    	boolean ret;
    	
	    try {
		    DmDocumentManager mgr = DmDocumentManager.getInstance();

	        if (!mgr.hasDocumentInTrash()) ret = true;
	        else ret = false;
        
    	} catch(Exception e) {
    		CmLog.error(e, "[FolderTreeViewFragment] :: isTrashEmpty");
    		ret = false;
    	}        
    	
    	return ret;
    }

    /**
     * Fixed rows get no menu. Create-folder is always offered. Drive rows add paste when the
     * clipboard has data, the member list, and a submenu: rename and delete for admins, leave for
     * non-owners, and usage. Folders add delete. Export needs the feature and at least one
     * descendant note. Import is only for local root and folders. The widget entry toggles on
     * whether this path is already in the widget. The menu is anchored at the row's on-screen
     * rectangle.
     */
    private void showItemContextMenu(View view, CabinetTreeItem folderInfo) {

    	Type type = folderInfo.getType();
        switch (type) {
            case ALL_NOTE:
            case RECYCLE_BIN:
            case TEMPLATE:
            case SHARED_DRIVE_PARENT:
            case SHARED_DRIVE_INVITED:
                return;
        }

        ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
        
        // NOTE:共有フォルダでの新規フォルダ作成可否
        // 共有フォルダも含めて新規フォルダ作成可能
        menus.add(new UiMenuItem(CABINET_CREATE_FOLDER, folderInfo, R.string.Cabinet_ContextMenu_CreateFolder));
        
        // NOTE:共有ドライブ操作
        switch (type) {
            case SHARED_DRIVE:
            case SHARED_DRIVE_OWN:
                // 共有ドライブ時は貼り付けを表示する
                if (NtCabinetClipboard.hasData()) {
                	menus.add(new UiMenuItem(CABINET_PASTE, folderInfo, R.string.ContextMenu_Paste));
                }
            	// メンバーリスト
        		menus.add(new UiMenuItem(CABINET_DRIVE_MEMBER, folderInfo, R.string.CabinetSdContextMenu_MemberList));
                // ドライブ操作
                ArrayList<UiMenuItem> subMenus = new ArrayList<UiMenuItem>();
                SdDriveBean drive = SdDriveManager.getInstance().getDriveById(folderInfo.getDriveId());
            	if (drive.isAdmin()) {
                	// 共有ドライブ名編集
            		subMenus.add(new UiMenuItem(CABINET_RENAME_DRIVE, folderInfo, R.string.CabinetSdContextMenu_EditDriveName));
                	// 共有ドライブ削除
            		subMenus.add(new UiMenuItem(CABINET_DELETE_DRIVE, folderInfo, R.string.CabinetSdContextMenu_DeleteDrive));
            	} 
            	if (!drive.getOwner()) {
                	// 退会
            		subMenus.add(new UiMenuItem(CABINET_LEAVE_DRVIE, folderInfo, R.string.CabinetSdContextMenu_RemoveFromMembers));
            	}
            	// 使用量確認
        		subMenus.add(new UiMenuItem(CABINET_CHECK_DRIVE_USAGE, folderInfo, R.string.CabinetSdContextMenu_ConfirmAmountUsed));
        		menus.add(new UiMenuItem(subMenus, R.string.CabinetSdContextMenu_DriveOperations, 0, 0));

                break;
            case LOCAL_FOLDER:  // ローカルフォルダ
            case SHARED_DRIVE_FOLDER:  // 共有フォルダ
            	menus.add(new UiMenuItem(CABINET_DELETE_FOLDER,     folderInfo, R.string.Cabinet_ContextMenu_Delete));
                break;
        }
        switch (type) {
            case LOCAL_ROOT:
            case LOCAL_FOLDER:
            	// Local Folder, Local Tag
                if (NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport)) {
                    if (folderInfo.getDescendantNoteCount() > 0) {
                        menus.add(new UiMenuItem(CABINET_EXPORT_NOTES , folderInfo, R.string.Menu_ExportNote));
                    }
                }
                break;
            case SHARED_DRIVE_FOLDER:   // 共有フォルダ
                if (NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport)) {
                    if (folderInfo.getDescendantNoteCount() > 0) {
                        menus.add(new UiMenuItem(CABINET_EXPORT_NOTES , folderInfo, R.string.Menu_ExportNote));
                    }
                }
                break;
        }
        
        switch (type) {
            case LOCAL_ROOT:
            case LOCAL_FOLDER:
                if (NtFeatureManager.getInstance().isAvailable(NtFeature.CabinetExport)) {
                    menus.add(new UiMenuItem(CABINET_IMPORT_NOTES, folderInfo, R.string.Menu_ImportNote));
                }
                break;
            // 共有フォルダへのインポートは不可
        }

        if (ShortcutManager.isWidgetExist()) {
            if (ShortcutManager.isInWidget("Folder",folderInfo.getUniquePath())) {
                menus.add(new UiMenuItem(WIDGET_REMOVE, folderInfo, R.string.ContextMenu_RemoveFromWidget));
            } else {
                menus.add(new UiMenuItem(WIDGET_ADD, folderInfo, R.string.ContextMenu_AddToWidget));
            }
        }

        Rect rect = new Rect(0, 0, 0, 0);
        view.getGlobalVisibleRect(rect);
        if (_activity instanceof MainActivity) {
        	((MainActivity)_activity).ShowContextMenu(menus, this, rect);
        }
    }
    
	@Override
	public void onSelect(View view, Object index, Object options) {
        PopupCommand selected = (PopupCommand)index;

        switch (selected) {
            case CABINET_CREATE_FOLDER: {
                if (options instanceof CabinetTreeItem) {
                	MainActivity.createNewFolder(_activity, (CabinetTreeItem) options, _folderChangeEventListener);
                }
                break;
            }
            case CABINET_DELETE_FOLDER: {
                if (options instanceof CabinetTreeItem) {
                	MainActivity.deleteFolder(_activity, (CabinetTreeItem) options, _folderChangeEventListener);
                }
                break;
            }
            case CABINET_COPY_FOLDER: {
                if (options instanceof CabinetTreeItem) {
                	MainActivity.copyFolderForContextmenu((CabinetTreeItem) options);
                }
                break;
            }
            case CABINET_MOVE_FOLDER: {
                if (options instanceof CabinetTreeItem) {
                	MainActivity.moveFolderForContextmenu((CabinetTreeItem) options);
                }
                break;
            }
            case CABINET_PASTE: {
                if (options instanceof CabinetTreeItem) {
                	MainActivity.pasteForContextmenu(_activity, (CabinetTreeItem) options, FolderTreeViewFragment.getCurrentFolder(), _folderChangeEventListener);
                }
                break;
            }
            
            case CABINET_IMPORT_NOTES: {
                if (options instanceof CabinetTreeItem) {
                	BulkImportActivity.doImport(_activity, (CabinetTreeItem)options);
                }
                break;
            }
            case CABINET_EXPORT_NOTES: {
                if (options instanceof CabinetTreeItem) {
                	BulkImportActivity.doExport(_activity, (CabinetTreeItem)options);
                }
                break;
            }

            case TREE_COPY_FOLDER: {
                if (options instanceof DragContextMenuParam) {
                    DragContextMenuParam param = (DragContextMenuParam)options;
                    MainActivity.copyFolderForContextmenu(param._from);
                    MainActivity.pasteForContextmenu(_activity, param._to, FolderTreeViewFragment.getCurrentFolder(), _folderChangeEventListener);
                }
                break;
            }
            case TREE_MOVE_FOLDER: {
                if (options instanceof DragContextMenuParam) {
                    DragContextMenuParam param = (DragContextMenuParam)options;
                    MainActivity.moveFolderForContextmenu(param._from);
                    MainActivity.pasteForContextmenu(_activity, param._to, FolderTreeViewFragment.getCurrentFolder(), _folderChangeEventListener);
                }
            	break;
            }
            case CABINET_COPY_NOTE: {
                if (options instanceof DragContextMenuParam2) {
                    DragContextMenuParam2 param = (DragContextMenuParam2)options;
                    NoteListViewFragment.copyNoteForContextmenu(param._fromDocIds, param._from.getAbsPath(), param._from.getDriveId());
                    MainActivity.pasteForContextmenu(_activity, param._to, param._from, _folderChangeEventListener);
                }
            	break;
            }
            case CABINET_MOVE_NOTE: {
                if (options instanceof DragContextMenuParam2) {
                	DragContextMenuParam2 param = (DragContextMenuParam2)options;
                    NoteListViewFragment.moveNoteForContextmenu(param._fromDocIds, param._from.getAbsPath(), param._from.getDriveId());
                    MainActivity.pasteForContextmenu(_activity, param._to, param._from, _folderChangeEventListener);
                }
            	break;
            }

            case WIDGET_ADD: {
                if (options instanceof CabinetTreeItem) {
                    createShortcutInWidget((CabinetTreeItem) options);
                }
                break;
            }
            case WIDGET_REMOVE: {
                if (options instanceof CabinetTreeItem) {
                    removeShortcutFromWidget((CabinetTreeItem) options);
                }
                break;
            }

            case CABINET_DRIVE_MEMBER: {
                if (options instanceof CabinetTreeItem) {
                    MainActivity.showDriveMember(_activity, ((CabinetTreeItem) options).getDriveId());
                }
                break;
            }
            case CABINET_LEAVE_DRVIE: {
                if (options instanceof CabinetTreeItem) {
                    MainActivity.leaveDrive(_activity, ((CabinetTreeItem) options).getDriveId(), _folderChangeEventListener);
                }
                break;
            }
            case CABINET_CHECK_DRIVE_USAGE: {
                if (options instanceof CabinetTreeItem) {
                    MainActivity.checkDriveUsage(_activity, ((CabinetTreeItem) options).getDriveId());
                }
                break;
            }
            case CABINET_RENAME_DRIVE: {
                if (options instanceof CabinetTreeItem) {
                    MainActivity.renameDrive(_activity, ((CabinetTreeItem) options).getDriveId(), _folderChangeEventListener);
                }
                break;
            }
            case CABINET_DELETE_DRIVE: {
                if (options instanceof CabinetTreeItem) {
                    MainActivity.deleteDrive(_activity, ((CabinetTreeItem) options).getDriveId(), _folderChangeEventListener);
                }
                break;
            }

        }
	}
    
	/**
	 * Callback object the TreeView receives through _dragListener in onCreateView; it handles
	 * drags of folders within the tree and of notes dropped from the note list.
	 */
	class TreeViewDragListener {
		/**
		 * Closes any open context menu, then takes the source drive id from the dragged note item,
		 * or from the source row when positionFrom is in range. The adapter receives it with the
		 * target position so it can show drop feedback, after the horizontal scroll follows the
		 * pointer.
		 */
		void onDuringDrag(int positionFrom, int positionTo, int x, int y, boolean isDisplayLine, NoteListViewFragment.Item duringItem) {
            if (_activity instanceof MainActivity) {
                ((MainActivity)_activity).CloseContextMenu();
            }
            String fromDriveId = null;
            if (duringItem != null) {
                fromDriveId = duringItem.getDriveId();
            } else if ((positionFrom >= 0) && (_adapter.getItemCount() > positionFrom)) {
                fromDriveId = _adapter.getItem(positionFrom).getDriveId();
            }
            _hScrollView.scrollTo(x, y);
			_adapter.onDuringDrag(positionTo, y, isDisplayLine, fromDriveId);
		}

        /**
         * Ends the adapter's drag feedback first. The folder overload runs only when both
         * positions are valid rows and differ, which filters out drops back onto the source row.
         */
        void onStopDrag(int positionFrom, int positionTo, int x, int y) {
			_adapter.onStopDrag();
        	if ((positionFrom >= 0) && (_adapter.getItemCount() > positionFrom) 
        			&& (positionTo >= 0) && (_adapter.getItemCount() > positionTo) 
        			&& (positionFrom != positionTo)) {
        		CabinetTreeItem from = _adapter.getItem(positionFrom);
        		onStopDrag(from, positionTo, x, y);
        	}
        }
        
        /**
         * Ignores drops while the panel is closed, onto the source itself, onto fixed rows, or
         * across drives. Dropping onto the selected folder only shows a cannot-move alert. When
         * positionTo or dropPosition is 1, a move menu for the target is shown. Otherwise the
         * folder is placed beside the target: reordered among siblings if it already is one, or
         * else moved to the target's level.
         */
        void onStopDrag(CabinetTreeItem fromFolder, int positionTo, int x, int y) {
			_adapter.onStopDrag();
        	if ((fromFolder != null) && 
        			(positionTo >= 0) && (_adapter.getItemCount() > positionTo) && isOpen) {
        		CabinetTreeItem toFolder = _adapter.getItem(positionTo);
        		if ((toFolder == null) || toFolder.equals(fromFolder)) {
                    return;
                }

                switch (toFolder.getType()) {
	                case ALL_NOTE:
	                case RECYCLE_BIN:
	                case TEMPLATE:
	                case SHARED_DRIVE_PARENT:
	                case SHARED_DRIVE_INVITED:
                		break;
                    
                    default:
                        if (toFolder.isSameDrive(fromFolder)) {
	                        if (toFolder.equals(getCurrentFolder())) {
								AlertDialog.Builder builder = new AlertDialog.Builder(_activity, R.style.UiAlertDialogTheme);
								Resources res = CmUtils.getApplicationContext().getResources();
								builder.setMessage(res.getString(R.string.Cabinet_Not_Move_Folder));
								builder.setNegativeButton(res.getString(R.string.Msg_OK), null);
								builder.setCancelable(false);
								builder.show();
	                        } else {
		                        // どこに置くか
		                        int dropPosition = _adapter.getDropPosition(x, y);
		                        if ((1 == positionTo) || (1 == dropPosition)) {
		                        	View view = _adapter.getItemView(toFolder);
		                        	showDragContextMenuForFolder(view, new DragContextMenuParam(fromFolder, toFolder));
		                        } else {
		                            CabinetTreeItem parent = toFolder.getParent();
		                        	List<CabinetTreeItem> sibling;
		                            if (parent != null) {
		                                sibling = parent.getChildren();
		                            } else {
		                            	sibling = new ArrayList<CabinetTreeItem>();
		                            }
		                        	// Called before either branch. The non-sibling branch then
		                        	// reads the clipboard data and clears it after moveFolder, so
		                        	// nothing is left to paste later.
		                        	MainActivity.moveFolderForContextmenu(fromFolder);
		                            if (sibling.contains(fromFolder)) {
	                                    sibling.remove(fromFolder);
		                                ArrayList<Object> foldersOrder = getFoldersOrder(sibling, fromFolder, toFolder, dropPosition);
		                                MainActivity.reOrderFolder(fromFolder, (parent != null) ? parent.getTagsObject() : new ArrayList<Object>(), foldersOrder, _activity, _folderChangeEventListener);
		                            } else {
		                            	NtCabinetClipboard.Data data = NtCabinetClipboard.getData();
		                            	
		                            	MainActivity.moveFolder(data, toFolder, _activity, _folderChangeEventListener, dropPosition);
		                            	NtCabinetClipboard.clearData();
		                            }
	                        	}
	                        }
                        }
                        break;
                }
        	}
        }
        
        /**
         * The dragged notes always come from the current folder. Drops onto the trash ask for
         * confirmation, using a single- or multi-note message, and only when the source is not a
         * shared drive. Yes moves each document to the trash and refreshes the note list.
         * Same-drive drops offer move unless the source is All Notes. Cross-drive drops offer copy
         * only.
         */
        void onStopDrag(String fromDriveId, ArrayList<String> fromDocIds, int positionTo, int x, int y) {
			_adapter.onStopDrag();
        	if ((fromDocIds != null) && 
        			(positionTo >= 0) && (_adapter.getItemCount() > positionTo) && isOpen) {
        		CabinetTreeItem fromFolder = getCurrentFolder();
        		CabinetTreeItem toFolder = _adapter.getItem(positionTo);
        		if ((toFolder == null) || toFolder.equals(fromFolder)) {
                    return;
                }

                Type toFolderType = toFolder.getType();
        		switch (toFolderType) {
		            case ALL_NOTE:
		            case TEMPLATE:
		            case SHARED_DRIVE_PARENT:
                    case SHARED_DRIVE_INVITED:
		                break;
		
		            case RECYCLE_BIN:
                		if (!fromFolder.isSharedDrive()) {
				            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity, R.style.UiAlertDialogTheme);
				            alertDialogBuilder.setTitle(_activity.getResources().getString(R.string.Cabinet_Msg_Note_Delete_Title));
				            if (fromDocIds.size() == 1) {
				                alertDialogBuilder.setMessage(CabinetUtils.prepareDeleteNoteMessage(false, null, null, fromDocIds.get(0)));
				            } else {
				                alertDialogBuilder.setMessage(CabinetUtils.prepareDeleteNoteMessage(true, null, fromDocIds, null));
				            }
				            final List<String> docIds = fromDocIds; 
				            alertDialogBuilder.setPositiveButton(_activity.getResources().getString(R.string.Msg_YES), 
				                    new DialogInterface.OnClickListener() {
				                        public void onClick(DialogInterface dialog, int which) {
				    		                DmDocumentManager docMannager = DmDocumentManager.getInstance();
				                            for (String docId : docIds) {
				        		                docMannager.moveToTrash(docId);
				                            }
				 			               	CabinetNodeViewFragment nodeViewFragment = (NoteListViewFragment)getActivity().getFragmentManager().findFragmentById(R.id.cabinet_node_view);
				        		            if (nodeViewFragment != null) {
				        		            	nodeViewFragment.update(getCurrentFolder(),true);
				        		            }

				                        }
				                    });
				            alertDialogBuilder.setNegativeButton(_activity.getResources().getString(R.string.Msg_NO), null);
				            alertDialogBuilder.setCancelable(false);
				            UiAlertDialog alertDialog = new UiAlertDialog(alertDialogBuilder);
				            alertDialog.show(getFragmentManager(),"FolderTree_dropToTrash");
                		}
                		break;
		            default:
	                    if (fromFolder.isSameDrive(toFolder)) {
			        		switch (toFolderType) {
				            case LOCAL_ROOT:
			        	    case SHARED_DRIVE:
			        	    case SHARED_DRIVE_OWN:
			                	// Local Root, My Drive, Shared Drive Own
                    			{
                    				boolean canMove = false;
                    				if (fromFolder.getType() != Type.ALL_NOTE) {
                    					canMove = true;
                    				}
		                    		View view = _adapter.getItemView(toFolder);
		                        	showDragContextMenuForNote(view, new DragContextMenuParam2(fromDocIds, fromFolder, toFolder), canMove);
                    			}
			            	    break;
			
				            case LOCAL_FOLDER:
				            case SHARED_DRIVE_FOLDER:
				            	// Only these source types open the menu; a drop from any other
				            	// source type onto a folder does nothing.
				            	switch (fromFolder.getType()) {
					            case ALL_NOTE:
				            	case LOCAL_ROOT:
				        	    case SHARED_DRIVE:
				        	    case SHARED_DRIVE_OWN:
				
			            		case LOCAL_FOLDER:
						        case SHARED_DRIVE_FOLDER:
                        			{
                        				boolean canMove = false;
                        				if (fromFolder.getType() != Type.ALL_NOTE) {
                        					canMove = true;
                        				}
				                    	View view = _adapter.getItemView(toFolder);
				                    	showDragContextMenuForNote(view, new DragContextMenuParam2(fromDocIds, fromFolder, toFolder), canMove);
                        			}
						            break;
				            	}
			            	    break;
			            	}
			            } else {
		                   	View view = _adapter.getItemView(toFolder);
		                   	showDragContextMenuForNote(view, new DragContextMenuParam2(fromDocIds, fromFolder, toFolder), false);
			            }
		            	break;
		        }
       		}	
        }
	};
	
	/**
	 * Carries the dragged folder and its drop target through the context menu, so onSelect can run
	 * the chosen command on them.
	 */
	private class DragContextMenuParam {
		private CabinetTreeItem _from;
		private CabinetTreeItem _to;
		
		public DragContextMenuParam(CabinetTreeItem from, CabinetTreeItem to) {
			_from = from;
			_to = to;
		}
	}

    /**
     * Carries the dragged document ids, their source folder and the drop target through the note
     * context menu.
     */
    private class DragContextMenuParam2 {
        private ArrayList<String> _fromDocIds;
        private CabinetTreeItem _from;
        private CabinetTreeItem _to;

        public DragContextMenuParam2(ArrayList<String> fromDocIds, CabinetTreeItem from, CabinetTreeItem to) {
            _fromDocIds = fromDocIds;
        	_from = from;
        	_to = to;
        }
	}

	/**
	 * Fixed targets are rejected again here. Folder drags offer a single move entry, anchored at
	 * the target row.
	 */
	private void showDragContextMenuForFolder(View view, DragContextMenuParam param) {
		
    	Type type = param._to.getType();
        switch (type) {
            case ALL_NOTE:
            case RECYCLE_BIN:
            case TEMPLATE:
            case SHARED_DRIVE_PARENT:
            case SHARED_DRIVE_INVITED:
                return;
        }
        
        ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
        // フォルダのドラッグは移動のみ
        menus.add(new UiMenuItem(TREE_MOVE_FOLDER, param, R.string.Cabinet_Folder_Move));

        Rect rect = new Rect(0, 0, 0, 0);
        view.getGlobalVisibleRect(rect);
        if (_activity instanceof MainActivity) {
        	((MainActivity)_activity).ShowContextMenu(menus, this, rect);
        }
	}
	
	/**
	 * Copy is always offered. The flag adds move; callers pass false for cross-drive drops and for
	 * drags whose source is All Notes.
	 */
	private void showDragContextMenuForNote(View view, DragContextMenuParam2 param, boolean sameDrive) {
		
    	Type type = param._to.getType();
        switch (type) {
            case ALL_NOTE:
            case RECYCLE_BIN:
            case TEMPLATE:
            case SHARED_DRIVE_PARENT:
            case SHARED_DRIVE_INVITED:
                return;
        }
        
        ArrayList<UiMenuItem> menus = new ArrayList<UiMenuItem>();
        menus.add(new UiMenuItem(CABINET_COPY_NOTE, param, R.string.ContextMenu_Copy));
        // 同じドライブの場合には移動ができる
        if (sameDrive) {
        	menus.add(new UiMenuItem(CABINET_MOVE_NOTE, param, R.string.Cabinet_Folder_Move));
        }

        Rect rect = new Rect(0, 0, 0, 0);
        view.getGlobalVisibleRect(rect);
        if (_activity instanceof MainActivity) {
        	((MainActivity)_activity).ShowContextMenu(menus, this, rect);
        }
	}
    
    // dropPosition: 0 = to の前, 2 = to の後ろ
    private static ArrayList<Object> getFoldersOrder(List<CabinetTreeItem> sibling, CabinetTreeItem from, CabinetTreeItem to, int dropPosition) {
        ArrayList<Object> foldersOrder = new ArrayList<Object>();
        int count = sibling.size();
        for (int i=0; i<count; ++i) {
            CabinetTreeItem folder = sibling.get(i);
            if (folder.equals(to)) {
                if (0 == dropPosition) {
                    foldersOrder.add(from.getTagId());
                    foldersOrder.add(folder.getTagId());
                } else if (2 == dropPosition) {
                    foldersOrder.add(folder.getTagId());
                    foldersOrder.add(from.getTagId());
                }
            } else {
                foldersOrder.add(folder.getTagId());
            }
        }
        return foldersOrder;
    }
    
    /**
     * Fixed items always exist. Drive items exist while the drive manager knows their drive id.
     * Local folders are checked by path, and shared-drive folders are false when their drive has
     * no document manager. Null gives false.
     */
    public static boolean existsFolder(CabinetTreeItem item) {
    	boolean result = false;
    	if (item != null) {
    		switch(item.getType()) {
    		case ALL_NOTE:
    		case LOCAL_ROOT:
    		case RECYCLE_BIN:
    		case TEMPLATE:
    		case SHARED_DRIVE_PARENT:
    			result = true;
    			break;
    		case SHARED_DRIVE:
    		case SHARED_DRIVE_OWN:
            case SHARED_DRIVE_INVITED:
    	        SdDriveManager sdm = SdDriveManager.getInstance();
        		result = (sdm.getDriveById(item.getDriveId()) != null);
        		break;
    		case LOCAL_FOLDER:
        		TdFolderManager fm = TdFolderManager.getInstance();
    			result = fm.existsFolder(item.getAbsPath());
    			break;
    		case SHARED_DRIVE_FOLDER:
    	        SdDriveDocumentManager sdDocMan =
    	        		SdDriveManager.getInstance().getDocumentManagerByDriveId(item.getDriveId());
    	        if (sdDocMan != null) {
    	        	result = sdDocMan.existsFolder(item.getAbsPath());
    	        }
    	        break;
    		}
    	}
        return result;
    }

    private void createShortcutInWidget(CabinetTreeItem item) {
        String uniquePath = item.getUniquePath();
        // The widget shortcut is labelled with the folder's tag id and keyed by its unique path,
        // the same key removeShortcutFromWidget and the menu's widget check use.
        String name = item.getTagId();
        ShortcutManager.createFolderShortcutInWidget(uniquePath, name);
    }

    private void removeShortcutFromWidget(CabinetTreeItem item) {
        String uniquePath = item.getUniquePath();
        ShortcutManager.removeShortcutFromWidget("Folder", uniquePath);
    }
}
