/*
 * Assembles the per-kind tables the document framework uses: the controller class for each model
 * kind, the settings class, the model versions, the traversers and a collector for attachment
 * tickets. It also fills NtDocumentTemplate's registries with the page and background initializers
 * and with the unit kind for each standard layer. Both registration methods should run before
 * pages are created, because createModel and newLayer read the registries at creation time.
 */
package com.zenvitec.nt;

import com.zenvitec.df.controller.AttachmentsManager;
import com.zenvitec.df.controller.ControllerFactory;
import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelTraverser;
import com.zenvitec.df.controller.SettingsFactory;
import com.zenvitec.df.model.IModel;
import com.zenvitec.un.bgimage.UnBGImageUnit;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.form.UnBGFormUnit;
import com.zenvitec.un.text.UnTextUnit;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ノートのモデルの種類ごとの対応表: コントローラ、設定、モデルの初期値、レイヤのユニット、互換性の規則。
 */
public class NtFactoryMaps {
	/**
	 * registerUnitContainerExtenders puts the first three kinds into layers. The text unit kind is
	 * only mapped to a controller here.
	 */
	public static final String KIND_BG_IMAGE = "$bgimage";
	public static final String KIND_BG_FORM = "$bgform";
	public static final String KIND_DRAW_UNIT = "$drawunit";
	public static final String KIND_TEXT_UNIT = "$textunit";

	/** 今のモデルのバージョン (ModelCompatibility.VERSION が無いモデルはこのバージョン) */
	private static final int MODEL_VERSION = 1;

	public static ControllerFactory createControllerFactory() {
		ControllerFactory factory = new ControllerFactory();
		factory.register(NtDocumentTemplate.KIND_NOTE, NtNoteController.class);
		factory.register(NtDocumentTemplate.KIND_PAGE, NtPageController.class);
		factory.register(NtDocumentTemplate.KIND_LAYER, NtLayerController.class);
		factory.register(KIND_BG_IMAGE, UnBGImageUnit.class);
		factory.register(KIND_BG_FORM, UnBGFormUnit.class);
		factory.register(KIND_DRAW_UNIT, DrUnUnitController.class);
		factory.register(KIND_TEXT_UNIT, UnTextUnit.class);
		return factory;
	}

	public static SettingsFactory createDocumentSettingsFactory() {
		SettingsFactory factory = new SettingsFactory();
		factory.register(NtDocumentSettings.SETTINGS_NAME, NtDocumentSettings.class);
		return factory;
	}

	/** ノート・頁・レイヤのバージョン。新しいバージョンのノートは読めない */
	public static ModelCompatibility createModelCompatibility() {
		ModelCompatibility compatibility = new ModelCompatibility();
		// Each kind is registered at version 1 with no converter.
		compatibility.register(NtDocumentTemplate.KIND_NOTE, MODEL_VERSION, null);
		compatibility.register(NtDocumentTemplate.KIND_PAGE, MODEL_VERSION, null);
		compatibility.register(NtDocumentTemplate.KIND_LAYER, MODEL_VERSION, null);
		return compatibility;
	}

	/**
	 * Both traversers are a plain ModelTraverser with nothing added to them.
	 */
	public static ModelTraverser createModelCompatibilityTraverser() {
		return new ModelTraverser();
	}

	public static ModelTraverser createAttachmentsModelTraverser() {
		return new ModelTraverser();
	}

	/** モデルのプロパティ (List/Map の中も) のうち、ストアの添付のチケットである文字列を集める */
	public static AttachmentsManager.ITicketCollector createAttachmentsModelVisitor() {
		return new AttachmentsManager.ITicketCollector() {
			// _stored is taken from the first model's store on the first collect call and reused
			// after that, so one collector should serve the models of a single store.
			private Set<String> _stored = null;

			@Override
			public void collect(IModel model, Set<String> tickets) {
				if (_stored == null) {
					_stored = model.getModelManager().getAttachmentTickets();
				}
				for (String name : model.getPropertyNames()) {
					addTickets(model.getPropertyAsObject(name), tickets);
				}
			}

			private void addTickets(Object value, Set<String> tickets) {
				// Only strings that are current tickets of the store are added. Lists and Map
				// values are searched to any depth, but Map keys are not.
				if (value instanceof String && _stored.contains(value)) {
					tickets.add((String)value);
				} else if (value instanceof List) {
					for (Object o : (List<?>)value) {
						addTickets(o, tickets);
					}
				} else if (value instanceof Map) {
					for (Object o : ((Map<?, ?>)value).values()) {
						addTickets(o, tickets);
					}
				}
			}
		};
	}

	/** ドキュメントを開いている間 (register が true から false まで)、ノートがアンドゥ・リドゥを受ける */
	public static void registerUndoPerformers(NtDocument document, boolean register) {
		// Nothing happens when the document has no main sheet.
		NtNoteController note = document.getMainSheet();
		if (note != null) {
			note.setUndoPerformersRegistered(register);
		}
	}

	/** モデルの初期値 (頁の用紙とレイヤ、背景) と、システム設定の種類を登録する */
	public static void registerModelCreators() {
		NtDocumentTemplate.registerModelCreator(NtDocumentTemplate.KIND_PAGE, new NtDocumentTemplate.IModelCreator() {
			@Override
			public void initModel(IModel page) {
				// A new page starts with A4 portrait as both its paper and print size, then gets
				// the standard layers.
				NtPageController.setPaperSizeToModel(page, NtDocumentTemplate.DEFAULT_PAPER_SIZE, NtDocumentTemplate.DEFAULT_PAPER_SIZE);
				NtDocumentTemplate.addStandardLayers(page);
			}
		});
		NtDocumentTemplate.registerModelCreator(KIND_BG_IMAGE, new NtDocumentTemplate.IModelCreator() {
			@Override
			public void initModel(IModel bg) {
				// A new background unit starts from the values of a default-constructed
				// BGImageParams.
				new NtPageController.BGImageParams().writeTo(bg);
			}
		});
		NtSystemSettings.getInstance().registerSettings("MMJNtSystemPenSettings", NtSystemPenSettings.class);
	}

	/** レイヤの種類ごとに、入れるユニットを登録する */
	public static void registerUnitContainerExtenders() {
		// Each layer type gets one unit kind: the background image, the form, or the drawing unit
		// for the normal layer. Any other layer type gets an empty layer.
		NtDocumentTemplate.registerUnitContainerExtender(NtLayerController.LayerIndex.BACKGROUND.layerType(), KIND_BG_IMAGE);
		NtDocumentTemplate.registerUnitContainerExtender(NtLayerController.LayerIndex.FORM.layerType(), KIND_BG_FORM);
		NtDocumentTemplate.registerUnitContainerExtender(NtLayerController.LayerIndex.NORMAL.layerType(), KIND_DRAW_UNIT);
	}
}
