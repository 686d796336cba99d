package com.zenvitec.sqldb;

import com.zenvitec.df.model.IModelManager;

import java.io.File;

/**
 * SQLite のモデルストアを作る・開く。（仮: 実装は次のコミット）
 */
public class SqlModelCreator {
	public static IModelManager createModelManager(File stateFile, String rootKind) {
		throw new UnsupportedOperationException("SqlModelCreator: not written yet");
	}

	public static IModelManager restoreModelManager(File stateFile) {
		throw new UnsupportedOperationException("SqlModelCreator: not written yet");
	}

	public static void touchModels() {
		throw new UnsupportedOperationException("SqlModelCreator: not written yet");
	}
}
