/*
 * Converts between Bitmaps, compressed image bytes held in a Blob, content URIs and image files.
 * createBitmapFromBlob decodes twice, first for the size only and then with a power-of-two sample
 * size, and finishes with an exact rescale from fitScale. The other methods wrap Bitmap.compress
 * or a ContentResolver stream and report failure as null or false after logging.
 */
package com.zenvitec.cm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.zenvitec.cm.mutable.Mutable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 画像 (Bitmap) と画像データ (Blob)・画像ファイルの変換
 */
public class ImageUtils {
	/**
	 * 画像データを、短辺 maxShortSide・長辺 maxLongSide に収まるように縮小して読む。
	 * 上限が 0 以下ならその辺は制限しない。読めなければ null
	 * @param config 色の形式 (null なら ARGB_8888)
	 */
	public static Bitmap createBitmapFromBlob(Blob blob, int maxShortSide, int maxLongSide, Bitmap.Config config) {
		if (blob == null) {
			return null;
		}
		byte[] data = blob.getBytes();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels; unreadable
		// data leaves them non-positive, which returns null below.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		float scale = fitScale(opts.outWidth, opts.outHeight, maxShortSide, maxLongSide);

		// 2 のべき乗で荒く縮小して読み、残りを拡大縮小で合わせる
		int sample = 1;
		// Doubles sample while the decoded image would still be at least the target size, so the
		// rescale afterwards only shrinks. Example: 4000x3000 with maxShortSide 1000 gives scale
		// 0.333 and sample 2, so the decode is 2000x1500.
		while (scale * sample * 2 <= 1.0f) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		opts.inPreferredConfig = (config != null) ? config : Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		// A scale of 1 or more means no limit was exceeded, so sample stayed 1 and the decode is
		// returned as is.
		if (bitmap == null || scale >= 1.0f) {
			return bitmap;
		}
		// scale * sample is the factor still left after sampling: in the example, 2000x1500 times
		// 0.667 gives 1333x1000. The minimum of 1 keeps very thin images from rounding to zero.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale * sample));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale * sample));
		if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
			return bitmap;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		// createScaledBitmap may hand back its input, and that bitmap must not be recycled.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * Returns the largest factor not above 1 that fits both limits, taking the smaller ratio when
	 * both apply; a limit of 0 or less is skipped.
	 */
	private static float fitScale(int width, int height, int maxShortSide, int maxLongSide) {
		int shortSide = Math.min(width, height);
		int longSide = Math.max(width, height);
		float scale = 1.0f;
		if (maxShortSide > 0 && shortSide > maxShortSide) {
			scale = Math.min(scale, (float)maxShortSide / shortSide);
		}
		if (maxLongSide > 0 && longSide > maxLongSide) {
			scale = Math.min(scale, (float)maxLongSide / longSide);
		}
		return scale;
	}

	/** Bitmap を圧縮した画像データにする。bitmap が null なら null */
	public static Blob createBlobFromBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!bitmap.compress(format, quality, out)) {
			return null;
		}
		return new Blob(out.toByteArray());
	}

	/**
	 * uri の中身を画像データとして読む。読めなければ null
	 * @param outMimeType null でなければ uri の MIME タイプを入れる
	 */
	public static Blob createImageBlobFromUri(Context context, Uri uri, Mutable<String> outMimeType) {
		InputStream in = null;
		try {
			in = context.getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			CmUtils.copyStream(out, in);
			if (outMimeType != null) {
				outMimeType.setValue(context.getContentResolver().getType(uri));
			}
			return new Blob(out.toByteArray());
		} catch (IOException | CmException | SecurityException e) {
			CmLog.error(e, "ImageUtils.createImageBlobFromUri: " + uri);
			return null;
		} finally {
			CmUtils.closeQuietly(in);
		}
	}

	public static boolean saveBitmapToImageFile(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			return bitmap.compress(format, quality, out);
		} catch (IOException e) {
			CmLog.error(e, "ImageUtils.saveBitmapToImageFile: " + file.getPath());
			return false;
		} finally {
			CmUtils.closeQuietly(out);
		}
	}
}
