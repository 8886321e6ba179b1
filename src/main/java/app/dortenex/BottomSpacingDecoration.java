/*
 * Adds bottomSpace pixels under every row of a RecyclerView, the last one included, by setting
 * only the bottom offset; the other three sides stay at zero.
 */
package app.dortenex;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Leaves a fixed gap below every row. */
public class BottomSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int bottomSpace;

    public BottomSpacingDecoration(int bottomSpace) {
        this.bottomSpace = bottomSpace;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        outRect.bottom = bottomSpace;
    }
}
