/*
 * Builds text dumps of what a test sees on screen, for use in test output. dump walks the view
 * hierarchy depth first and writes one line per view: short class name, id name, laid-out size,
 * text or hint, description, and checked and enabled state. A view that is not VISIBLE, or that
 * sits below the root with no visible rectangle, is dropped along with its whole subtree.
 * fragments walks the support fragment manager and then each fragment's child manager with the
 * same indentation and on-screen rule. Each public call builds its own StringBuilder, so no state
 * is shared between calls.
 */
package com.quadazo.brambleton;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

/** Prints what is on screen: the visible views (id names, texts, descriptions) and the visible support fragments. */
final class ViewTree {

    private ViewTree() {
    }

    /** The visible part of the tree under root, one view a line, indented by depth. */
    static String dump(View root) {
        StringBuilder out = new StringBuilder();
        // The root starts at depth 1, so every line is indented at least two spaces, and depth 1
        // exempts the root from the on-screen check.
        dump(root, 1, out);
        return out.toString();
    }

    private static void dump(View view, int depth, StringBuilder out) {
        // Returning before anything is appended also drops the subtree, because the recursion into
        // children comes later.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // off screen (a ViewPager's other pages, rows scrolled away) or clipped away by a parent
        if (depth > 1 && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        indent(out, depth);
        out.append(shortName(view.getClass()));
        String id = idName(view.getResources(), view.getId());
        if (id != null) {
            out.append(" #").append(id);
        }
        // These are the laid-out width and height in pixels, for example " [1080x210]", and both
        // read 0 before the first layout pass.
        out.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text wins over hint, so an empty field with a hint prints hint="..." and a filled
            // field prints only its text.
            if (text.getText().length() > 0) {
                out.append(" \"").append(oneLine(text.getText())).append('"');
            } else if (text.getHint() != null && text.getHint().length() > 0) {
                out.append(" hint=\"").append(oneLine(text.getHint())).append('"');
            }
        }
        if (view.getContentDescription() != null && view.getContentDescription().length() > 0) {
            out.append(" desc=\"").append(oneLine(view.getContentDescription())).append('"');
        }
        // Both states are printed, so an unchecked box is still marked rather than left silent.
        if (view instanceof Checkable) {
            out.append(((Checkable) view).isChecked() ? " (checked)" : " (unchecked)");
        }
        if (!view.isEnabled()) {
            out.append(" (disabled)");
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children follow in child-index order, one level deeper, so each gets two more spaces
            // of indent than its parent.
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    /** The added, visible support fragments of the activity and their child fragments. */
    static String fragments(Activity activity) {
        StringBuilder out = new StringBuilder();
        // Only a FragmentActivity has a support fragment manager, so any other activity yields an
        // empty string.
        if (activity instanceof FragmentActivity) {
            fragments(((FragmentActivity) activity).getSupportFragmentManager(), 1, out);
        }
        return out.toString();
    }

    private static void fragments(FragmentManager manager, int depth, StringBuilder out) {
        for (Fragment fragment : manager.getFragments()) {
            // Null slots are skipped, and the fragment's view is read only after isVisible has
            // passed, which requires an attached view.
            if (fragment == null || !fragment.isVisible()
                    || !fragment.getView().getGlobalVisibleRect(new Rect())) {
                continue;
            }
            indent(out, depth);
            out.append(fragment.getClass().getName());
            if (fragment.getTag() != null) {
                out.append(" tag=").append(fragment.getTag());
            }
            out.append('\n');
            // A skipped fragment's children are never reached, because continue comes before this
            // recursion.
            fragments(fragment.getChildFragmentManager(), depth + 1, out);
        }
    }

    /** "name" for an id of the app, "android:name" for a framework or library id, null for none. */
    static String idName(Resources resources, int id) {
        // View.NO_ID is -1, and 0 is treated the same way, so both give no id text.
        if (id == View.NO_ID || id == 0) {
            return null;
        }
        try {
            String pkg = resources.getResourcePackageName(id);
            String name = resources.getResourceEntryName(id);
            // Only package "android" gets the prefix, so android.R.id.content prints
            // "android:content", while an id from any other package prints its bare entry name.
            return "android".equals(pkg) ? "android:" + name : name;
        } catch (Resources.NotFoundException e) {
            // Ids that are not resources, such as ones generated at runtime, print as hex, for
            // example "0x1" for id 1.
            return "0x" + Integer.toHexString(id);
        }
    }

    private static String shortName(Class<?> type) {
        String name = type.getName();
        String[] common = {"android.widget.", "android.view.", "android.support.v7.widget.",
                "android.support.v4.widget.", "android.support.design.widget.", "com.android.internal.policy."};
        // The first matching prefix wins, so android.support.v7.widget.RecyclerView prints as
        // RecyclerView, while app classes keep their full name.
        for (String prefix : common) {
            if (name.startsWith(prefix)) {
                return name.substring(prefix.length());
            }
        }
        return name;
    }

    private static String oneLine(CharSequence text) {
        // A newline becomes the two characters backslash and n, so a multi-line text still fits on
        // its view's single line.
        String s = text.toString().replace("\n", "\\n");
        // Text over 120 characters keeps its first 117 and gains "...", giving exactly 120. A
        // 200-character label therefore prints as 117 characters plus the dots.
        return s.length() > 120 ? s.substring(0, 117) + "..." : s;
    }

    private static void indent(StringBuilder out, int depth) {
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
    }
}
