/*
 * Converts text units on the active drawing unit into ink strokes that trace each glyph outline.
 * The reverse direction is reported as unavailable, because isRecognizerAvailable returns false.
 * isEnableCommand and textLineExtract share targets, which picks the selected text units for
 * ToStroke or every text-unit child of the active drawing unit otherwise. outlines lays out the
 * text, joins one glyph path per line, shifts it by the unit's raw bounds and samples each contour
 * into a point array. textLineExtract turns each array into a stroke placed before its unit,
 * removes the unit, and finally selects the new strokes. initTextLineExtractorDic is separate and
 * copies dictionary assets into app storage.
 */
package com.zenvitec.tle;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.text.Layout;

import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.df.controller.DfController;
import com.zenvitec.df.controller.EditContext;
import com.zenvitec.df.model.IModel;
import com.zenvitec.nt.NtFactoryMaps;
import com.zenvitec.nt.NtUserDefaults;
import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.un.draw2.unit.DrObjects;
import com.zenvitec.un.draw2.unit.DrUnUnitController;
import com.zenvitec.un.text.UnTextUnit;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 手書きと文字の変換。
 * 文字→インク (ToStroke) は、テキストユニットの文字の輪郭をインクにしてユニットと置き換える。
 * インク→文字 (ToFont) は手書き認識のエンジン (mazec) が要る。このアプリには入っていないので使えない
 * (手書きの入力はシステムのキーボードが受け持つ)。認識の辞書は assets の tle/ から置く。
 */
public class TextLineExtractorManager {
	/** 辞書 (assets の tle/ の中身) を置くディレクトリ (アプリのファイルの下) */
	static final String DIC_DIR = "tle";
	/** ユーザー設定: 選んだものだけを変換する */
	static final String KEY_USE_SETTING = "UseTextLineExtractSetting";
	/** 輪郭を点列にするときの間隔 (頁の座標) */
	static final float SAMPLE_STEP = 1;

	/**
	 * Volatile because isRecognitionInText may read it from another thread; it is true only while
	 * the edit loop runs.
	 */
	private static volatile boolean _recognizing = false;

	/**
	 * Only static members, so no instances are made.
	 */
	private TextLineExtractorManager() {
	}

	/** 認識の辞書を assets から置き直す (初回起動とバージョンアップのとき) */
	public static void initTextLineExtractorDic() {
		Context context = CmUtils.getApplicationContext();
		File dir = new File(context.getFilesDir(), DIC_DIR);
		String[] names;
		try {
			names = context.getAssets().list(DIC_DIR);
		} catch (IOException e) {
			names = null;
		}
		// Nothing is copied when there are no assets or the target directory cannot be made.
		if (names == null || names.length == 0 || (!dir.isDirectory() && !dir.mkdirs())) {
			return;
		}
		for (String name : names) {
			// A failed copy is logged and the remaining files are still tried.
			if (!CmUtils.copyFileFromAsset(DIC_DIR + "/" + name, new File(dir, name))) {
				CmLog.warn("TextLineExtractorManager: cannot install " + name);
			}
		}
	}

	/** 認識のエンジンが使えれば true (このアプリには無い) */
	static boolean isRecognizerAvailable() {
		return false;
	}

	/** 変換 (認識) の途中なら true */
	public static boolean isRecognitionInText() {
		return _recognizing;
	}

	/** 選んだものだけを変換する設定なら true (でなければ頁の全体) */
	public static boolean isUseTextLineExtractSetting() {
		NtUserDefaults ud = NtUserDefaults.getInstance();
		// Defaults to true when the instance is missing or the preference is unset.
		return ud == null || ud.getBoolValue(KEY_USE_SETTING, true);
	}

	public static boolean isEnableCommand(TextLineExtractType type) {
		if (type == TextLineExtractType.ToFont || type == TextLineExtractType.ToFontAll) {
			// isRecognizerAvailable returns false, so both ToFont types are disabled here.
			return isRecognizerAvailable();
		}
		// The stroke types are enabled only when at least one target unit exists.
		return !targets(type).isEmpty();
	}

	/** 変換する。ToStroke は選んだテキストユニット、ToStrokeAll は画面の描画ユニットのすべてのテキストユニット */
	public static void textLineExtract(TextLineExtractType type) {
		if (type == TextLineExtractType.ToFont || type == TextLineExtractType.ToFontAll) {
			CmLog.info("TextLineExtractorManager: no handwriting recognizer for " + type);
			return;
		}
		List<UnTextUnit> units = targets(type);
		DrUnUnitController drawUnit = DrUnUnitController.getActive();
		if (units.isEmpty() || drawUnit == null) {
			return;
		}
		// Raised just before editing and cleared in the finally block, even if stroke creation
		// throws.
		_recognizing = true;
		List<IModel> strokes = new ArrayList<IModel>();
		// All insertions and removals fall within one beginEdit/endEdit pair.
		EditContext edit = drawUnit.beginEdit(null);
		try {
			for (UnTextUnit unit : units) {
				IModel m = unit.getModel();
				for (float[] points : outlines(m, unit.getText())) {
					IModel stroke = DrObjects.createStroke(drawUnit.getModelManager(), points, penFor(m));
					// Inserting before the unit keeps the strokes at the unit's place in the child
					// order. The unit is still needed here as the reference node.
					drawUnit.getModel().insertBefore(m, stroke);
					strokes.add(stroke);
				}
				// Removed only after all its strokes are in place.
				drawUnit.getModel().removeChild(m);
			}
		} finally {
			drawUnit.endEdit(edit);
			_recognizing = false;
		}
		// Runs only when the loop finished without an exception.
		drawUnit.restoreChildren(drawUnit.getControllerContext());
		drawUnit.select(strokes);
	}

	private static List<UnTextUnit> targets(TextLineExtractType type) {
		if (type == TextLineExtractType.ToStroke) {
			// ToStrokeAll, and any other type that gets this far, scans the drawing unit instead.
			return UnTextUnit.selectedTextUnits();
		}
		List<UnTextUnit> units = new ArrayList<UnTextUnit>();
		DrUnUnitController drawUnit = DrUnUnitController.getActive();
		if (drawUnit == null) {
			return units;
		}
		// Only direct children are scanned; units nested deeper are not found.
		for (IModel m = drawUnit.getModel().getFirstChild(); m != null; m = m.getNextSibling()) {
			// Children of any other kind are skipped without looking up a controller.
			DfController c = NtFactoryMaps.KIND_TEXT_UNIT.equals(m.getKind()) ? drawUnit.findController(m) : null;
			if (c instanceof UnTextUnit) {
				units.add((UnTextUnit)c);
			}
		}
		return units;
	}

	private static NtPenStyle penFor(IModel textUnit) {
		NtPenStyle style = new NtPenStyle();
		int color = textUnit.getPropertyAsInt("charColor", 0xff000000);
		style.setInkColors(Arrays.asList(color));
		style.setLineColor(color);
		// Width is font size / 16 with a floor of 0.5: size 32 gives 2.0, size 16 gives 1.0, size
		// 4 gives 0.5.
		style.lineWidth = Math.max(0.5f, textUnit.getPropertyAsFloat("fontSize", 16) / 16);
		return style;
	}

	/** 文字の輪郭の点列 (頁の座標)。輪郭1つが1本 */
	static List<float[]> outlines(IModel textUnit, String text) {
		List<float[]> list = new ArrayList<float[]>();
		float[] b = DrObjects.getRawBounds(textUnit);
		if (b == null) {
			return list;
		}
		Layout layout = UnTextUnit.getLayout(textUnit, text);
		Path path = new Path();
		for (int line = 0; line < layout.getLineCount(); line++) {
			Path p = new Path();
			// Each line's glyph outlines are placed at that line's left edge and baseline in
			// layout coordinates.
			layout.getPaint().getTextPath(text, layout.getLineStart(line), layout.getLineEnd(line),
				layout.getLineLeft(line), layout.getLineBaseline(line), p);
			path.addPath(p);
		}
		// Moves the joined path by the first two raw-bound values to reach page coordinates.
		path.offset(b[0], b[1]);
		PathMeasure pm = new PathMeasure(path, false);
		float[] pos = new float[2];
		// PathMeasure starts on the first contour. Because this is a do-while, continue still
		// reaches nextContour, so a zero-length contour is skipped without ending the loop.
		do {
			float length = pm.getLength();
			// Samples include both ends. A contour of length 10.3 gives ceil(10.3) + 1 = 12 points
			// at 0, 1, …, 10 and a last one clamped to 10.3.
			int n = (int)Math.ceil(length / SAMPLE_STEP) + 1;
			if (length <= 0) {
				continue;
			}
			float[] points = new float[n * 2];
			for (int i = 0; i < n; i++) {
				// The clamp keeps the final sample on the end of the contour.
				pm.getPosTan(Math.min(length, i * SAMPLE_STEP), pos, null);
				points[i * 2] = pos[0];
				points[i * 2 + 1] = pos[1];
			}
			list.add(points);
		} while (pm.nextContour());
		return list;
	}
}
