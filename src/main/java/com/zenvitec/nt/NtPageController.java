/*
 * Controls one page. Paper and print sizes are stored as page-model properties with defaults. It
 * draws a white paper rectangle and stacks the layer controllers' sprites with it in one root
 * sprite. Layer controllers exist only between restoreChildren and releaseChildren or
 * destroyController. The layer list and restored flag are guarded by a lock on _layers, and
 * getChildren hands out copies. Size and background changes run inside one edit unless the caller
 * passes an EditContext. Afterwards the background layers reload and the note is told the page
 * size changed. Snapshots and the JPEG thumbnail paint the paper and layer sprites, restoring
 * layers only for the duration when needed.
 */
package com.zenvitec.nt;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import com.zenvitec.cm.Blob;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.cm.ImageUtils;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.controller.ControllerContext;
import com.zenvitec.df.controller.ControllerFactory;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.sprite.PaintSolid;
import com.zenvitec.df.sprite.Sprite;
import com.zenvitec.df.sprite.Viewport;
import com.zenvitec.nt.doceditor.NtDocumentEditor;
import com.zenvitec.un.bgimage.UnBGImageUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 頁 ($page) のコントローラ。用紙の大きさと背景を持ち、用紙とレイヤのスプライトを重ねて描く。
 * レイヤ (子のコントローラ) は表示するときに restoreChildren で作り、releaseChildren で捨てる。
 */
public class NtPageController extends DfController {
	/** 背景の指定 ($bgimage のプロパティ) */
	public static class BGImageParams {
		/** 画像ファイルの中身。無ければ null */
		public Blob ImageBlob = null;
		/**
		 * TILED is also the fallback when a stored style name is not a known constant.
		 */
		public UnBGImageUnit.Style Style = UnBGImageUnit.Style.TILED;
		/** 背景色 (ARGB)。無ければ null */
		public Integer Color = null;
		/** 画像の不透明度 (0 から 1) */
		public float Opacity = 1;
		/** 背景色の不透明度 (0 から 1) */
		public float ColorOpacity = 1;

		public BGImageParams() {
		}

		/**
		 * The image is kept only if stored as a byte array. Colour is null when the property is
		 * absent, so "no colour" differs from 0. Both opacities default to 1.
		 */
		static BGImageParams readFrom(IModel bg) {
			BGImageParams params = new BGImageParams();
			Object image = bg.getPropertyAsObject(PROP_BG_IMAGE);
			params.ImageBlob = (image instanceof byte[]) ? new Blob((byte[])image) : null;
			String style = bg.getPropertyAsString(PROP_BG_STYLE);
			if (style != null) {
				try {
					params.Style = UnBGImageUnit.Style.valueOf(style);
				} catch (IllegalArgumentException ex) {
					params.Style = UnBGImageUnit.Style.TILED;
				}
			}
			// The hasProperty check keeps an absent colour distinct from a stored 0.
			params.Color = bg.hasProperty(PROP_BG_COLOR) ? bg.getPropertyAsInt(PROP_BG_COLOR, 0) : null;
			params.Opacity = bg.getPropertyAsFloat(PROP_BG_OPACITY, 1);
			params.ColorOpacity = bg.getPropertyAsFloat(PROP_BG_COLOR_OPACITY, 1);
			return params;
		}

		/**
		 * Every property is written, including nulls, so a missing image, style or colour is
		 * stored as null instead of keeping the old value.
		 */
		void writeTo(IModel bg) {
			bg.setProperty(PROP_BG_IMAGE, (ImageBlob != null) ? ImageBlob.getBytes() : null);
			bg.setProperty(PROP_BG_STYLE, (Style != null) ? Style.name() : null);
			bg.setProperty(PROP_BG_COLOR, Color);
			bg.setProperty(PROP_BG_OPACITY, Opacity);
			bg.setProperty(PROP_BG_COLOR_OPACITY, ColorOpacity);
		}
	}

	/** 新しい頁の指定 (NtDocumentTemplate.newPage)。null の項目は既定のまま */
	public static class CreateModelParams {
		public SizeF paperSize = null;
		public SizeF printSize = null;
		public BGImageParams bgImageParams = null;

		public CreateModelParams() {
		}
	}

	static final String PROP_WIDTH = "width";
	static final String PROP_HEIGHT = "height";
	static final String PROP_PRINT_WIDTH = "printWidth";
	static final String PROP_PRINT_HEIGHT = "printHeight";
	/** 頁のサムネイルの JPEG (頁の一覧が出す) */
	public static final String PROP_THUMBNAIL = "thumbnail";
	static final String PROP_AUTO_PAPER = "autoPaper";
	static final String PROP_BG_IMAGE = "image";
	static final String PROP_BG_STYLE = "style";
	static final String PROP_BG_COLOR = "color";
	static final String PROP_BG_OPACITY = "opacity";
	static final String PROP_BG_COLOR_OPACITY = "colorOpacity";
	static final String PROP_BG_PDF = "pdf";
	static final String PROP_BG_PDF_PAGE = "pdfPage";
	/** PDF の置き方: "asIs" (左上にそのまま)、"center" (用紙の中央)、"right" (右寄せ)、"fit" (用紙に合わせる)。無ければ asIs */
	static final String PROP_BG_PDF_LOCATION = "pdfLocation";
	/** PDF の頁の回転 (時計回りの度)。無ければ 0 */
	static final String PROP_BG_PDF_ROTATION = "pdfRotation";

	/** サムネイルの長辺 (px) */
	private static final int THUMBNAIL_SIZE = 256;

	/**
	 * _sprite is the root that the page's sprites go into; _paper is added as its first child in
	 * the constructor.
	 */
	private final Sprite _sprite = new Sprite();
	private final Sprite _paper = new Sprite();
	/**
	 * _layers is guarded by synchronizing on itself; _layerSprites tracks which sprites are
	 * attached for layers so attachChildSprites can replace them.
	 */
	private final List<DfController> _layers = new ArrayList<DfController>();
	private final List<Sprite> _layerSprites = new ArrayList<Sprite>();
	/**
	 * True from the end of restoreChildren until releaseChildren or destroyController.
	 */
	private boolean _restored = false;

	public NtPageController() {
		_sprite.addChild(_paper);
	}

	public NtNoteController getNote() {
		DfController parent = getParent();
		return (parent instanceof NtNoteController) ? (NtNoteController)parent : null;
	}

	/** 用紙とレイヤを重ねたスプライト (表示中ならステージに入っている) */
	public Sprite getSprite() {
		return _sprite;
	}

	/** レイヤは表示するときに作る */
	@Override
	protected void initChildren(ControllerContext context) {
		// Only the paper is drawn here; layer controllers are left for restoreChildren.
		updatePaper();
	}

	/** レイヤを作る (あるものはそのまま)。モデルから無くなったレイヤは破棄する */
	@Override
	public void restoreChildren(ControllerContext context) {
		// before is a copy, so existing layers can be matched and reused while the list is
		// rebuilt.
		List<DfController> before = getChildren();
		List<DfController> layers = new ArrayList<DfController>();
		ControllerFactory factory = getDocument().getControllerFactory();
		for (IModel child = getModel().getFirstChild(); child != null; child = child.getNextSibling()) {
			if (context != null && context.isCancelled()) {
				// On cancel, the partial list and the previous children go to destroyDropped in
				// the reverse order from the normal path, and it returns without changing _layers
				// or _restored.
				NtUnitController.destroyDropped(layers, before, context);
				return;
			}
			DfController layer = null;
			// Existing controllers are matched by model id; the loop does not stop, so with
			// duplicate ids the last match is used.
			for (DfController c : before) {
				if (c.getModel().getId().equals(child.getId())) {
					layer = c;
				}
			}
			if (layer == null) {
				layer = factory.createController(getDocument(), this, child, context);
			}
			// The factory may return null; such children get no layer.
			if (layer != null) {
				layers.add(layer);
			}
		}
		// The list is swapped and the flag set under one lock, so readers see either the old or
		// the new complete set.
		synchronized (_layers) {
			_layers.clear();
			_layers.addAll(layers);
			_restored = true;
		}
		NtUnitController.destroyDropped(before, layers, context);
		// Sprites are attached only after the swap, following the new layer order.
		NtUnitController.attachChildSprites(_sprite, _layerSprites, layers);
		updatePaper();
	}

	/** レイヤを捨てる (表示しなくなった頁のメモリを空ける) */
	public void releaseChildren(ControllerContext context) {
		// A copy is taken first, so destroyController runs outside the lock after the list is
		// already empty.
		List<DfController> layers = getChildren();
		synchronized (_layers) {
			_layers.clear();
			_restored = false;
		}
		for (DfController layer : layers) {
			layer.destroyController(context);
		}
		// Passing an empty list detaches the layer sprites, leaving only the paper under the root
		// sprite.
		NtUnitController.attachChildSprites(_sprite, _layerSprites, new ArrayList<DfController>());
	}

	public boolean isRestored() {
		synchronized (_layers) {
			return _restored;
		}
	}

	@Override
	public List<DfController> getChildren() {
		synchronized (_layers) {
			return new ArrayList<DfController>(_layers);
		}
	}

	@Override
	public DfController getChild(int index) {
		synchronized (_layers) {
			// An index out of range returns null instead of throwing.
			return (index >= 0 && index < _layers.size()) ? _layers.get(index) : null;
		}
	}

	@Override
	public void destroyController(ControllerContext context) {
		super.destroyController(context);
		// The flag is reset after the base cleanup, so isRestored reports false from then on.
		synchronized (_layers) {
			_layers.clear();
			_restored = false;
		}
	}

	//------------------------------------------------------------------------
	// 用紙

	public float getPaperWidth() {
		// Without a stored width the template's default paper size is used.
		return getModel().getPropertyAsFloat(PROP_WIDTH, NtDocumentTemplate.DEFAULT_PAPER_SIZE.width);
	}

	public float getPaperHeight() {
		return getModel().getPropertyAsFloat(PROP_HEIGHT, NtDocumentTemplate.DEFAULT_PAPER_SIZE.height);
	}

	public float getPrintWidth() {
		// Print size falls back to paper size; a page with only width 595 has print width 595.
		return getModel().getPropertyAsFloat(PROP_PRINT_WIDTH, getPaperWidth());
	}

	public float getPrintHeight() {
		return getModel().getPropertyAsFloat(PROP_PRINT_HEIGHT, getPaperHeight());
	}

	/**
	 * All four properties are always written; callers pass the paper size as print size when none
	 * is given.
	 */
	static void setPaperSizeToModel(IModel page, SizeF paperSize, SizeF printSize) {
		page.setProperty(PROP_WIDTH, paperSize.width);
		page.setProperty(PROP_HEIGHT, paperSize.height);
		page.setProperty(PROP_PRINT_WIDTH, printSize.width);
		page.setProperty(PROP_PRINT_HEIGHT, printSize.height);
	}

	/**
	 * The paper is filled white with no outline, and the root sprite is sized to the paper so it
	 * reports the page's full extent.
	 */
	private void updatePaper() {
		float w = getPaperWidth();
		float h = getPaperHeight();
		_paper.getGraphics().clear();
		_paper.getGraphics().setFillPaint(PaintSolid.WHITE);
		_paper.getGraphics().setLinePaint(null);
		_paper.getGraphics().drawRect(0, 0, w, h);
		_sprite.setWidth(w);
		_sprite.setHeight(h);
	}

	/**
	 * 用紙の大きさを変える。editContext が null なら、この変更だけで 1 回の編集にする。
	 */
	public void setPageStyleSizeChanging(SizeF paperSize, SizeF printSize, EditContext editContext) {
		// An edit is opened only when the caller supplies none. finally closes it even if writing
		// throws, and the redraw runs after the edit ends.
		EditContext own = (editContext == null) ? beginEdit(null) : null;
		try {
			setPaperSizeToModel(getModel(), paperSize, (printSize != null) ? printSize : paperSize);
		} finally {
			if (own != null) {
				endEdit(own);
			}
		}
		pageStyleChanged();
	}

	/**
	 * 用紙の大きさ (sizeChanging のとき、paperSize/printSize は SizeF) と背景 (null でなければ) を変える。
	 * editContext が null なら、この変更だけで 1 回の編集にする。
	 */
	public void setPageStyleSpecialWithSizeChanging(boolean sizeChanging, Object paperSize, Object printSize,
		BGImageParams bgImageParams, EditContext editContext)
	{
		EditContext own = (editContext == null) ? beginEdit(null) : null;
		try {
			// Size changes only when the flag is set and paperSize is a SizeF; a non-SizeF
			// printSize falls back to the paper size.
			if (sizeChanging && paperSize instanceof SizeF) {
				SizeF paper = (SizeF)paperSize;
				setPaperSizeToModel(getModel(), paper, (printSize instanceof SizeF) ? (SizeF)printSize : paper);
			}
			if (bgImageParams != null) {
				IModel bg = findBackgroundModel(getModel());
				// On a page without a background unit the parameters are ignored.
				if (bg != null) {
					bgImageParams.writeTo(bg);
				}
			}
		} finally {
			if (own != null) {
				endEdit(own);
			}
		}
		pageStyleChanged();
	}

	/** 用紙や背景のモデルが変わったので描き直す */
	private void pageStyleChanged() {
		// Only background-type layers reload, since size and background live in their models; then
		// the paper is redrawn and the note is told.
		for (DfController layer : getChildren()) {
			if (layer instanceof NtLayerController
				&& NtLayerController.LayerIndex.BACKGROUND.layerType().equals(((NtLayerController)layer).getLayerType()))
			{
				((NtLayerController)layer).reloadFromModel(null);
			}
		}
		paperChanged();
	}

	/** 頁のモデルが外から変わった (アンドゥ・リドゥ、用紙の書式の適用) ので、レイヤを作り直して描き直す */
	public void reloadFromModel(ControllerContext context) {
		// Layers are rebuilt only for a restored page; otherwise only the paper is redrawn.
		if (isRestored()) {
			restoreChildren(context);
			for (DfController layer : getChildren()) {
				if (layer instanceof NtLayerController) {
					((NtLayerController)layer).reloadFromModel(context);
				}
			}
		}
		paperChanged();
	}

	private void paperChanged() {
		updatePaper();
		NtNoteController note = getNote();
		if (note != null) {
			note.pageSizeChanged(this);
		}
	}

	//------------------------------------------------------------------------
	// 背景

	/** 背景レイヤのユニットのモデル。無ければ null */
	static IModel findBackgroundModel(IModel page) {
		for (IModel layer = page.getFirstChild(); layer != null; layer = layer.getNextSibling()) {
			// The background layer is found by its layer-type property; its first child is the
			// unit, and that may be null if the layer is empty.
			if (NtLayerController.LayerIndex.BACKGROUND.layerType().equals(layer.getPropertyAsString(NtLayerController.PROP_LAYER_TYPE))) {
				return layer.getFirstChild();
			}
		}
		return null;
	}

	/** 背景の指定。背景のユニットが無い頁なら null */
	public BGImageParams getBackgroundImageParams() {
		IModel bg = findBackgroundModel(getModel());
		return (bg != null) ? BGImageParams.readFrom(bg) : null;
	}

	/** 背景が PDF の頁なら true */
	public boolean isBackgroundPDF() {
		IModel bg = findBackgroundModel(getModel());
		// A PDF background is marked by the presence of the pdf property, whatever its value.
		return bg != null && bg.hasProperty(PROP_BG_PDF);
	}

	/** PDF の背景の置き方 (PROP_BG_PDF_LOCATION の値) を変える。1 回の編集 */
	public void setPdfLocation(String location) {
		IModel bg = findBackgroundModel(getModel());
		// A page without a PDF background returns here, before any edit is opened.
		if (bg == null || !bg.hasProperty(PROP_BG_PDF)) {
			return;
		}
		EditContext edit = beginEdit(null);
		try {
			bg.setProperty(PROP_BG_PDF_LOCATION, location);
		} finally {
			endEdit(edit);
		}
		pageStyleChanged();
	}

	/** 背景の画像・色を変えられる頁 (背景のユニットがあり、PDF でない) なら true */
	public boolean canSetBackgroundImage() {
		return findBackgroundModel(getModel()) != null && !isBackgroundPDF();
	}

	//------------------------------------------------------------------------
	// 表示

	/** 書き込みレイヤの最初のユニット (手書き・テキストを入れる)。レイヤを作っていなければ null */
	public NtUnitController getCurrentRootUnitController() {
		for (DfController layer : getChildren()) {
			if (layer instanceof NtLayerController
				&& NtLayerController.LayerIndex.NORMAL.layerType().equals(((NtLayerController)layer).getLayerType()))
			{
				return ((NtLayerController)layer).getRootUnitController();
			}
		}
		return null;
	}

	/** 表示する頁になった (restoreChildren の後に呼ぶ): ノートのビューに出す */
	public void notifyPageActivated() {
		NtNoteController note = getNote();
		if (note != null) {
			note.showPage(this);
		}
	}

	/** 画面の左上に来る頁の座標を設定する (animated は、この Viewport では使わない) */
	public void setViewportOffset(PointF offset, boolean animated) {
		NtNoteController note = getNote();
		Viewport viewport = (note != null) ? note.getViewport() : null;
		if (viewport != null) {
			// The offset is in page units and the viewport takes scaled units, e.g. (100, 50) at
			// zoom 2 becomes (200, 100).
			float zoom = viewport.getZoom();
			viewport.setContentOffset(new PointF(offset.x * zoom, offset.y * zoom));
		}
	}

	/**
	 * 頁を倍率 scale で描いた画像。includePrivate が false なら自分だけのレイヤは描かない。
	 * レイヤを作っていない頁は、その間だけ作って描く。
	 */
	public Bitmap takeSnapshot(float scale, boolean includePrivate) {
		// The state is remembered so only layers restored here are released afterwards.
		boolean restored = isRestored();
		if (!restored) {
			restoreChildren(null);
		}
		try {
			// Size is rounded and kept at least 1 px, e.g. width 595 at scale 0.5 gives 297.5,
			// rounded to 298.
			int w = Math.max(1, Math.round(getPaperWidth() * scale));
			int h = Math.max(1, Math.round(getPaperHeight() * scale));
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.scale(scale, scale);
			// Paper is painted first, then layers in child order; private layers are skipped
			// unless includePrivate is true.
			_paper.paint(canvas);
			for (DfController layer : getChildren()) {
				if (layer instanceof NtLayerController && (includePrivate || !((NtLayerController)layer).isPrivate())) {
					((NtLayerController)layer).getSprite().paint(canvas);
				}
			}
			return bitmap;
		} finally {
			if (!restored) {
				releaseChildren(null);
			}
		}
	}

	/**
	 * サムネイル (頁のプロパティ thumbnail の JPEG) を描き直す。表示したことのない頁は変わっていないので描かない。
	 * 表示中の頁なら、ノートのサムネイルのファイル (NtDocumentEditor.getThumbnailFile) にも書く。
	 * delayed ならバックグラウンドで後から描く。
	 */
	public void updateThumbnail(boolean delayed) {
		if (delayed) {
			// The background task is keyed by the page's model id and calls back with delayed
			// false.
			CmTaskManager.getInstance().cancelAndRunOnBackground("PageThumbnail:" + getModel().getId(), new Runnable() {
				@Override
				public void run() {
					updateThumbnail(false);
				}
			});
			return;
		}
		// Unrestored pages are skipped.
		if (!isRestored()) {
			return;
		}
		// The scale fits the longer side to 256 px, e.g. 595 × 842 gives 256 / 842 ≈ 0.304, so
		// about 181 × 256.
		float scale = THUMBNAIL_SIZE / Math.max(getPaperWidth(), getPaperHeight());
		Bitmap bitmap = takeSnapshot(scale, true);
		// JPEG quality 80; the bitmap is recycled right after encoding, and a failed encode ends
		// the update.
		Blob blob = ImageUtils.createBlobFromBitmap(bitmap, Bitmap.CompressFormat.JPEG, 80);
		bitmap.recycle();
		if (blob == null) {
			return;
		}
		Object old = getModel().getPropertyAsObject(PROP_THUMBNAIL);
		// The bytes are compared so an unchanged thumbnail does not rewrite the property.
		boolean changed = !(old instanceof byte[] && Arrays.equals((byte[])old, blob.getBytes()));
		if (changed) {
			getModel().setProperty(PROP_THUMBNAIL, blob.getBytes());
		}
		// 表示中の頁はノートのサムネイル (キャビネットに出る) にもする
		NtNoteController note = getNote();
		// Only the note's current page goes on to the note's thumbnail file.
		NtDocumentEditor editor = (note != null && note.getCurrentPage() == this) ? note.getDocument().getDocumentEditor() : null;
		// The file is written when the thumbnail changed or the file does not exist yet.
		if (editor != null && (changed || !editor.getThumbnailFile().isFile())) {
			CmUtils.saveBufferToFile(editor.getThumbnailFile(), blob.getBytes());
		}
	}
}
