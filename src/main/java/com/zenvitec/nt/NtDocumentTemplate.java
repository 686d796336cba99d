/*
 * Builds note models. createModel makes a model of a kind and runs the initializer registered for
 * that kind. newLayer fills a new layer with the unit kind registered for its layer type, and
 * newPage and newDocumentFromPDF build pages on top of these. Both registries are static maps,
 * each guarded by its own lock, and they are read when a model is created, so registration has to
 * happen first for the initializers and units to apply. copyModel deep-copies a model tree into
 * another store and brings along the attachments whose tickets appear in string property values.
 */
package com.zenvitec.nt;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.SizeF;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;
import com.zenvitec.df.model.ModelManagerFactory;
import com.zenvitec.df.sprite.pdf.PDFDocument;
import com.zenvitec.df.sprite.pdf.PDFPage;
import com.zenvitec.df.sprite.pdf.PDFReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ノートのモデルの形と、頁・ノートの作成 (テンプレートからの複写も)。
 * <pre>
 * $freenote (ルート)  子: $page。プロパティ ?editstatus ($editstatus: 表示中の頁など)、zoom、linkJumps、設定のモデル
 * $page   width/height (用紙 pt)、printWidth/printHeight、thumbnail (JPEG)、autoPaper (1 なら画面に合わせる)
 *         子: $layer (LayerIndex の順に背景・用紙の書式・書き込み)
 * $layer  layerType ("system:background" など)、layerId。子: そのレイヤのユニット
 * $bgimage (背景レイヤのユニット) image (画像ファイルの中身)、style (UnBGImageUnit.Style の名前)、color (ARGB)、
 *         opacity、colorOpacity、pdf (PDF 添付のチケット)、pdfPage (PDF の頁番号)、pdfLocation (asIs/center/right/fit)、pdfRotation (時計回りの度)
 * $bgform (用紙の書式レイヤのユニット)、$drawunit (書き込みレイヤのユニット: 手書きやテキストを入れる)
 * </pre>
 * モデルの初期値を作る処理 (model creator) と、レイヤが入れるユニットの種類 (unit container extender) は
 * 起動時に NtFactoryMaps が登録する。
 */
public class NtDocumentTemplate {
	/** 作ったばかりのモデルに初期値を入れる */
	public interface IModelCreator {
		void initModel(IModel model);
	}

	public static final String KIND_NOTE = "$freenote";
	public static final String KIND_PAGE = "$page";
	public static final String KIND_LAYER = "$layer";
	public static final String KIND_EDIT_STATUS = "$editstatus";

	/** 既定の用紙 (A4 縦、pt) */
	public static final SizeF DEFAULT_PAPER_SIZE = new SizeF(595, 842);

	/**
	 * Maps a kind to its initializer. Registering the same kind again replaces the earlier
	 * initializer.
	 */
	private static final Map<String, IModelCreator> _creators = new HashMap<String, IModelCreator>();
	/**
	 * Maps a layer type to the one unit kind put into new layers of that type. Registering the
	 * same type again replaces the earlier kind.
	 */
	private static final Map<String, String> _containerUnits = new HashMap<String, String>();

	public static void registerModelCreator(String kind, IModelCreator creator) {
		synchronized (_creators) {
			_creators.put(kind, creator);
		}
	}

	/** layerType のレイヤに入れるユニットの種類を登録する */
	public static void registerUnitContainerExtender(String layerType, String unitKind) {
		synchronized (_containerUnits) {
			_containerUnits.put(layerType, unitKind);
		}
	}

	/** kind のモデルを作り、登録された初期値を入れる (まだどこにも入れない) */
	public static IModel createModel(IModelManager modelManager, String kind) {
		IModel model = modelManager.createModel(kind);
		IModelCreator creator;
		synchronized (_creators) {
			creator = _creators.get(kind);
		}
		// The lock covers only the lookup. initModel runs outside it, and an initializer may
		// itself call createModel, as the page initializer does through addStandardLayers.
		if (creator != null) {
			creator.initModel(model);
		}
		return model;
	}

	/** layerType のレイヤを、登録されたユニットを入れて作る */
	private static IModel newLayer(IModelManager modelManager, String layerType) {
		IModel layer = createModel(modelManager, KIND_LAYER);
		layer.setProperty(NtLayerController.PROP_LAYER_TYPE, layerType);
		// layerId is set to the layer type as well, so the standard layers of one page get
		// distinct IDs.
		layer.setProperty(NtLayerController.PROP_LAYER_ID, layerType);
		String unitKind;
		synchronized (_containerUnits) {
			unitKind = _containerUnits.get(layerType);
		}
		// A layer type with no registered unit gives an empty layer, and a layer never gets more
		// than one unit here.
		if (unitKind != null) {
			layer.appendChild(createModel(modelManager, unitKind));
		}
		return layer;
	}

	/** レイヤの無い頁に、LayerIndex の順にレイヤ (登録されたユニット入り) を加える */
	public static void addStandardLayers(IModel page) {
		// A page that already has any child is left as it is, so calling this twice adds no
		// duplicate layers.
		if (page.getChildCount() > 0) {
			return;
		}
		// values() runs in declaration order, so the background, form and normal layers land at
		// child indexes 0, 1 and 2, which matches each LayerIndex's intValue.
		for (NtLayerController.LayerIndex index : NtLayerController.LayerIndex.values()) {
			page.appendChild(newLayer(page.getModelManager(), index.layerType()));
		}
	}

	/**
	 * 新しい頁のモデルを作る (まだどこにも入れない)。params が null なら既定の用紙。
	 */
	public static IModel newPage(IModelManager modelManager, NtPageController.CreateModelParams params) {
		// When the page initializer from NtFactoryMaps is registered, it has already set the
		// default paper and added the layers, and params only override them. A null printSize
		// makes the print size equal to the paper size.
		IModel page = createModel(modelManager, KIND_PAGE);
		if (params != null) {
			if (params.paperSize != null) {
				NtPageController.setPaperSizeToModel(page, params.paperSize, params.printSize != null ? params.printSize : params.paperSize);
			}
			if (params.bgImageParams != null) {
				// The background is written only when findBackgroundModel returns a model.
				IModel bg = NtPageController.findBackgroundModel(page);
				if (bg != null) {
					params.bgImageParams.writeTo(bg);
				}
			}
		}
		return page;
	}

	/**
	 * PDF の各頁を背景にしたノートを stateFile に作る。頁の大きさは PDF の頁の大きさ。
	 * 指定の回転で用紙は回した頁の大きさ。左・中央・右に置くときは用紙の幅を頁の 1.5 倍にして余白を作り、
	 * 両面なら偶数頁で左右を入れ替える (背景の pdfRotation、pdfLocation)。
	 * 読めなければ null。返したストアは呼んだ側が閉じる。
	 */
	public static IModelManager newDocumentFromPDF(File stateFile, File pdfFile, NtPDFImportOptions options, INtProgressUI progress) {
		PDFReader reader = new PDFReader();
		IModelManager modelManager = null;
		boolean done = false;
		try {
			// A null or empty PDF returns null before any store is created.
			PDFDocument pdf = reader.createDocument(pdfFile.getPath(), "");
			if (pdf == null || pdf.size() == 0) {
				return null;
			}
			modelManager = ModelManagerFactory.newModelManager(stateFile, KIND_NOTE);
			if (modelManager == null) {
				return null;
			}
			// The PDF is attached once, and every page's background refers to this one ticket.
			String ticket = modelManager.addAttachment(pdfFile);
			int count = pdf.size();
			IModel root = modelManager.getRootModel();
			for (int i = 0; i < count; i++) {
				PDFPage pdfPage = pdf.getPage(i);
				// The rotation ordinal times 90 gives degrees, so ordinal 1 is 90 and ordinal 3 is
				// 270. With no options, pages are unrotated and the location ordinal is 0.
				int rotation = (options != null) ? options.getRotation().ordinal() * 90 : 0;
				int location = (options != null) ? options.getLocation().ordinal() : 0;
				// The swap applies to pages with an odd index i, that is the 2nd, 4th and later
				// pages. Locations 0 and 2 are even and stay unchanged.
				if (options != null && options.isTwoSided() && i % 2 == 1 && location % 2 == 1) {
					location = 4 - location;	// 偶数頁: 左 (1) と右 (3) を入れ替える
				}
				// A 90 or 270 degree rotation swaps width and height. For example, a 612x792 page
				// rotated 90 gives w 792 and h 612, and with a nonzero location the paper becomes
				// 1188 (792 x 1.5) wide by 612 high.
				float w = (rotation % 180 == 0) ? pdfPage.getWidth() : pdfPage.getHeight();
				float h = (rotation % 180 == 0) ? pdfPage.getHeight() : pdfPage.getWidth();
				SizeF size = new SizeF((location == 0) ? w : w * 1.5f, h);
				// Only the size is needed from the PDF page, so it is closed before the page model
				// is built.
				pdfPage.close();
				// newPage with null keeps the initializer's defaults, then both the paper size and
				// the print size are set to the computed size.
				IModel page = newPage(modelManager, null);
				NtPageController.setPaperSizeToModel(page, size, size);
				IModel bg = NtPageController.findBackgroundModel(page);
				if (bg != null) {
					bg.setProperty(NtPageController.PROP_BG_PDF, ticket);
					bg.setProperty(NtPageController.PROP_BG_PDF_PAGE, i);
					bg.setProperty(NtPageController.PROP_BG_PDF_ROTATION, rotation);
					bg.setProperty(NtPageController.PROP_BG_PDF_LOCATION, new String[] { "asIs", "asIs", "center", "right" }[location]);
				}
				root.appendChild(page);
				if (progress != null) {
					// Progress runs from 1/count up to 1. For 4 pages it reports 0.25, 0.5, 0.75
					// and 1.0.
					progress.progress((float)(i + 1) / count);
				}
			}
			// done marks success, so the finally block leaves the returned store open. If an
			// exception of any kind is thrown after the store is made, the finally block closes
			// it. The reader is released on every path.
			done = true;
			return modelManager;
		} catch (IOException ex) {
			CmLog.error(ex, "NtDocumentTemplate.newDocumentFromPDF");
			return null;
		} finally {
			reader.release();
			if (!done && modelManager != null) {
				modelManager.close();
			}
		}
	}

	/**
	 * src (別のストアのモデルでもよい) を子やプロパティのモデルごと dst に写す (まだどこにも入れない)。
	 * src のストアの添付を参照する文字列の値があれば、その添付も写す。
	 */
	public static IModel copyModel(IModel src, IModelManager dst) {
		IModelManager from = src.getModelManager();
		// Tickets are collected only when copying across stores. Within one store tickets stays
		// null, so copyAttachments is never called.
		Set<String> tickets = (from != dst) ? from.getAttachmentTickets() : null;
		return copyModel(src, dst, tickets);
	}

	private static IModel copyModel(IModel src, IModelManager dst, Set<String> tickets) {
		// A property value that is a model is deep-copied into dst. Any other value is set as it
		// is, after the attachments it names have been copied. Children are copied recursively and
		// appended in their original order.
		IModel copy = dst.createModel(src.getKind());
		for (String name : src.getPropertyNames()) {
			IModel value = src.getPropertyAsModel(name);
			if (value != null) {
				copy.setProperty(name, copyModel(value, dst, tickets));
			} else {
				Object v = src.getPropertyAsObject(name);
				if (tickets != null) {
					copyAttachments(v, src.getModelManager(), dst, tickets);
				}
				copy.setProperty(name, v);
			}
		}
		for (IModel child = src.getFirstChild(); child != null; child = child.getNextSibling()) {
			copy.appendChild(copyModel(child, dst, tickets));
		}
		return copy;
	}

	private static void copyAttachments(Object value, IModelManager from, IModelManager dst, Set<String> tickets) {
		if (value instanceof String) {
			// A string counts as an attachment only if it is a ticket of the source store. It is
			// copied only when dst does not have it yet, so a ticket used by many properties is
			// copied once.
			if (tickets.contains(value) && !dst.getAttachmentTickets().contains(value)) {
				// A null stream is skipped and an IOException is logged. Either way the model copy
				// goes on, and the property keeps the ticket.
				InputStream in = from.openAttachment((String)value);
				if (in != null) {
					try {
						dst.putAttachment((String)value, in);
					} catch (IOException ex) {
						CmLog.error(ex, "NtDocumentTemplate: cannot copy attachment " + value);
					} finally {
						try {
							in.close();
						} catch (IOException ex) {
							CmLog.error(ex, "NtDocumentTemplate.copyAttachments");
						}
					}
				}
			}
		} else if (value instanceof List) {
			for (Object o : (List<?>)value) {
				copyAttachments(o, from, dst, tickets);
			}
		} else if (value instanceof Map) {
			for (Object o : ((Map<?, ?>)value).values()) {
				copyAttachments(o, from, dst, tickets);
			}
		}
	}
}
