/*
 * Holds three choices for importing a PDF: clockwise rotation, placement on the paper, and one- or
 * two-sided. They are plain mutable fields.
 */
package com.zenvitec.nt;

/**
 * PDF を取り込むときの指定 (ImportActivity が既定を入れ、PDFImportOption ダイアログが選ばせる)。
 * 頁の回転、用紙の上の置き方、片面か両面か (両面では偶数頁で左右の置き方が入れ替わる)。
 */
public class NtPDFImportOptions {

	/** 頁の回転 (時計回り) */
	public enum NtPDFImportOptionRotation {
		NtPDFImportOptionRotation0,
		NtPDFImportOptionRotation90,
		NtPDFImportOptionRotation180,
		NtPDFImportOptionRotation270,
	}

	/** 用紙の上の置き方 */
	public enum NtPDFImportOptionLocation {
		NtPDFImportOptionLocationAsIs,
		NtPDFImportOptionLocationLeft,
		NtPDFImportOptionLocationCenter,
		NtPDFImportOptionLocationRight,
	}

	/**
	 * Defaults are no rotation, as-is placement and one-sided until a setter is called; setters
	 * store the value as given.
	 */
	private NtPDFImportOptionRotation _rotation = NtPDFImportOptionRotation.NtPDFImportOptionRotation0;
	private NtPDFImportOptionLocation _location = NtPDFImportOptionLocation.NtPDFImportOptionLocationAsIs;
	private boolean _twoSided = false;

	public NtPDFImportOptions() {
	}

	public NtPDFImportOptionRotation getRotation() {
		return _rotation;
	}

	public void setRotation(NtPDFImportOptionRotation rotation) {
		_rotation = rotation;
	}

	public NtPDFImportOptionLocation getLocation() {
		return _location;
	}

	public void setLocation(NtPDFImportOptionLocation location) {
		_location = location;
	}

	public boolean isTwoSided() {
		return _twoSided;
	}

	public void setTwoSided(boolean twoSided) {
		_twoSided = twoSided;
	}
}
