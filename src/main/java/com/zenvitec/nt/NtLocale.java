/*
 * Language-only Japanese and English locales, equal to what getCurrentLocale returns for those
 * languages.
 */
package com.zenvitec.nt;

import java.util.Locale;

/**
 * アプリが名前で扱う言語 (NtLocaleUtils.getCurrentLocale() と比べられる形)
 */
public class NtLocale {
	public static final Locale ja = new Locale("ja");
	public static final Locale en = new Locale("en");
}
