// Stand-in for the Android device: runs MainActivity under Robolectric with the news sites'
// stand-in serving a folder (-Dfeeds=DIR, stubs/feeds by default), lets the downloads finish and
// prints what each of the four pages shows. Run it with: mvn test -Dtest=Start
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.unixsystems.R;
import com.unixsystems.android.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        NewsSites.start(new File(System.getProperty("feeds", "stubs/feeds")));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 4; i++) {
            Fragment page = page(activity, i);
            System.out.println("== " + page.getClass().getSimpleName());
            for (String card : screen(page))
                System.out.println(card);
        }
    }

    // Runs the main looper until no page's download thread is left.
    public static void settle() throws InterruptedException {
        // Unlike a device, which never waits, this returns only after three polls in a row, 20 ms
        // apart, find no thread with a com.brameza frame. It idles the main looper on each poll.
        for (int quiet = 0; quiet < 3; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet++;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
                for (StackTraceElement frame : stack)
                    if (frame.getClassName().startsWith("com.brameza"))
                        quiet = 0;
        }
    }

    // Selects page i of the pager and gives it once its downloads are in.
    public static Fragment page(MainActivity activity, int i) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(i);
        settle();
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
    }

    // Each card as "header | source | date | headline | body" (no header where it is hidden),
    // or the page's status text when the list is hidden.
    public static List<String> screen(Fragment page) {
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.recyclerview);
        List<String> shown = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE)
            shown.add(((TextView) page.getView().findViewById(R.id.loader)).getText().toString());
        else
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                // Every item is bound into a new holder instead of being read from laid-out rows,
                // so items that a device would have scrolled off screen are listed too.
                RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
                list.getAdapter().bindViewHolder(holder, i);
                String card = "";
                for (int id : new int[] { R.id.title, R.id.source, R.id.last_update, R.id.headline, R.id.bodyInfo }) {
                    TextView text = (TextView) holder.itemView.findViewById(id);
                    if (text.getVisibility() == View.VISIBLE)
                        card += (card.isEmpty() ? "" : " | ") + text.getText();
                }
                shown.add(card);
            }
        return shown;
    }
}
