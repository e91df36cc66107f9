package nl.galmefen.KNMG.pulltorefresh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.galmefen.KNMG.R;
import nl.galmefen.KNMG.pulltorefresh.PullToRefreshBase.Mode;
import nl.galmefen.KNMG.pulltorefresh.PullToRefreshBase.State;

/**
 * The pull rules that the article and message job tests don't reach (the threshold, an end not reached or not
 * allowed, BOTH pulled from the start), on the widgets as the app's layouts inflate them, driven by touch events.
 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final float dp = activity.getResources().getDisplayMetrics().density;
    private final List<String> heard = new ArrayList<>();

    @Test
    public void scrollViewRespondsOnlyAtEndsItsModeAllowsAndReachedAndRefreshesBeyondTheThreshold() {
        PullToRefreshScrollView view = (PullToRefreshScrollView) show(R.layout.article_view, R.id.pull_refresh_scrollview);
        listen(view);

        // at the top the end isn't reached, and the start isn't allowed
        pull(view, false, -200);
        pull(view, false, 200);
        assertEquals(Arrays.asList(), heard);
        // at the bottom, let go short of the threshold: no refresh
        pull(view, true, -40);
        assertEquals(Arrays.asList("PULL_TO_REFRESH PULL_FROM_END"), heard);

        view.setMode(Mode.BOTH);
        heard.clear();
        pull(view, false, 200);
        assertEquals(Arrays.asList("PULL_TO_REFRESH PULL_FROM_START", "RELEASE_TO_REFRESH PULL_FROM_START",
                "refresh PULL_FROM_START"), heard);
    }

    @Test
    public void listIsNotPulledFromItsEnd() {
        PullToRefreshListView view = (PullToRefreshListView) show(R.layout.messages_view, R.id.message_list);
        listen(view);
        pull(view, true, -200);
        assertEquals(Arrays.asList(), heard);
    }

    private View show(int layout, int id) {
        activity.setContentView(layout);
        idle();
        return activity.findViewById(id);
    }

    private <T extends View> void listen(PullToRefreshBase<T> view) {
        view.setOnPullEventListener((v, state, direction) -> {
            if (state != State.RESET)
                heard.add(state + " " + direction);
        });
        view.setOnRefreshListener(v -> heard.add("refresh " + v.getCurrentMode()));
    }

    /** At the top or the bottom, a finger put down in the middle, moved by distanceDp in four steps, lifted. */
    private void pull(PullToRefreshBase<?> view, boolean fromBottom, int distanceDp) {
        view.getChildAt(0).scrollTo(0, fromBottom ? Integer.MAX_VALUE / 2 : 0);
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + distanceDp * dp * i / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y + distanceDp * dp, 0));
        // a touch stops what the inner view still flings (no frames run here to end it)
        view.dispatchTouchEvent(MotionEvent.obtain(t + 60, t + 60, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 60, t + 70, MotionEvent.ACTION_CANCEL, x, y, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
