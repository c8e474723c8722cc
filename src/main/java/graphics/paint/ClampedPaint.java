/*
 * Paint whose constructors can set a Porter-Duff transfer mode, whose alpha setter clamps its
 * input and whose text-locale setter does nothing.
 */
package graphics.paint;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.LocaleList;

import androidx.core.math.MathUtils;

/**
 * 数值范围限制的Paint类
 */
public class ClampedPaint extends Paint {
    
    public ClampedPaint() {
        super();
    }
    
    public ClampedPaint(int flags) {
        super(flags);
    }
    
    public ClampedPaint(PorterDuff.Mode mode) {
        super();
        setXfermode(new PorterDuffXfermode(mode));
    }
    
    public ClampedPaint(int flags, PorterDuff.Mode mode) {
        super(flags);
        setXfermode(new PorterDuffXfermode(mode));
    }
    
    /**
     * 设置Alpha值，自动限制在0-255范围内
     */
    @Override
    public void setAlpha(int a) {
        // Clamping maps 300 to 255 and -5 to 0 before the value reaches Paint.
        a = MathUtils.clamp(a, 0, 255);
        super.setAlpha(a);
    }
    
    /**
     * 空实现，忽略传入的文本区域设置
     */
    @Override
    public void setTextLocales(final LocaleList locales) {
    }
}
