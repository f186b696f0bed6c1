/*
 * Lays out a dialling-code label and a number field side by side, with the field taking the spare
 * width. setCc sets the label, while setText and getText touch only the number, and getText trims
 * it.
 */
package com.transsion.xuanniao.account.comm.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.transsion.xuanniao.account.R;

/**
 * A phone field: the country's dialling code before the number.
 */
public class PhoneInput extends LinearLayout {
    public final TextView cc;
    public final EditText number;

    public PhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        cc = new TextView(context);
        number = new EditText(context);
        number.setHint(R.string.xn_phone);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        addView(cc);
        // Zero width with weight 1 makes the field fill whatever width the label leaves.
        addView(number, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setCc(String code) {
        cc.setText(code);
    }

    public void setText(String text) {
        number.setText(text);
    }

    public String getText() {
        return number.getText().toString().trim();
    }
}
