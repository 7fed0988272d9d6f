package app.core;

import android.view.View;

public interface ViewPredicate {
    boolean acceptView(View view);
}
