/*
 * Draws the widget face onto a canvas: a black disc, a smaller disc colored by battery level, the
 * level as bold centered digits, and the current HH:MM below it. The drawing area given to the
 * constructor sets the circle's center. Its diameter is the shorter side of that area.
 */
package beldevel.com.uniwidget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class UniWidgetDrawer {

    private int left = 0;
    private int top = 0;
    private int right = 0;
    private int bottom = 0;

    public UniWidgetDrawer(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public void doDraw(Canvas canvas, int batteryPercent, Bitmap bitmap) {
        int canvasWidth = this.right - this.left;
        int canvasHeight = this.bottom - this.top;
        // For a 1080 by 1080 area the diameter is 1080, the center is (540, 540) and the radius is
        // 540. The inner colored disc then has radius 432.
        int drawingCircleDiameter = canvasWidth >= canvasHeight ? canvasHeight : canvasWidth;

        float drawingCircleCenterX = this.right - (this.right - this.left) / 2f;
        float drawingCircleCenterY = this.top + (this.bottom - this.top) / 2f;
        float drawingCircleRadius = drawingCircleDiameter / 2f;

        Paint paint = new Paint();

        paint.setColor(Color.BLACK);
        // The Circle itself
        canvas.drawCircle(drawingCircleCenterX, drawingCircleCenterY, drawingCircleRadius, paint);

        // Interior of the percentage circle
        paint.setColor(getPercentColor(batteryPercent));
        canvas.drawCircle(drawingCircleCenterX, drawingCircleCenterY, drawingCircleRadius * .8f, paint);

        // percentage
        String percentageText = String.valueOf(batteryPercent);
        float drawingCircleDiameterMapped2Textsize = drawingCircleRadius * 2f;
        float factorOfCircleDiameterToTextsize = 0.4f;
        float percentageTextSize = drawingCircleDiameterMapped2Textsize * factorOfCircleDiameterToTextsize;
        float textPerspectiveCorrector = 0.25f;
        // In the 1080 example the text size is 432 at 100 percent, with the baseline at 540 + 540
        // * 0.25 = 675. Below 100 it becomes 604.8, with the baseline at 540 + 540 * 0.32 = 712.8.
        // The offset scales with the center's y coordinate, not with the radius.
        if (batteryPercent < 100) {
            // fewer digits, so a larger text
            percentageTextSize *= 1.4f;
            textPerspectiveCorrector = 0.32f;
        }
        paint.setTextSize(percentageTextSize);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(percentageText,
            drawingCircleCenterX, drawingCircleCenterY + drawingCircleCenterY * textPerspectiveCorrector, paint);

        // Time HH:MM
        paint.setTextSize(drawingCircleDiameterMapped2Textsize * 0.15f);
        paint.setTypeface(Typeface.DEFAULT);
        // The clock text is 0.15 of the diameter, 162 in the example, with its baseline at 540 +
        // 540 - 189 = 891.
        canvas.drawText(getHHMM(), drawingCircleCenterX, drawingCircleCenterY + drawingCircleCenterY
            - (drawingCircleRadius * 0.35f), paint);
    }

    private String getHHMM() {
        long timeStarted = System.currentTimeMillis();
        String sHH, sMM, sSS, resultTime;
        Calendar cal = new GregorianCalendar();
        cal.setTimeInMillis(timeStarted);

        int iHH = cal.get(Calendar.HOUR_OF_DAY);
        int iMM = cal.get(Calendar.MINUTE);
        int iSS = cal.get(Calendar.SECOND);

        // Values below 10 get a leading zero, so 9:05 becomes 09:05; only hours and minutes go
        // into the result.
        sHH = (iHH < 10) ? ("0" + String.valueOf(iHH)) : String.valueOf(iHH);
        sMM = (iMM < 10) ? ("0" + String.valueOf(iMM)) : String.valueOf(iMM);
        sSS = (iSS < 10) ? ("0" + String.valueOf(iSS)) : String.valueOf(iSS);

        resultTime = sHH + ":" + sMM;
        return resultTime;
    }

    /**
     * Each band excludes its lower bound: 76 and above is green, 51 to 75 yellow, 26 to 50 orange,
     * 0 to 25 red, and any negative value white.
     */
    private int getPercentColor(int batteryPercent) {
        if (batteryPercent > 75) {
            return Color.rgb(34, 177, 76);
        }
        if (batteryPercent > 50) {
            return Color.rgb(255, 242, 0);
        }
        if (batteryPercent > 25) {
            return Color.rgb(255, 127, 39);
        }
        if (batteryPercent >= 0) {
            return Color.rgb(237, 28, 36);
        }
        return Color.WHITE;
    }
}
