/*
 * Function0 that resumes loading the activity's items at the position after its stored index; for
 * example, index 2 calls loadItems(items, 3).
 */
package app.discovery;

import io.github.sayach.dshmobile.MainActivity;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class ReloadTask implements Function0 {
    public final MainActivity activity;
    public final ArrayList items;
    public final int index;

    public ReloadTask(MainActivity activity, ArrayList items, int index) {
        this.activity = activity;
        this.items = items;
        this.index = index;
    }

    @Override
    public final Object invoke() {
        int next = index + 1;
        ArrayList items = this.items;
        activity.loadItems(items, next);
        return Unit.INSTANCE;
    }
}
