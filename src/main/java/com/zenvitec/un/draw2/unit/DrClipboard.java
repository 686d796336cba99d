/*
 * Keeps a process-wide snapshot of drawing objects for copy and paste. copy turns each model tree
 * into detached Item nodes and loads the bytes of each image attachment they use, and create
 * rebuilds new models in a target manager after storing those bytes there. set and createModels
 * share the static snapshot under the class lock, while copyModels runs the same copy-then-create
 * path with local maps and leaves the snapshot as it is.
 */
package com.zenvitec.un.draw2.unit;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * オブジェクトのクリップボード (アプリの中だけ)。モデルの写しと、画像の添付ファイルの中身を持つ。
 * テキストを含むときは、その文字列をシステムのクリップボードにも置く (ほかのアプリへ貼れる)。
 */
class DrClipboard {
	/**
	 * Detached node of a copied tree: the model kind, its non-model property values and its child
	 * nodes in sibling order.
	 */
	private static class Item {
		final String kind;
		final Map<String, Object> props = new HashMap<String, Object>();
		final List<Item> children = new ArrayList<Item>();

		Item(String kind) {
			this.kind = kind;
		}
	}

	private static List<Item> _items = new ArrayList<Item>();
	/**
	 * Attachment bytes keyed by ticket and shared by every node of the snapshot, so an image used
	 * by several objects is read and stored once.
	 */
	private static final Map<String, byte[]> _attachments = new HashMap<String, byte[]>();

	private DrClipboard() {
	}

	static synchronized boolean isEmpty() {
		return _items.isEmpty();
	}

	/** models を写して持つ。text が null でなければシステムのクリップボードにも置く */
	static synchronized void set(List<IModel> models, String text) {
		_items = new ArrayList<Item>();
		// Old attachments go with the old items, so the map holds only tickets the new snapshot
		// refers to.
		_attachments.clear();
		for (IModel m : models) {
			_items.add(copy(m, _attachments));
		}
		Context context = CmUtils.getApplicationContext();
		// The system clipboard changes only for a non-empty text and an available application
		// context; otherwise the previous system clip stays.
		if (text != null && text.length() > 0 && context != null) {
			ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			if (cm != null) {
				cm.setPrimaryClip(ClipData.newPlainText("text", text));
			}
		}
	}

	/** models (ほかのノートのもの) を添付ファイルごと mm の新しいモデルに写す。クリップボードは変えない */
	static List<IModel> copyModels(List<IModel> models, IModelManager mm) {
		Map<String, byte[]> attachments = new HashMap<String, byte[]>();
		List<Item> items = new ArrayList<Item>();
		for (IModel m : models) {
			items.add(copy(m, attachments));
		}
		return create(mm, items, attachments);
	}

	/**
	 * Properties whose value is itself a model are skipped. An image ticket's bytes are read from
	 * the source manager the first time that ticket appears; a ticket that cannot be read keeps
	 * its property but gets no bytes.
	 */
	private static Item copy(IModel m, Map<String, byte[]> attachments) {
		Item item = new Item(m.getKind());
		IModelManager mm = m.getModelManager();
		for (String name : m.getPropertyNames()) {
			Object v = m.getPropertyAsObject(name);
			if (v instanceof IModel) {
				continue;
			}
			item.props.put(name, v);
			if (DrObjects.PROP_IMAGE.equals(name) && v instanceof String && !attachments.containsKey(v)) {
				byte[] data = DrObjects.readAttachment(mm, (String)v);
				if (data != null) {
					attachments.put((String)v, data);
				}
			}
		}
		for (IModel c = m.getFirstChild(); c != null; c = c.getNextSibling()) {
			item.children.add(copy(c, attachments));
		}
		return item;
	}

	/** 持っているオブジェクトを mm の新しいモデルにして返す (まだ木には入れない) */
	static synchronized List<IModel> createModels(IModelManager mm) {
		return create(mm, _items, _attachments);
	}

	private static List<IModel> create(IModelManager mm, List<Item> items, Map<String, byte[]> attachments) {
		// Attachments are stored before any model is built, so image tickets resolve once the
		// models are added. A ticket the target already has is left untouched, and a failed write
		// is logged while the rest continue.
		for (Map.Entry<String, byte[]> e : attachments.entrySet()) {
			InputStream in = mm.openAttachment(e.getKey());
			if (in != null) {
				close(in);
				continue;
			}
			try {
				mm.putAttachment(e.getKey(), new ByteArrayInputStream(e.getValue()));
			} catch (IOException ex) {
				CmLog.error(ex, "DrClipboard: cannot copy an attachment");
			}
		}
		List<IModel> models = new ArrayList<IModel>();
		for (Item item : items) {
			models.add(create(mm, item));
		}
		return models;
	}

	private static IModel create(IModelManager mm, Item item) {
		IModel m = mm.createModel(item.kind);
		for (Map.Entry<String, Object> e : item.props.entrySet()) {
			m.setProperty(e.getKey(), e.getValue());
		}
		for (Item c : item.children) {
			m.appendChild(create(mm, c));
		}
		return m;
	}

	private static void close(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			// 読み終えたもの
		}
	}
}
