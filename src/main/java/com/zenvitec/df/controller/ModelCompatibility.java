/*
 * Decides whether a model tree can be opened by comparing each model's stored version with the
 * version registered for its kind, and upgrades older models through registered converters.
 * checkCompatibility first compares the root's company id, then visits the models and raises the
 * result from Compatible to NeedConvert to CantRead, stopping the walk at CantRead. convert runs
 * the check, converts each outdated model it reaches and stamps its new version, then stops at the
 * first failure or checks the whole tree again.
 */
package com.zenvitec.df.controller;

import com.zenvitec.cm.CmLog;
import com.zenvitec.df.model.IModel;
import com.zenvitec.df.model.IModelManager;

import java.util.HashMap;
import java.util.Map;

/**
 * モデルのバージョンの確認と変換。
 * 種別ごとに今のバージョンと変換器を登録する。モデルのバージョンはプロパティ VERSION
 * (無ければ今のバージョン扱い)。古ければ変換が要り、新しければ読めない。
 * 会社 ID を設定したときは、ルートモデルの COMPANY_ID がそれと違えば読めない。
 */
public class ModelCompatibility {
	public enum Result {
		Compatible,
		NeedConvert,
		CantRead
	}

	/** fromVersion のモデルを今のバージョンへ変換する。失敗なら false */
	public interface IConverter {
		boolean convert(IModel model, int fromVersion);
	}

	public static final String VERSION = "modelVersion";
	public static final String COMPANY_ID = "companyId";

	private static class Entry {
		final int version;
		final IConverter converter;
		Entry(int version, IConverter converter) {
			this.version = version;
			this.converter = converter;
		}
	}

	/**
	 * There is one entry per kind, and registering a kind again replaces its version and
	 * converter. Models of kinds without an entry are never checked or converted.
	 */
	private final Map<String, Entry> _entries = new HashMap<String, Entry>();
	private String _companyId = null;

	public ModelCompatibility() {
	}

	public void register(String kind, int version, IConverter converter) {
		_entries.put(kind, new Entry(version, converter));
	}

	public void setCompanyId(String companyId) {
		_companyId = companyId;
	}

	public ModelCompatibilityResultWrapper checkCompatibility(IModelManager modelManager, ModelTraverser traverser) {
		final ModelCompatibilityResultWrapper rw = new ModelCompatibilityResultWrapper(Result.Compatible);
		IModel root = modelManager.getRootModel();
		String companyId = root.getPropertyAsString(COMPANY_ID);
		// Rejects only when both ids are present: with no configured id, or a root without
		// COMPANY_ID, the check passes.
		if (_companyId != null && companyId != null && !_companyId.equals(companyId)) {
			rw.result = Result.CantRead;
			rw.isInvalidCompanyId = true;
			return rw;
		}
		traverser.traverse(root, new ModelTraverser.IModelVisitor() {
			@Override
			public boolean visit(IModel model) {
				Entry entry = _entries.get(model.getKind());
				if (entry != null) {
					// A missing VERSION defaults to the registered version, so an unstamped model
					// counts as current.
					int version = model.getPropertyAsInt(VERSION, entry.version);
					if (version > entry.version) {
						rw.result = Result.CantRead;
					} else if (version < entry.version && rw.result == Result.Compatible) {
						rw.result = Result.NeedConvert;
					}
				}
				// Returning false ends the traversal, so one newer model decides the result
				// without visiting the rest.
				return rw.result != Result.CantRead;
			}
		});
		return rw;
	}

	/**
	 * 古いモデルを変換する。変換できたら Compatible。変換はアンドゥに残らない。
	 */
	public ModelCompatibilityResultWrapper convert(IModelManager modelManager, ModelTraverser traverser) {
		ModelCompatibilityResultWrapper rw = checkCompatibility(modelManager, traverser);
		if (rw.result != Result.NeedConvert) {
			return rw;
		}
		// The flag sits in an array cell so that the anonymous visitor can set it.
		final boolean[] failed = { false };
		traverser.traverse(modelManager.getRootModel(), new ModelTraverser.IModelVisitor() {
			@Override
			public boolean visit(IModel model) {
				Entry entry = _entries.get(model.getKind());
				if (entry != null) {
					int version = model.getPropertyAsInt(VERSION, entry.version);
					if (version < entry.version) {
						// An outdated kind with no converter fails the same way as a converter
						// that returns false.
						if (entry.converter == null || !entry.converter.convert(model, version)) {
							CmLog.error("ModelCompatibility: cannot convert %s from version %d", model.getKind(), version);
							failed[0] = true;
							return false;
						}
						// The version is stamped only after a successful conversion, so a model
						// that fails keeps its old version.
						model.setProperty(VERSION, entry.version);
					}
				}
				return true;
			}
		});
		// The second check reports the tree as it is after conversion, so Compatible comes back
		// only if no visited model is still older or newer than its registered version.
		return failed[0] ? new ModelCompatibilityResultWrapper(Result.CantRead) : checkCompatibility(modelManager, traverser);
	}
}
