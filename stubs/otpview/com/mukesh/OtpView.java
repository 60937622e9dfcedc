/*
 * Stand-in for com.mukesh.OtpView, an OTP input view that no registry serves: an EditText that
 * draws one box per character, masks what is typed when a masking character is set, and tells its
 * listener when every box is filled. Only the members the app calls are here.
 */
package com.mukesh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class OtpView extends AppCompatEditText {

    public interface OnOtpCompletionListener {
        void onOtpCompleted(String otp);
    }

    private int itemCount = 4;
    private String maskingChar = "\u25CF";
    private Drawable itemBackground;
    private OnOtpCompletionListener listener;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OtpView(Context context) {
        this(context, null);
    }

    public OtpView(Context context, AttributeSet attrs) {
        // Only the platform edit-text style is applied and none of the view's own XML attributes,
        // such as item count or colours, are read, whereas the library view takes these from its
        // styled attributes.
        super(context, attrs, android.R.attr.editTextStyle);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setCursorVisible(false);
        setBackground(null);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(itemCount)});
        GradientDrawable box = new GradientDrawable();
        box.setStroke((int) (2 * getResources().getDisplayMetrics().density), Color.GRAY);
        box.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        itemBackground = box;
        textPaint.setTextAlign(Paint.Align.CENTER);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null && s.length() == itemCount) listener.onOtpCompleted(s.toString());
            }
        });
    }

    public void setItemCount(int count) {
        itemCount = count;
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(count)});
        requestLayout();
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        this.listener = listener;
    }

    /** The character shown in place of each typed one; null shows what is typed. */
    public void setMaskingChar(String maskingChar) {
        this.maskingChar = maskingChar;
        invalidate();
    }

    public String getMaskingChar() {
        return maskingChar;
    }

    public void setItemBackground(Drawable background) {
        itemBackground = background;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        int spacing = (int) (8 * density);
        setMeasuredDimension(resolveSize(itemCount * size + (itemCount - 1) * spacing + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        int spacing = (int) (8 * density);
        int size = Math.min(getHeight() - getPaddingTop() - getPaddingBottom(),
                (getWidth() - getPaddingLeft() - getPaddingRight() - (itemCount - 1) * spacing) / Math.max(1, itemCount));
        int left = (getWidth() - itemCount * size - (itemCount - 1) * spacing) / 2;
        int top = (getHeight() - size) / 2;
        CharSequence text = getText() == null ? "" : getText();
        textPaint.setColor(getCurrentTextColor());
        textPaint.setTextSize(getTextSize());
        for (int i = 0; i < itemCount; i++) {
            int x = left + i * (size + spacing);
            if (itemBackground != null) {
                itemBackground.setBounds(x, top, x + size, top + size);
                itemBackground.draw(canvas);
            }
            if (i < text.length()) {
                String shown = maskingChar != null ? maskingChar : String.valueOf(text.charAt(i));
                canvas.drawText(shown, x + size / 2f, top + size / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            }
        }
    }
}
