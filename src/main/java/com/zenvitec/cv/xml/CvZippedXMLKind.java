package com.zenvitec.cv.xml;

/**
 * zip した XML 文書の種類。
 */
public enum CvZippedXMLKind {
	Hayabusadoc("application/vnd.zenvitec.model.atdoc"),	// .atdoc
	AtCollabo("application/vnd.zenvitec.model.atshare");	// .atshare（共同編集ノート）

	/**
	 * Written as the archive's mimetype entry, and each constant keeps its own value.
	 */
	private final String _mimeType;

	CvZippedXMLKind(String mimeType) {
		_mimeType = mimeType;
	}

	/** アーカイブの mimetype 項目に書く値 */
	public String getMimeType() {
		return _mimeType;
	}
}
