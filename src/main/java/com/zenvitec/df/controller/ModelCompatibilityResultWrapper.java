package com.zenvitec.df.controller;

/**
 * ModelCompatibility の結果。
 */
public class ModelCompatibilityResultWrapper {
	public ModelCompatibility.Result result;
	/** 読めない理由がサービス契約 (会社 ID) の不一致のとき true */
	public boolean isInvalidCompanyId = false;

	/**
	 * isInvalidCompanyId starts false; only direct assignment sets it.
	 */
	public ModelCompatibilityResultWrapper(ModelCompatibility.Result result) {
		this.result = result;
	}
}
