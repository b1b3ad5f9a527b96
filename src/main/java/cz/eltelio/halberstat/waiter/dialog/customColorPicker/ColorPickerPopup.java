/*
 * Builds a modal popup in code, with no layout file, around a ColorPickerView. The caller builds
 * it through Builder with an initial colour and calls show with an anchor view and an observer.
 * While the user drags, the picker passes each new colour to every subscriber: the caller's
 * observer and the preview strip. Only the OK button turns the current colour into a final choice.
 * The picker keeps the touch position as fractions fx and fy. colorAt maps them to the same colour
 * that the two layered gradients paint, and the constructor maps the initial colour back to a
 * marker position.
 */
package cz.eltelio.halberstat.waiter.dialog.customColorPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cz.eltelio.halberstat.waiter.tool.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup window for choosing a custom colour: an area with hues (horizontally) and lightness (vertically,
 * white at the top, full colour in the middle, black at the bottom), a preview of the chosen colour
 * and the OK / Cancel buttons. OK passes the colour to ColorPickerObserver.onColorPicked.
 */
public class ColorPickerPopup {

    /**
     * These are copied from the Builder and used on each show call. popupWindow is replaced every
     * time show runs.
     */
    private final Context context;
    private final int initialColor;
    private PopupWindow popupWindow;

    private ColorPickerPopup(Builder builder) {
        context = builder.context;
        initialColor = builder.initialColor;
    }

    public void show(View parent, final ColorPickerObserver observer) {
        int pad = CommonUtils.dpToPx(context, 8);

        final ColorPickerView picker = new ColorPickerView(context, initialColor);
        // The caller's observer is subscribed directly, so its onColor runs on every drag step,
        // before and independent of OK.
        picker.subscribe(observer);

        final View preview = new View(context);
        // The preview starts with the initial colour, forced to full opacity in the picker's
        // constructor, until the first touch changes it.
        preview.setBackgroundColor(picker.getColor());
        picker.subscribe(new ColorObserver() {
            @Override
            public void onColor(int color, boolean fromUser) {
                preview.setBackgroundColor(color);
            }
        });

        Button btCancel = new Button(context);
        btCancel.setText("Zrušit");
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only dismisses, so onColorPicked never runs and the colours already sent
                // through onColor are all the caller has seen.
                popupWindow.dismiss();
            }
        });
        Button btOk = new Button(context);
        btOk.setText("OK");
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // popupWindow is assigned below, before the window is shown, so it is set by the
                // time either button can be clicked.
                popupWindow.dismiss();
                observer.onColorPicked(picker.getColor());
            }
        });

        LinearLayout buttons = new LinearLayout(context);
        // A width of 0 with weight 1 on each button splits the row into two equal halves.
        buttons.addView(btCancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(btOk, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.DKGRAY);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(picker, new LinearLayout.LayoutParams(CommonUtils.dpToPx(context, 280), CommonUtils.dpToPx(context, 200)));
        LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(context, 32));
        previewParams.setMargins(0, pad, 0, pad);
        layout.addView(preview, previewParams);
        layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The window wraps its content and is created focusable.
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    public static class Builder {

        private final Context context;
        /**
         * White unless initialColor is called.
         */
        private int initialColor = Color.WHITE;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder initialColor(int color) {
            initialColor = color;
            return this;
        }

        public ColorPickerPopup build() {
            return new ColorPickerPopup(this);
        }
    }

    /**
     * Observer of the choice: onColor gets every change while dragging, onColorPicked the colour
     * confirmed with the OK button.
     */
    public abstract static class ColorPickerObserver implements ColorObserver {

        public abstract void onColorPicked(int color);
    }

    /**
     * The colour picking area; the colour is given by the touch position (fx, fy in the range 0..1).
     */
    static class ColorPickerView extends View implements ColorObservable {

        /**
         * Red appears at both ends, so the six 60-degree segments run across the full width and
         * wrap back to red. This matches colorAt, where fx 0 and fx 1 both give red.
         */
        private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

        private final List<ColorObserver> observers = new ArrayList<>();
        private final Paint huePaint = new Paint();
        private final Paint shadePaint = new Paint();
        private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int color;
        /**
         * These are fractions of the view's width and height in the range 0 to 1. They are kept
         * instead of pixels so the marker stays in place after a resize.
         */
        private float fx, fy;

        ColorPickerView(Context context, int initialColor) {
            super(context);
            // OR-ing with 0xFF000000 makes the colour fully opaque, like every colour that colorAt
            // returns.
            color = initialColor | 0xFF000000;
            // marker position for the initial colour (the nearest point of the area)
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            fx = hsv[0] / 360f;
            // A colour lighter than it is dark goes into the upper (white) half at saturation/2;
            // otherwise it goes into the lower half at 0.5 plus its darkness/2. For example, pink
            // (s 0.5, v 1) gives 0.25, pure red (s 1, v 1) gives 0.5, white gives 0 and black
            // gives 1.
            fy = (1 - hsv[2] < 1 - hsv[1]) ? hsv[1] / 2 : 0.5f + (1 - hsv[2]) / 2;
            markerPaint.setStyle(Paint.Style.STROKE);
            markerPaint.setStrokeWidth(CommonUtils.dpToPx(context, 2));
            markerPaint.setColor(Color.GRAY);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Gradients are given in pixels, so both are rebuilt whenever the size changes.
            huePaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
            // The two stops at 0.5 switch from transparent white to transparent black with no
            // blend between them. The middle row therefore shows the pure hue, and above and below
            // it the colour blends linearly towards white or black, as mix does.
            shadePaint.setShader(new LinearGradient(0, 0, 0, h, new int[]{Color.WHITE, 0x00FFFFFF, 0x00000000, Color.BLACK},
                    new float[]{0f, 0.5f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), huePaint);
            canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
            canvas.drawCircle(fx * getWidth(), fy * getHeight(), CommonUtils.dpToPx(getContext(), 8), markerPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Before layout the size is 0, and dividing by it below would give NaN or Infinity.
            if (getWidth() == 0 || getHeight() == 0) {
                return false;
            }
            // This stops a scrolling parent from taking over a drag that is meant for the picker.
            getParent().requestDisallowInterceptTouchEvent(true);
            // Clamping means that dragging past an edge keeps the edge colour instead of running
            // off the area.
            fx = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
            fy = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
            color = colorAt(fx, fy);
            invalidate();
            // Iterating over a copy lets an observer subscribe or unsubscribe during the callback
            // without a ConcurrentModificationException.
            for (ColorObserver observer : new ArrayList<>(observers)) {
                observer.onColor(color, true);
            }
            return true;
        }

        /**
         * The same colour the area draws: the hue given by fx, mixed with white in the upper half
         * and with black in the lower half.
         */
        static int colorAt(float fx, float fy) {
            // Saturation and value are fixed at 1. The hue is capped just below 360, so fx 1 gives
            // a red from the end of the range.
            int hue = Color.HSVToColor(new float[]{Math.min(fx * 360f, 359.9f), 1f, 1f});
            if (fy < 0.5f) {
                // For example, fx 0 and fy 0.25 give mix(white, red, 0.5) = rgb(255, 128, 128).
                return mix(Color.WHITE, hue, fy * 2);
            }
            // For example, fx 0 and fy 0.75 give mix(red, black, 0.5) = rgb(128, 0, 0).
            return mix(hue, Color.BLACK, (fy - 0.5f) * 2);
        }

        /**
         * This blends each channel linearly, where t 0 gives from and t 1 gives to. Each channel
         * is rounded, and alpha is dropped, so the result is opaque.
         */
        private static int mix(int from, int to, float t) {
            return Color.rgb(Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t),
                    Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t),
                    Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t));
        }

        @Override
        public int getColor() {
            return color;
        }

        @Override
        public void subscribe(ColorObserver observer) {
            observers.add(observer);
        }

        @Override
        public void unsubscribe(ColorObserver observer) {
            observers.remove(observer);
        }
    }
}
