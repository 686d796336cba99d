/*
 * Wraps the single drawing surface inside a Viewport and repaints the stage on it. The flag is
 * read at construction. With the flag set, paint draws straight into a TextureView canvas at once.
 * Otherwise paint only invalidates a plain View, and that View's onDraw calls back into the
 * viewport.
 */
package com.zenvitec.df.sprite;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

/**
 * Viewport の中の描画面。TextureView (LAYER_VIEW_IS_A_TEXTURE_VIEW のとき) か普通の View。
 * どちらも Viewport.paintStage でステージを描く。
 */
public class Layer {
	/** 作るときに見る。TextureView が使えない環境では false にする */
	public static boolean LAYER_VIEW_IS_A_TEXTURE_VIEW = true;

	private final Viewport _viewport;
	private final View _view;
	private final TextureView _textureView;

	Layer(Context context, Viewport viewport) {
		_viewport = viewport;
		if (LAYER_VIEW_IS_A_TEXTURE_VIEW) {
			_textureView = new TextureView(context);
			_textureView.setOpaque(false);
			_textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
					// Paints as soon as the surface exists or resizes, since paint calls made
					// before then found no surface and drew nothing.
					paint();
				}
				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
					paint();
				}
				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					// Returning true lets the TextureView release the SurfaceTexture itself.
					return true;
				}
				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				}
			});
			_view = _textureView;
		} else {
			_textureView = null;
			_view = new View(context) {
				@Override
				protected void onDraw(Canvas canvas) {
					_viewport.paintStage(canvas);
				}
			};
		}
	}

	public View getView() {
		return _view;
	}

	/** 描き直す (UI スレッドで呼ぶ) */
	void paint() {
		if (_textureView == null) {
			_view.invalidate();
			return;
		}
		Canvas canvas = _textureView.isAvailable() ? _textureView.lockCanvas() : null;
		if (canvas != null) {
			try {
				// The surface is not opaque and keeps the last frame, so it is cleared to
				// transparent before redrawing.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				_viewport.paintStage(canvas);
			} finally {
				// Posting in finally releases the canvas even when painting throws.
				_textureView.unlockCanvasAndPost(canvas);
			}
		}
	}
}
