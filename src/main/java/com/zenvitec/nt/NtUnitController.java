/*
 * Base controller for units inside a layer. Each unit has a sprite of its own, and the sprites of
 * its child units and layers are stacked on it in child order. After restoreChildren, controllers
 * whose models are gone are destroyed, and the child sprites are attached again. Commands go to
 * child units in order: performCommand and processInhibitCommand stop at the first child that
 * accepts, while the enable and select queries go to all of them.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmContext;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.sprite.Sprite;

import java.util.ArrayList;
import java.util.List;

/**
 * ユニット (レイヤに入る部品: 手書き、テキスト、背景など) のコントローラの基底。
 * 自分のスプライトに描き、子のユニットのスプライトをその上に重ねる。
 * コマンドは子のユニットに順に渡す (ユニットが上書きして受ける)。
 */
public class NtUnitController extends DfController implements ICommandProcessor {
	private final Sprite _sprite = new Sprite();
	/**
	 * The sprites currently attached to _sprite, so the next restore can detach exactly these.
	 */
	private final List<Sprite> _childSprites = new ArrayList<Sprite>();

	public NtUnitController() {
	}

	/** このユニットを描くスプライト (レイヤのスプライトに入る) */
	public Sprite getSprite() {
		return _sprite;
	}

	/** このユニットのある頁 */
	public NtPageController getPage() {
		// The search walks up through every ancestor and returns the nearest page controller, or
		// null if the unit is not under a page.
		for (DfController c = getParent(); c != null; c = c.getParent()) {
			if (c instanceof NtPageController) {
				return (NtPageController)c;
			}
		}
		return null;
	}

	/** このユニットのあるノート */
	public NtNoteController getNote() {
		NtPageController page = getPage();
		return (page != null) ? page.getNote() : null;
	}

	@Override
	public void restoreChildren(ControllerContext context) {
		// The child list from before the restore is compared with the list after it to find
		// controllers that were dropped.
		List<DfController> before = getChildren();
		super.restoreChildren(context);
		destroyDropped(before, getChildren(), context);
		// Sprites are attached after the destroy pass, so only surviving children are stacked, in
		// child order.
		attachChildSprites(_sprite, _childSprites, getChildren());
	}

	/**
	 * モデルが外から変わった (アンドゥ・リドゥなど) ので、子を作り直して描き直す。
	 * 描き方を持つユニットは上書きして描き直し、super を呼ぶ。
	 */
	public void reloadFromModel(ControllerContext context) {
		// Each child unit is reloaded in turn, so the whole unit subtree below is rebuilt.
		restoreChildren(context);
		for (DfController child : getChildren()) {
			if (child instanceof NtUnitController) {
				((NtUnitController)child).reloadFromModel(context);
			}
		}
	}

	/** フォーカス (入力先) になった・外れた。受けるユニットが上書きする */
	public void onFocusChanged(boolean focused, NtFocusOption option) {
	}

	//------------------------------------------------------------------------
	// コマンド (子のユニットに渡す)

	private List<NtUnitController> childUnits() {
		List<NtUnitController> units = new ArrayList<NtUnitController>();
		for (DfController child : getChildren()) {
			if (child instanceof NtUnitController) {
				units.add((NtUnitController)child);
			}
		}
		return units;
	}

	@Override
	public boolean performCommand(NtCommand command, CmContext options) {
		// The first child unit that returns true handles the command, and later children never see
		// it.
		for (NtUnitController unit : childUnits()) {
			if (unit.performCommand(command, options)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean processEnableCommand(NtCommand command, boolean enabled) {
		boolean ret = false;
		for (NtUnitController unit : childUnits()) {
			// The |= keeps the loop going, so every child is asked; the result is true if any
			// child returned true.
			ret |= unit.processEnableCommand(command, enabled);
		}
		return ret;
	}

	@Override
	public boolean processSelectCommand(NtCommand command, int selected) {
		boolean ret = false;
		for (NtUnitController unit : childUnits()) {
			ret |= unit.processSelectCommand(command, selected);
		}
		return ret;
	}

	@Override
	public boolean processInhibitCommand(NtCommand command) {
		// The search stops at the first child that inhibits the command.
		for (NtUnitController unit : childUnits()) {
			if (unit.processInhibitCommand(command)) {
				return true;
			}
		}
		return false;
	}

	/** before にあって after に無いコントローラ (モデルが無くなって一覧から外れたもの) を破棄する */
	static void destroyDropped(List<DfController> before, List<DfController> after, ControllerContext context) {
		for (DfController c : before) {
			// contains compares with equals, so a controller still in the new list is kept even if
			// its position moved.
			if (!after.contains(c)) {
				c.destroyController(context);
			}
		}
	}

	/**
	 * parent に、前に重ねた子のスプライト (attached) を外してから children のスプライトを順に重ねる。
	 */
	static void attachChildSprites(Sprite parent, List<Sprite> attached, List<DfController> children) {
		// Detaching and reattaching happen under the attached list's lock, so two restores cannot
		// interleave and leave duplicate sprites.
		synchronized (attached) {
			for (Sprite s : attached) {
				parent.removeChild(s);
			}
			attached.clear();
			for (DfController child : children) {
				Sprite s = null;
				if (child instanceof NtUnitController) {
					s = ((NtUnitController)child).getSprite();
				} else if (child instanceof NtLayerController) {
					s = ((NtLayerController)child).getSprite();
				}
				if (s != null) {
					parent.addChild(s);
					attached.add(s);
				}
			}
		}
	}
}
