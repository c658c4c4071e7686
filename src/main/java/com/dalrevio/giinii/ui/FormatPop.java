/*
 * A popup anchored at the bottom of the screen, offering two choices that both open VideoActivity;
 * the second choice also passes "isNorml" as false. Tapping cancel or the outer layout only closes
 * it. The constructor inflates the layout, sets up the window through setPop and wires the
 * listeners. show() dims the host activity window to half alpha before showing the popup, and the
 * dismiss listener sets it back to full. Because every way of closing goes through dismiss, the
 * dimming is always undone. The context must be an Activity, since its window is read here.
 */
package com.dalrevio.giinii.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrevio.giinii.R;

public class FormatPop extends PopupWindow {

    private Context context;
    private View popView , relayView;
    private TextView form_one , form_two , format_cancel ;
    private RelativeLayout relayout;
    /**
     * The host activity's window, whose alpha show() lowers and the dismiss listener restores.
     */
    private Window window;

    public FormatPop(final Context context ,  View view  ) {

        super(context);
        this.relayView = view;
        this.context = context;
        
        // The cast throws ClassCastException if the popup is built from a non-Activity context,
        // such as an application context.
        Activity activity = (Activity) context;
        window = activity.getWindow();
        
        popView =  LayoutInflater.from(context).inflate(R.layout.layout_format, null);

        form_one =  (TextView) popView.findViewById(R.id.form_one);
        form_two =  (TextView) popView.findViewById(R.id.form_two);
        format_cancel =  (TextView) popView.findViewById(R.id.format_cancel);
        relayout =  (RelativeLayout) popView.findViewById(R.id.relayout);

        setPop();

        // A tap on this layout closes the popup without starting anything.
        relayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        form_one.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // No extra is put here, so VideoActivity falls back to its own default for
                // "isNorml".
                Intent intent = new Intent(context , VideoActivity.class);
                context.startActivity(intent);
                dismiss();
            }
        });

        form_two.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context , VideoActivity.class);
                intent.putExtra("isNorml", false);
                context.startActivity(intent);
                dismiss();
            }
        });

        format_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // This runs on every dismiss, including a choice, cancel, an outside tap or the back key,
        // so the window never stays dimmed.
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.alpha = 1f;
                window.setAttributes(lp);
            }
        });
    }

    private void setPop() {

        setOutsideTouchable(true);
        setContentView(popView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        // A ColorDrawable with no color set is fully transparent. Giving the popup any background,
        // together with outside-touchable and focusable, lets outside taps and the back key
        // dismiss it on older Android releases.
        ColorDrawable dw = new ColorDrawable();
        setBackgroundDrawable(dw);
    }

    public void show() {
        // 此处用于显示popupwindow
        WindowManager.LayoutParams lp = window.getAttributes();
        // This dims the activity behind the popup to half opacity until the dismiss listener
        // resets it.
        lp.alpha = 0.5f;
        window.setAttributes(lp);
        // relayView only supplies the window token here. With bottom gravity and zero offsets, the
        // popup sits at the bottom edge, centred horizontally.
        showAtLocation(relayView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
}
