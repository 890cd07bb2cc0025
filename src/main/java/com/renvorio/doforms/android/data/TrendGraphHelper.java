/*
 * Turns trend data into a chart. parseTrends reads a JSON object keyed by index into Sample
 * objects, and createGraph draws such samples plus a current prior value as a square bitmap.
 * createGraph starts from the instance's minValue and maxValue, widens that range with the prior,
 * and picks a grid step from the smallest gap between values. It then draws labelled horizontal
 * grid lines and a blue polyline, with the last sample at the left and index 0 next to the prior,
 * which is the final point. formatDouble turns the parsed diff figures into short strings.
 */
package com.renvorio.doforms.android.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.renvorio.doforms.android.R;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class TrendGraphHelper
{
    /**
     * createGraph copies this bound and widens the copy with the input prior, leaving the field
     * itself unchanged.
     */
    public double minValue = Integer.MAX_VALUE;

    public double maxValue = Integer.MIN_VALUE;

    public String label;

    public int count;

    public final Object lock = new Object();

    /**
     * Prints d without trailing zeros or an exponent: 2.50 gives "2.5", and 100.0 gives "100"
     * because stripTrailingZeros yields 1E+2 and toPlainString expands it. Zero takes its own
     * branch so it prints as "0" rather than as a scaled zero.
     */
    public static String formatDouble(double d)
    {        
        BigDecimal bd = BigDecimal.valueOf(d);
        if (bd.signum() == 0) 
        {
            bd = new BigDecimal(BigInteger.ZERO, 0);
        }
        else
        {
            bd = bd.stripTrailingZeros();
        }
        String text = bd.toPlainString();
        String dot0 = ".0";
        if (text.endsWith(dot0))
        {
            text = text.replace(dot0, "");
        }
        return text;
    }

    /**
     * Returns null when there are no samples or the width is zero, and otherwise a _width by
     * _width RGB_565 bitmap. A value v maps to y = _width - padding - (v - min) * scale, so larger
     * values sit higher. Every point is then lifted by half the text height to line up with its
     * grid line.
     */
    public final Bitmap createGraph(final int _width, final Sample[] _samples, final Resources _res,
            final double _inputPrior)
    {
        final int length = _samples == null ? 0 : _samples.length;
        if (length == 0 || _width == 0)
        {
            return null;
        }
        final int padding = 20;
        final int size = _width - 2 * padding;
        Bitmap bitmap = Bitmap.createBitmap(_width, _width, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        double maxPrior = maxValue;
        double minPrior = minValue;
        if (_inputPrior < minPrior)
            minPrior = _inputPrior;
        if (_inputPrior > maxPrior)
            maxPrior = _inputPrior;
        double step = 0;
        if (_samples.length != 0)
        {
            // Copies the samples and adds one extra Sample holding the prior, so the gap search
            // below also sees the prior's distance to its neighbours. Arrays.sort uses Sample's
            // natural ordering.
            Sample[] sortedSamples = new Sample[_samples.length + 1];
            System.arraycopy(_samples, 0, sortedSamples, 0, _samples.length);
            sortedSamples[sortedSamples.length - 1] = new Sample(this);
            sortedSamples[sortedSamples.length - 1].recordValue(_inputPrior);
            Arrays.sort(sortedSamples);

            // step becomes the smallest strictly positive gap between neighbours, and equal values
            // are skipped. Example: values 3, 5, 5, 6 give gaps 2, 0 and 1, so step is 1. When all
            // values are equal, no gap is positive and step falls back to 1.
            double withEqual = 0.0;
            for (int i = 0; i < sortedSamples.length - 1; i++)
            {
                double margin = sortedSamples[i + 1].value - sortedSamples[i].value;
                if (margin > withEqual)
                {
                    if (step == 0 || step > margin)
                    {
                        step = margin;
                    }
                }
            }
            if (step == 0)
                step = 1;
        }
        step = TrendManager.Graph.normalize(step);

        double min2label = TrendManager.Graph.normalize(minPrior, step, -2);

        Log.d("TrendManager",
                String.format("createGraph - step:%1$f min:%2$f minPrior:%3$f maxPrior:%4$f", step,
                        min2label, minPrior, maxPrior));

        double min = min2label;
        while (min >= minPrior) /*
                                 * make sure starts with well known label as min,
                                 * not prior less than min
                                 */
        {
            min -= step;
        }

        // max here is the span from the grid start to the highest value, and rowNum counts the
        // rows it needs. Example: min 0, maxPrior 25 and step 2 give 12 (truncated) + 1 = 13 rows.
        // That reaches the limit of 11 and forces a coarser step of about span / 10.
        double max = maxPrior - min;
        int rowNum = (int) (max / step) + 1;
        int limit = 11;
        if (rowNum >= limit)
        {

            Log.d("TrendManager", "rowNum:" + rowNum + " step:" + step);
            step = TrendManager.Graph.normalize(max / (limit - 1), 0, 0);
            min = TrendManager.Graph.normalize(minPrior, step, -2);

            while (min >= minPrior) /*
                                     * make sure starts with well known label as
                                     * min, not prior less than min
                                     */
            {
                min -= step;
            }
        }

        // Adds one fractional digit per factor of ten that the step is below 1. Example: step 0.05
        // passes the loop at 0.05 and at 0.5, giving "#.##". Steps of 1 or more show integers
        // only.
        String format = "#";
        if (step < 1)
        {
            format = "#.";
            for (double i = step; i < 1; i *= 10)
            {
                format = android.device.StringHelpers.suffixed(format, "#");
            }
        }

        // df formats the drawn labels in the default locale. The US-symbol formatter below rounds
        // the step to the label precision so Double.parseDouble, which accepts only a dot
        // separator, can read it back as the grid spacing.
        NumberFormat df = new DecimalFormat(format);

        double max2label = Double.parseDouble(
                new DecimalFormat(format, new DecimalFormatSymbols(Locale.US)).format(step));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(_res.getDimensionPixelSize(R.dimen.trend_text_size));
        paint.setColor(Color.BLACK);
        int textHeight = (int) paint.getTextSize();

        // This loop has an empty body and only advances max to the first grid value above
        // maxPrior, stopping after limit rows. Example: min 0, spacing 5 and maxPrior 12 step
        // through 0, 5 and 10 and end at 15.
        max = min;
        for (int i = 0; i < limit && max <= maxPrior; ++i, max = min + i * max2label)
        {
            ;
        }
        // x0 leaves room for the value labels. interval splits the remaining width equally among
        // the samples using integer division, and scale maps min..max onto size pixels.
        int x0 = padding + textHeight * 2;
        int interval = (_width - 3 * padding - textHeight * 2) / _samples.length;
        double scale = size / (max - min);

        Log.d("TrendManager",
                "createGraph - max:" + max + " min:" + min + " step:" + max2label + " maxPrior:"
                        + maxPrior + " minPrior:" + minPrior);
        // Draws one label per grid spacing from min up to max, at full alpha, followed by a faint
        // grid line (alpha 0x46) half a text height above the label's baseline.
        for (double labelValue = min; labelValue <= max; labelValue += max2label)
        {
            int y = (int) (_width - padding - (labelValue - min) * scale);
            paint.setAlpha(255);
            canvas.drawText(df.format(labelValue), padding, y, paint);
            paint.setAlpha(0x46);
            y -= textHeight / 2;
            canvas.drawLine(x0, y, _width - padding, y, paint);
        }

        paint.setColor(Color.BLUE);
        // Runs from the last sample to the first, so the last index lands at the left and index 0
        // at the right. Each pass draws a dot and a segment to the next point rightward. For index
        // 0 that next point is the input prior, which gets a final dot.
        for (int i = _samples.length - 1; i >= 0; --i)
        {
            int x = x0 + padding + (_samples.length - 1 - i) * interval;
            int y = (int) (_width - padding - (_samples[i].value - min) * scale);
            int x1 = x + interval;
            int y1 = (int) (_width - padding - (i > 0 ? (_samples[i - 1].value - min)
                    : (_inputPrior - min)) * scale);
            y -= textHeight / 2;
            y1 -= textHeight / 2;
            canvas.drawCircle(x, y, 2, paint);
            canvas.drawLine(x, y, x1, y1, paint);

            if (i == 0)
            {
                canvas.drawCircle(x1, y1, 2, paint);
            }
        }

        return bitmap;
    }

    /* helpers */

    public final Sample parseTrend(final JSONObject _trend)
    {
        // Reads the keys date, prior, diff and diffPercen, in that order, and passes diff and
        // diffPercen through formatDouble into pattern and rawValue. A missing or mistyped key
        // stops the remaining fields from being set, and the partly filled Sample is still
        // returned.
        Sample s = new Sample(this);
        try
        {
            s.parseDate(_trend.getString("date"));
            s.recordValue(_trend.getDouble("prior"));
            s.pattern = formatDouble(_trend.getDouble("diff"));
            s.rawValue = formatDouble(_trend.getDouble("diffPercen"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Expects keys "0", "1" and so on, one fewer than the object's key count, each holding one
     * trend. A malformed outer object or a missing index discards everything and yields an empty
     * array, while a bad field inside one trend is absorbed by parseTrend.
     */
    public final Sample[] parseTrends(final String _jsonString)
    {
        Log.d("TrendManager", "Parsing trends from : " + _jsonString);
        Sample[] trends = null;
        JSONObject obj;
        try
        {
            obj = new JSONObject(_jsonString);
            trends = new Sample[obj.length()];
            for (int i = 0; i < obj.length(); ++i)
            {
                JSONObject trendObj = obj.getJSONObject("" + i);
                trends[i] = parseTrend(trendObj);
            }
        }
        catch (JSONException _e)
        {
            _e.printStackTrace();
            trends = new Sample[0];
        }
        return trends;
    }

}
