/*
 * Holds default values for user settings that callers pass to NtUserDefaults.getIntValue.
 */
package com.zenvitec.nt;

import android.graphics.Color;

/**
 * ユーザー設定の既定値
 */
public class NtUserDefaultsConstants {
	public enum DefValues {
		LASERPOINTER_COLOR(Color.RED);

		private final int _value;

		DefValues(int value) {
			_value = value;
		}

		public int intValue() {
			return _value;
		}
	}
}
