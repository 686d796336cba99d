/*
 * Controller for one page layer. It owns a single sprite and stacks its unit controllers' sprites
 * onto it. restoreChildren rebuilds the child controllers from the model, destroys the ones no
 * longer present and reattaches the sprites, and reloadFromModel runs that first and then has each
 * unit reload.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.sprite.Sprite;

import java.util.ArrayList;
import java.util.List;

/**
 * 頁のレイヤ ($layer) のコントローラ。ユニットを入れ、そのスプライトを重ねる。
 */
public class NtLayerController extends DfController {
	/** 頁の子の並び (頁の子の番号) */
	public enum LayerIndex {
		/**
		 * The numbers must follow the declaration order, because addStandardLayers appends layers
		 * in values() order and each number is used as the child index.
		 */
		BACKGROUND(0, "system:background"),
		FORM(1, "system:form"),
		NORMAL(2, "system:normal");

		private final int _intValue;
		private final String _layerType;

		LayerIndex(int value, String layerType) {
			_intValue = value;
			_layerType = layerType;
		}

		public int intValue() {
			return _intValue;
		}

		public String layerType() {
			return _layerType;
		}
	}

	static final String PROP_LAYER_TYPE = "layerType";
	static final String PROP_LAYER_ID = "layerId";
	/** 共同編集ノートの自分だけのレイヤ */
	static final String TYPE_PRIVATE = "system:private";

	private final Sprite _sprite = new Sprite();
	private final List<Sprite> _childSprites = new ArrayList<Sprite>();

	public NtLayerController() {
	}

	public Sprite getSprite() {
		return _sprite;
	}

	public String getLayerType() {
		return getModel().getPropertyAsString(PROP_LAYER_TYPE);
	}

	public boolean isPrivate() {
		return TYPE_PRIVATE.equals(getLayerType());
	}

	/** レイヤの最初のユニット (書き込みレイヤなら手書きやテキストを入れるユニット)。無ければ null */
	public NtUnitController getRootUnitController() {
		// This is the first NtUnitController among the children in order, and children of other
		// controller types are skipped.
		for (DfController child : getChildren()) {
			if (child instanceof NtUnitController) {
				return (NtUnitController)child;
			}
		}
		return null;
	}

	@Override
	public void restoreChildren(ControllerContext context) {
		// The old child list is read before super rebuilds it, so the controllers dropped by the
		// rebuild can be found and destroyed.
		List<DfController> before = getChildren();
		super.restoreChildren(context);
		NtUnitController.destroyDropped(before, getChildren(), context);
		// The sprites are restacked after the children are rebuilt, so the layer's sprite follows
		// the new set of units.
		NtUnitController.attachChildSprites(_sprite, _childSprites, getChildren());
	}

	/** モデルが外から変わったので、ユニットを作り直して描き直す */
	public void reloadFromModel(ControllerContext context) {
		restoreChildren(context);
		// Units are reloaded only after the children have been restored, so newly created units
		// are reloaded too.
		for (DfController child : getChildren()) {
			if (child instanceof NtUnitController) {
				((NtUnitController)child).reloadFromModel(context);
			}
		}
	}
}
