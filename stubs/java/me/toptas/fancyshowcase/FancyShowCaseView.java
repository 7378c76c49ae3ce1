// Stand-in for the show-case library (me.toptas.fancyshowcase), which no registry serves: a dimmed
// overlay on the activity with a frame around the focused view and the title beside it, dismissed
// by a tap. Only the members the app calls.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FancyShowCaseView extends FrameLayout {

    private final Activity activity;
    private final View focusView;
    private final FocusShape focusShape;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView titleView;
    private Runnable onDismiss;

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        activity = builder.activity;
        focusView = builder.focusView;
        focusShape = builder.focusShape;
        setFitsSystemWindows(builder.fitSystemWindows);
        setWillNotDraw(false);
        setBackgroundColor(0xB0000000);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(6);
        framePaint.setColor(Color.WHITE);

        titleView = new TextView(builder.activity);
        if (builder.titleStyle != 0) {
            titleView.setTextAppearance(builder.activity, builder.titleStyle);
        } else {
            titleView.setTextColor(Color.WHITE);
        }
        titleView.setText(builder.title);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, builder.titleGravity);
        addView(titleView, params);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    /** Adds the overlay on top of the activity's content. */
    public void show() {
        // The overlay is added to the activity's content frame with no animation, whereas the
        // library attaches it to the window's decor view.
        ViewGroup root = activity.findViewById(android.R.id.content);
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Removes the overlay; a queue then shows its next view. */
    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (onDismiss != null) {
            onDismiss.run();
        }
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public View getFocusView() {
        return focusView;
    }

    void setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (focusView == null) {
            return;
        }
        // Only a white outline is drawn around the focused view, which stays under the dimmed
        // background, whereas the library cuts a clear hole in the overlay over that view.
        Rect frame = new Rect();
        focusView.getGlobalVisibleRect(frame);
        int[] origin = new int[2];
        getLocationInWindow(origin);
        frame.offset(-origin[0], -origin[1]);
        if (focusShape == FocusShape.ROUNDED_RECTANGLE) {
            canvas.drawRoundRect(new RectF(frame), 16, 16, framePaint);
        } else {
            canvas.drawCircle(frame.exactCenterX(), frame.exactCenterY(), Math.max(frame.width(), frame.height()) / 2f, framePaint);
        }
    }

    public static class Builder {
        private final Activity activity;
        private boolean fitSystemWindows;
        private View focusView;
        private FocusShape focusShape = FocusShape.CIRCLE;
        private String title = "";
        private int titleStyle;
        private int titleGravity = android.view.Gravity.CENTER;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder fitSystemWindows(boolean fitSystemWindows) {
            this.fitSystemWindows = fitSystemWindows;
            return this;
        }

        public Builder focusOn(View view) {
            focusView = view;
            return this;
        }

        public Builder focusShape(FocusShape shape) {
            focusShape = shape;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleStyle(int style, int gravity) {
            titleStyle = style;
            titleGravity = gravity;
            return this;
        }

        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}
