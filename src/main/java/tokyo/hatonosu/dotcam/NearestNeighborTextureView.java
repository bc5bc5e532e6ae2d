/*
 * A TextureView that draws as non-opaque and carries a Paint with bitmap filtering and
 * anti-aliasing turned off, which callers obtain through getNearestNeighborPaint. All three
 * constructors run init, so the paint and matrix exist however the view is created.
 */
package tokyo.hatonosu.dotcam;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * ニアレストネイボア補間用のペイントを持つTextureView
 */
public class NearestNeighborTextureView extends TextureView {
    private Paint paint;
    private Matrix matrix;

    public NearestNeighborTextureView(Context context) {
        super(context);
        init();
    }

    public NearestNeighborTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NearestNeighborTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // 透明度を設定
        setOpaque(false);
        
        // ペイントを初期化
        paint = new Paint();
        
        // ニアレストネイボア補間を使用
        paint.setFilterBitmap(false);
        paint.setAntiAlias(false);
        
        matrix = new Matrix();
    }

    @Override
    public void setTransform(Matrix transform) {
        // A null transform becomes the identity matrix. Any other transform is copied into the
        // view's own matrix, so later edits to the caller's Matrix leave the stored one unchanged.
        if (transform != null) {
            matrix.set(transform);
        } else {
            matrix.reset();
        }
        super.setTransform(matrix);
    }

    /**
     * ニアレストネイボア用のペイントを取得
     */
    public Paint getNearestNeighborPaint() {
        return paint;
    }
}
