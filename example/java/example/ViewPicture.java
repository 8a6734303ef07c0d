// A plain stand-in for the renderer, which Robolectric's legacy graphics lack (see README).
package example;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A plain stand-in for the renderer, as Robolectric's legacy graphics draw no pixels: it paints a
 * window's visible views as their solid colours, buttons, check boxes and text into a PNG.
 */
final class ViewPicture {
    private ViewPicture() {
    }

    /**
     * Paints an ARGB image the window's size over black at alpha 0x99 (153 of 255, about 60%),
     * then writes a PNG.
     */
    static void save(View window, File png) throws IOException {
        // BufferedImage rejects a zero size, so a window not yet laid out still yields a 1x1
        // picture.
        BufferedImage image = new BufferedImage(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0, 0, 0, 0x99));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        // Every view is placed at its window location minus the window's own, so the picture's
        // corner is the window's corner.
        int[] origin = new int[2];
        window.getLocationInWindow(origin);
        draw(g, window, origin);
        g.dispose();
        ImageIO.write(image, "png", png);
    }

    private static void draw(Graphics2D g, View view, int[] origin) {
        // An invisible or gone view skips its whole subtree; parents paint before children, so
        // children cover them.
        if (view.getVisibility() != View.VISIBLE)
            return;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Example: a window at (0, 50) and a view at (10, 70) give x 10, y 20.
        int x = at[0] - origin[0], y = at[1] - origin[1], w = view.getWidth(), h = view.getHeight();

        // An ImageView shows its drawable rather than its background; only solid colours are
        // filled.
        Integer fill = colorOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground());
        if (fill != null) {
            g.setColor(new Color(fill, true));
            g.fillRect(x, y, w, h);
        }
        // Tested before Button because CompoundButton extends Button. A 48-pixel row gives a
        // 24-pixel box with top y + 12; checked adds a square inset 4.
        if (view instanceof CompoundButton) {
            int box = Math.min(h - 8, 24);
            int top = y + (h - box) / 2;
            g.setColor(Color.WHITE);
            g.fillRect(x + 4, top, box, box);
            g.setColor(new Color(0x1565C0));
            g.setStroke(new BasicStroke(2));
            g.drawRect(x + 4, top, box, box);
            if (((CompoundButton) view).isChecked())
                g.fillRect(x + 8, top + 4, box - 8, box - 8);
        } else if (view instanceof Button) {
            // Plain buttons get a rounded grey face, darker while pressed, inset 2 pixels with an
            // outline.
            g.setColor(view.isPressed() ? new Color(0xB0BEC5) : new Color(0xECEFF1));
            g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 8, 8);
            g.setColor(new Color(0x546E7A));
            g.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 8, 8);
        }
        if (view instanceof TextView)
            drawText(g, (TextView) view, x, y, w, h);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                draw(g, group.getChildAt(i), origin);
        }
    }

    /**
     * Wraps words greedily within the padded width and draws each line in Java2D's sans serif at
     * the view's text size, bold when the typeface is.
     */
    private static void drawText(Graphics2D g, TextView view, int x, int y, int w, int h) {
        g.setFont(new Font(Font.SANS_SERIF, view.getTypeface() != null && view.getTypeface().isBold() ? Font.BOLD : Font.PLAIN,
                Math.round(view.getTextSize())));
        boolean button = view instanceof Button && !(view instanceof CompoundButton);
        g.setColor(button ? new Color(0x263238) : new Color(view.getCurrentTextColor(), true));
        FontMetrics metrics = g.getFontMetrics();
        // Check-box text starts 36 pixels in: the box spans 4 to 28, leaving an 8-pixel gap.
        int left = x + view.getPaddingLeft() + (view instanceof CompoundButton ? 36 : 0);
        int right = x + w - view.getPaddingRight();
        List<String> lines = new ArrayList<>();
        for (String paragraph : view.getText().toString().split("\n")) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                // A line's first word is always kept, so an over-wide word overflows alone; an
                // empty paragraph adds an empty line.
                if (!line.isEmpty() && metrics.stringWidth(line + " " + word) > right - left) {
                    lines.add(line);
                    line = word;
                } else {
                    line = line.isEmpty() ? word : line + " " + word;
                }
            }
            lines.add(line);
        }
        // Plain-button text is centred vertically: height 48 with two 16-pixel lines gives top y +
        // 8.
        int top = button ? y + (h - lines.size() * metrics.getHeight()) / 2 : y + view.getPaddingTop();
        // Only right (or end) gravity moves lines; other gravities, centre included, start at the
        // left padding.
        int gravity = view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < lines.size(); i++) {
            int width = metrics.stringWidth(lines.get(i));
            int start = button ? x + (w - width) / 2 : gravity == Gravity.RIGHT ? right - width : left;
            g.drawString(lines.get(i), start, top + metrics.getAscent() + i * metrics.getHeight());
        }
    }

    /**
     * Null for bitmaps or gradients without one solid colour, leaving that view unfilled.
     */
    private static Integer colorOf(Drawable drawable) {
        if (drawable instanceof ColorDrawable)
            return ((ColorDrawable) drawable).getColor();
        if (drawable instanceof GradientDrawable && ((GradientDrawable) drawable).getColor() != null)
            return ((GradientDrawable) drawable).getColor().getDefaultColor();
        return null;
    }
}
