/*
 * Replacement of the ViewFlow library's org.taptwo.android.widget.ViewFlow: only what the app uses,
 * the ViewSwitchListener interface (HomeNewActivity declares one; no ViewFlow view is in the app).
 */
package org.taptwo.android.widget;

import android.view.View;

public class ViewFlow {

	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}
}
