/*
 * A text view that turns inline image tags into pictures. Every setText call, including text set
 * at inflation, goes through getTextWithImages. That method wraps the text in a Spannable and
 * replaces each tag with an ImageSpan whose square size equals the current line height. The
 * caller's buffer type is ignored, and the text is always stored as SPANNABLE.
 */
package fr.lordenix.spherecompagnon.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewWithImages extends AppCompatTextView {


    /**
     * One shared factory serves every instance; it only creates new Spannable objects and keeps no
     * per-view state.
     */
    private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

    public TextViewWithImages(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public TextViewWithImages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewWithImages(Context context) {
        super(context);
    }



    @Override
    public void setText(CharSequence text, BufferType type) {
        // Uses the line height as the image size, so with a 57 px line each icon gets 57×57 bounds
        // and lines up with the text.
        super.setText(getTextWithImages(getContext(), text, getLineHeight()), BufferType.SPANNABLE);
    }

    // Replaces every "[img src=name/]" tag with an ImageSpan of the drawable "name".
    private static boolean addImages(Context context, Spannable spannable, float imgSize) {
        // \Q…\E keeps the brackets literal; group 1 is the resource name, made only of letters,
        // digits and underscores.
        Pattern refImg = Pattern.compile("\\Q[img src=\\E([a-zA-Z0-9_]+?)\\Q/]\\E");
        boolean hasImages = false;
        Matcher matcher = refImg.matcher(spannable);
        while (matcher.find()) {
            boolean set = true;
            // ImageSpans lying wholly inside the tag are removed so the new one replaces them; one
            // reaching past the tag stops a new span for this match.
            for (ImageSpan span : spannable.getSpans(matcher.start(),matcher.end(), ImageSpan.class)) {
                if (spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end()) {
                    spannable.removeSpan(span);
                } else {
                    set = false;
                    break;
                }
            }
            String resName = spannable.subSequence(matcher.start(1),matcher.end(1)).toString().trim();
            // getIdentifier returns 0 when no drawable has that name, and getDrawable(0) then
            // throws Resources.NotFoundException.
            int id = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
            Drawable drawable = context.getResources().getDrawable(id);
            // The bounds are set before the span is created, so ImageSpan draws at this size
            // rather than the drawable's intrinsic size.
            drawable.setBounds(0, 0, (int)imgSize, (int)imgSize);
            if (set) {
                hasImages = true;
                spannable.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return hasImages;
    }

    /**
     * The text is always copied into a new Spannable, even when it contains no tags.
     */
    private static Spannable getTextWithImages(Context context, CharSequence text, float sizeInPx) {
        Spannable spannable = spannableFactory.newSpannable(text);
        addImages(context, spannable , sizeInPx);
        return spannable;
    }
}
