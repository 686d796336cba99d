package com.zenvitec.df.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * モデル（型付きプロパティを持つ木のノード）。
 * <p>
 * プロパティ値に使えるのは String, Boolean, Integer, Long, Float, Double, byte[], float[],
 * List, Map(キーは String)、および IModel(そのプロパティが所有する子モデル)。
 * List/Map の中に IModel は入れられない。値は設定時に複製される。null を設定すると削除になる。
 * 値を変えるときは必ず setProperty し直すこと（取得した List/Map を直接書き換えない）。
 */
public interface IModel {
	/** 種別（例: "$freenote", "$page"） */
	String getKind();

	/** ストア内で一意な ID */
	String getId();

	/**
	 * The store that created this model; createModel ties every model to one store.
	 */
	IModelManager getModelManager();

	/** 親モデル（子として、またはプロパティ値として所有しているモデル）。ルートや未挿入なら null */
	IModel getParent();

	//------------------------------------------------------------------------
	// 子モデル
	//------------------------------------------------------------------------
	int getChildCount();
	IModel getChildAt(int index);
	int indexOfChild(IModel child);
	IModel getFirstChild();
	IModel getLastChild();
	/**
	 * Null after the last child; ModelTraverser.defaultRoute ends its loop on that null.
	 */
	IModel getNextSibling();
	IModel getPreviousSibling();

	/** child を末尾に加える。child が他の場所にあればそこから外してから加える */
	void appendChild(IModel child);

	/** child を refChild の前に入れる（refChild が null なら末尾）。引数の順に注意 */
	void insertBefore(IModel refChild, IModel child);

	void removeChild(IModel child);

	//------------------------------------------------------------------------
	// プロパティ
	//------------------------------------------------------------------------
	Set<String> getPropertyNames();
	boolean hasProperty(String name);
	/**
	 * A model value becomes owned by this property, so its getParent is this model; other values
	 * must be one of the types listed above.
	 */
	void setProperty(String name, Object value);
	void deleteProperty(String name);

	Object getPropertyAsObject(String name);
	String getPropertyAsString(String name);
	String getPropertyAsString(String name, String defaultValue);
	boolean getPropertyAsBool(String name, boolean defaultValue);
	int getPropertyAsInt(String name, int defaultValue);
	long getPropertyAsLong(String name, long defaultValue);
	float getPropertyAsFloat(String name, float defaultValue);
	IModel getPropertyAsModel(String name);
	Map<String, Object> getPropertyAsDictionary(String name);
	List<Object> getPropertyAsList(String name);
}
