/*
 * Stand-in for the design library's android.support.design.widget.FloatingActionButton, which no
 * registry here serves: it has no art here, so it is a plain button showing the word its layout gives.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FloatingActionButton extends Button {
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
