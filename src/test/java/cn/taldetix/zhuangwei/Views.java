package cn.taldetix.zhuangwei;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/** Finds views the screens build in code. */
final class Views {
    private Views() {}

    /** The first view of the class under root whose text starts with text (any text when null). */
    static <T extends View> T find(View root, Class<T> c, String text) {
        if (c.isInstance(root) && (text == null || ((TextView) root).getText().toString().startsWith(text))) return c.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), c, text);
                if (t != null) return t;
            }
        return null;
    }

    /** The number input of a grid cell whose label starts with label. */
    static EditText cell(View root, String label) {
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            if (g.getChildCount() == 2 && g.getChildAt(1) instanceof EditText && g.getChildAt(0) instanceof TextView
                    && ((TextView) g.getChildAt(0)).getText().toString().startsWith(label)) return (EditText) g.getChildAt(1);
            for (int i = 0; i < g.getChildCount(); i++) { EditText e = cell(g.getChildAt(i), label); if (e != null) return e; }
        }
        return null;
    }

    /** FormActivity's input drawn after the label of a field ("* " of required fields left off). */
    static View field(FormActivity a, String label) {
        ViewGroup box = a.findViewById(R.id.fFields);
        for (int i = 0; i < box.getChildCount() - 1; i++) {
            View v = box.getChildAt(i);
            if (v instanceof TextView && !(v instanceof EditText)
                    && ((TextView) v).getText().toString().replace("* ", "").startsWith(label)) return box.getChildAt(i + 1);
        }
        throw new AssertionError("no field " + label);
    }
}
