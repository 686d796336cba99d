/*
 * Static entry points for model stores: both methods hand the state file straight to
 * SqlModelCreator and return its result, which is null on failure.
 */
package com.zenvitec.df.model;

import com.zenvitec.sqldb.SqlModelCreator;

import java.io.File;

/**
 * モデルストアを作る・開く。
 */
public class ModelManagerFactory {
	/**
	 * 新しいストアを作る（既存のファイルは置き換える）。ルートモデルの種別は rootKind。
	 * 失敗したら null。
	 */
	public static IModelManager newModelManager(File stateFile, String rootKind) {
		return SqlModelCreator.createModelManager(stateFile, rootKind);
	}

	/**
	 * 既存のストアを開く。ファイルが無い・壊れているときは null。
	 */
	public static IModelManager restoreModelManager(File stateFile) {
		return SqlModelCreator.restoreModelManager(stateFile);
	}
}
