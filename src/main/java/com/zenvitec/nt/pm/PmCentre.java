/*
 * Keeps named settings (mushrooms) in a user-defaults map under KEY_STOMACH and serves them to
 * callers. getGenom merges the saved set with overrides for export, eat stores imported entries
 * that pass isEdible, detox removes one entry, and medicalCheck drops saved entries that fail
 * isEdible. No state is cached: every public method reads the map again through stomach() and
 * writes it back with save(). The methods are synchronized on the class, so these
 * read-modify-write steps do not interleave.
 */
package com.zenvitec.nt.pm;

import com.zenvitec.cm.CmContext;
import com.zenvitec.cm.CmLog;
import com.zenvitec.nt.NtUserDefaults;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*---------------------------------------------------------------------------
DESCRIPTION:
	毒きのこ: .atdoc に埋め込んで配れる名前付きの設定 (名前 -> 値)。
	名前はコードのまま扱い、意味はそれぞれのきのこのクラスが知る。
	取り込んだ (食べた) きのこはユーザー設定に保存し、起動時に検診する。
	エクスポート: PoisonousMushroomCreatorDialog が選んだきのこを CmContext の ExtData
	(キー = MUSHROOMS の名前, 値 = 設定値) に入れて CMD_EXPORT_POISONOUS_MUSHROOM_EXEC を実行する。
	適用中のきのこはそのまま引き継がれる。
---------------------------------------------------------------------------*/
public class PmCentre
{
	/** 食べたきのこを入れておくユーザー設定 */
	private static final String KEY_STOMACH = "PmCentreStomach";

	/** このアプリが知っているきのこ */
	public static final List<String> MUSHROOMS = Arrays.asList("PMVLOGMR", PmNoBrowsingMushroom.CODE);

	/**
	 * エクスポートに埋め込むきのこを集める: 適用中のきのこに、p_options の指定を重ねる
	 * @param	p_options	ExtData に きのこの名前 -> 値 (空の値はそのきのこを入れない)。null 可
	 */
	public static synchronized HashMap<String, String> getGenom(CmContext p_options)
	{
		// Starts from everything currently saved, so settings not named in the options are still
		// exported.
		HashMap<String, String> genom = new HashMap<String, String>(stomach());
		if (p_options != null) {
			for (String name : MUSHROOMS) {
				Object value = p_options.getExtData(name);
				// A name missing from the options keeps its saved value; an empty value removes it
				// from the export.
				if (value == null) {
					continue;
				}
				if (value.toString().length() > 0) {
					// Values are stored as their toString form. For example, a Boolean true
					// becomes "true".
					genom.put(name, value.toString());
				} else {
					genom.remove(name);
				}
			}
		}
		return genom;
	}

	/**
	 * インポートしたノートが持ってきたきのこを適用する。知らないきのこは食べない。
	 */
	public static synchronized void eat(Map<String, String> p_mushrooms)
	{
		// Imported entries are layered over the saved ones: names not in p_mushrooms stay, and
		// matching names are overwritten.
		Map<String, String> stomach = stomach();
		for (Map.Entry<String, String> e : p_mushrooms.entrySet()) {
			if (isEdible(e.getKey(), e.getValue())) {
				stomach.put(e.getKey(), e.getValue());
				CmLog.info("PmCentre.eat: %s", e.getKey());
			} else {
				CmLog.warn("PmCentre.eat: refused %s", e.getKey());
			}
		}
		// Saves once after all entries, even when every entry was refused.
		save(stomach);
	}

	/** 適用中のきのこを1つ外す */
	public static synchronized void detox(String p_name)
	{
		Map<String, String> stomach = stomach();
		// Saves only when the name was actually present.
		if (stomach.remove(p_name) != null) {
			save(stomach);
			CmLog.info("PmCentre.detox: %s", p_name);
		}
	}

	/**
	 * 起動時の検診: 保存されているきのこのうち、知らないものや値のないものを外す
	 */
	public static synchronized void medicalCheck()
	{
		Map<String, String> stomach = stomach();
		boolean changed = false;
		// Removal goes through the iterator, which avoids a ConcurrentModificationException while
		// looping.
		for (Iterator<Map.Entry<String, String>> it = stomach.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, String> e = it.next();
			if (!isEdible(e.getKey(), e.getValue())) {
				it.remove();
				changed = true;
			}
		}
		if (changed) {
			save(stomach);
		}
		CmLog.debug("PmCentre.medicalCheck: %s", stomach.keySet());
	}

	/** 適用中のきのこの値 (適用していなければ null) */
	public static synchronized String getValue(String p_name)
	{
		return stomach().get(p_name);
	}

	private static boolean isEdible(String p_name, String p_value)
	{
		// A name is accepted only if it is in MUSHROOMS and its value is non-empty.
		return MUSHROOMS.contains(p_name) && p_value != null && p_value.length() > 0;
	}

	private static Map<String, String> stomach()
	{
		// A LinkedHashMap keeps the saved order. Keys are turned into strings, and null values
		// stay null so that medicalCheck can drop them.
		Map<String, String> stomach = new LinkedHashMap<String, String>();
		Map<?, ?> saved = NtUserDefaults.getInstance().getMapValue(KEY_STOMACH);
		if (saved != null) {
			for (Map.Entry<?, ?> e : saved.entrySet()) {
				stomach.put(String.valueOf(e.getKey()), (e.getValue() != null) ? e.getValue().toString() : null);
			}
		}
		return stomach;
	}

	private static void save(Map<String, String> p_stomach)
	{
		// An empty map is stored as null instead of an empty map.
		NtUserDefaults.getInstance().setValue(KEY_STOMACH, p_stomach.isEmpty() ? null : p_stomach);
	}
}
