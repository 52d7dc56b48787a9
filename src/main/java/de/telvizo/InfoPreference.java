/*
 * Dialog preference that shows the layout named by the optional useSubLayout attribute, with an OK
 * button only and no icon.
 */
package de.telvizo;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class InfoPreference extends DialogPreference {
	public InfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.InfoPreference);
		int layout = a.getResourceId(R.styleable.InfoPreference_useSubLayout, -1);
		a.recycle();
		// -1 marks the attribute as absent, which keeps the default dialog layout.
		if (layout != -1) {
			setDialogLayoutResource(layout);
		}
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(null);
		setDialogIcon(null);
	}
}
