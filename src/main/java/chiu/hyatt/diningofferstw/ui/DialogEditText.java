/*
 * Builds a text field with an error row beneath it, in one of three layouts chosen by the
 * constructor. The first is a multi-line area with a hint, the second a title-and-value row with a
 * length limit and a bottom divider, and the third a title beside a grey field. Every constructor
 * adds llMain first and then calls addLLErr, so the error row sits under the field and llErr
 * exists for later calls. setError and setError2 show that row for non-empty text and hide it for
 * empty text, and setEnable recolours the field and hides the row when disabling.
 */
package chiu.hyatt.diningofferstw.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import chiu.hyatt.diningofferstw.R;
import chiu.hyatt.diningofferstw.model.C;
import chiu.hyatt.diningofferstw.model.HColor;

public class DialogEditText extends LinearLayout {
    public LinearLayout llMain,llErr;
    public EditText etContent;
    public TextView tvErr,tvTitle;
    private int radius = C.getDP(10);

    public DialogEditText(Context ctx,String hint,int height){
        super(ctx);
        setOrientation(LinearLayout.VERTICAL);

        llMain = UI.getVerticalLayout(ctx);

        etContent = UI.getEditText(ctx,"",16, Color.BLACK, Gravity.TOP
                    , C.getDP(10),0,0 , Color.parseColor("#f1f2f3"));
        etContent.setPadding(8,0,5,0);
        etContent.setSingleLine(false);
        etContent.setHint(hint);
        etContent.setHintTextColor(Color.GRAY);
        llMain.addView(etContent
                , UI.getMarginsParams(-1,height, C.getDP(10),C.getDP(10),C.getDP(10),C.getDP(10) ));

        addView(llMain,UI.MPWC);
        addLLErr(ctx);
    }

    /**
     * count is the maximum number of characters the LengthFilter allows. A non-focusable field
     * instead reports clicks to onClick, tagged with the title so one listener can tell fields
     * apart.
     */
    public DialogEditText(Context ctx,String title, String content, final int count,boolean enable,OnClickListener onClick){
        super(ctx);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);

        llMain = UI.getHorizontalLayout(ctx,new int[]{C.getDP(10),0,C.getDP(10),0});
        tvTitle = UI.getTextView(ctx,title,16, HColor.gray,Gravity.START);
        llMain.addView(tvTitle,UI.WCWC);

        etContent = UI.getEditText(ctx,content, Gravity.END, enable);
        etContent.setFilters(new InputFilter[] {new InputFilter.LengthFilter(count) });
        llMain.addView(etContent,UI.getAutoWidthParams(-2,1));

        addView(llMain,UI.MPWC);

        if(!etContent.isFocusable()){
            etContent.setTag(title);
            etContent.setOnClickListener(onClick);
        }

        // The error row is added before the divider, so it sits between the field and the line.
        // Its padding is set only afterwards because llErr does not exist before addLLErr runs.
        addLLErr(ctx);

        View vLine = UI.getView(ctx,HColor.gray);
        addView(vLine,UI.getMarginsParams(-1,1,0,0,0,0));

        llErr.setPadding(C.getDP(10),0,C.getDP(10),10);
    }

    public DialogEditText(Context ctx,String title, int[] padding){
        super(ctx);
        setOrientation(VERTICAL);
        // padding must hold at least four values, read as left, top, right, bottom.
        setPadding(padding[0],padding[1],padding[2],padding[3]);

        llMain = UI.getHorizontalLayout(ctx);

        // Titles longer than nine characters drop from size 16 to 14.
        tvTitle = UI.getTextView(ctx,title,title.length()>9 ? 14:16,Color.BLACK,Gravity.CENTER,new int[]{C.getDP(10),0,C.getDP(10),0});
        llMain.addView(tvTitle, UI.WCWC);

        etContent = UI.getEditText(ctx,"",16, Color.BLACK,Gravity.START
                , C.getDP(10),0,0 , Color.parseColor("#f1f2f3"));
        etContent.setPadding(C.getDP(6),C.getDP(10),C.getDP(8),0);
        llMain.addView(etContent, UI.getAutoWidthParams(C.getDP(40),1));

        addView(llMain,UI.MPWC);
        addLLErr(ctx);
    }

    private void addLLErr(Context ctx){
        llErr = UI.getVerticalLayout(ctx,new int[]{0,0,0,10});
        View v = UI.getView(ctx, HColor.primary);
        llErr.addView(v,UI.getMarginsParams(-1,1,0,0,0,0));

        LinearLayout llErr2 = UI.getHorizontalLayout(ctx);
        ImageView ivErr = UI.getImageView(ctx,R.drawable.ic_warning_black_24dp);
        ivErr.setColorFilter(HColor.primary);
        int iSize = C.getDP(16);
        llErr2.addView(ivErr,iSize,iSize);
        tvErr = UI.getTextView(ctx,"",12,HColor.primary,Gravity.START,new int[]{5,5,5,5});
        llErr2.addView(tvErr,UI.MPWC);
        llErr.addView(llErr2,UI.MPWC);
        llErr.setVisibility(GONE);

        addView(llErr,UI.MPWC);
    }

    /**
     * Disabled fields get a black fill with white text; enabled ones get the light grey fill with
     * black text.
     */
    public void setEnable(boolean enable){
        etContent.setEnabled(enable);
        etContent.setBackground(UI.getStrokeBackground(radius,0,0,enable?Color.parseColor("#f1f2f3"):Color.BLACK));
        etContent.setTextColor(enable?Color.BLACK:Color.WHITE);
        if(!enable) llErr.setVisibility(View.GONE);
    }

    /**
     * err must not be null, and an empty string hides the error row. Unlike setError2, this method
     * also re-enables the field.
     */
    public void setError(String err){
        tvErr.setText(err);
        llErr.setVisibility(err.length() > 0 ? View.VISIBLE : View.GONE );
        setEnable(true);
    }

    public void setError2(String err){
        tvErr.setText(err);
        llErr.setVisibility(err.length() > 0 ? View.VISIBLE : View.GONE );
    }
}
