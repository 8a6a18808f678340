// Stand-in for the call SDK (com.tencent.liteav:LiteAVSDK_TRTC), served only as an Android AAR whose
// work is done by native libraries (camera, microphone, renderer) and a media cloud: a plain
// stand-in with the members that carfan-trtc calls; streams show as placeholders on their views.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** Shows the stream that is on it as one solid colour with a short label; nothing while none is. */
public class TXCloudVideoView extends View {
    public static final int LOCAL_COLOR = 0xFF1E6F5C;
    public static final int REMOTE_COLOR = 0xFF2B4C7E;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String label;
    private int color;

    public TXCloudVideoView(Context context) {
        super(context);
    }

    /** The stand-in SDK puts a stream on the view (label non-null) or takes it off (null). */
    public void showStream(String label, int color) {
        this.label = label;
        this.color = color;
        invalidate();
    }

    public String getStreamLabel() {
        return label;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (label == null) return;
        canvas.drawColor(color);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, getWidth() / 2f, getHeight() / 2f, paint);
    }
}
