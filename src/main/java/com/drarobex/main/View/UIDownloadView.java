/*
 * FrameLayout that shows progress by clipping its second child horizontally: when there are at
 * least two children and status is not -1, the child at index 1 is drawn only over the left
 * progress fraction of the width. setProgress and setStatus only store values and request no
 * redraw, so the view must be invalidated separately for a change to appear.
 */
package com.drarobex.main.View;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class UIDownloadView extends FrameLayout {
    public double progress  ;
    /**
     * -1 turns clipping off, and every child is then drawn in full.
     */
    public int status =  - 1;

    public UIDownloadView(@NonNull Context context) {
        super(context);

    }

    public UIDownloadView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

    }

    public UIDownloadView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        int saveCount =  - 1;
        if (this.getChildCount() > 1 && status !=  - 1) {
            // 将会拦截所有的子类的绘制
            if (child == this.getChildAt(1)) {
                saveCount = canvas.save();
                // progress is used as a fraction of the width: a width of 300 with progress 0.4
                // clips at x = 120.
                canvas.clipRect(0.0F, 0.0F, (float) (this.getWidth() * progress), this.getHeight());

            }
        }
        boolean drawn = super.drawChild(canvas, child, drawingTime);
        // The canvas is restored only when it was saved, so the drawing of the other children is
        // unaffected.
        if (saveCount !=  - 1) {
            // 绘制完下一个之后进行恢复
            canvas.restoreToCount(saveCount);
        }
        return drawn;



    }

    public void setProgress(double progress) {
        this.progress = progress;

    }

    // 设置下载按钮的状态 ui视图
    public void setStatus(int status) {
        this.status = status;


    }



}
