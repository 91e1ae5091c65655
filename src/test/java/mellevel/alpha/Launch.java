/*
 * Opens the app the way the launcher would and prints every visible text of the screen that
 * results. It follows one forward step when MainActivity starts another activity, and print walks
 * the view tree depth first.
 */
package mellevel.alpha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mellevel.alpha.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: the launcher intent opens the app, and the texts of the screen it lands on
 * are printed. Run with: mvn test -Dtest=Launch
 */
public class Launch extends AppTestCase {

    /**
     * A hidden view and everything under it are skipped; a text view's hint is added in brackets
     * after its text.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getText() + (text.getHint() == null ? "" : " [" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    @Test
    public void start() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through create, start and resume, so any activity it starts is
        // recorded by its shadow.
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // When MainActivity hands over to another activity, that one is built from the started
        // intent, so its screen is printed instead.
        Activity screen = next == null ? main
                : Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        await(() -> true);
        System.out.println(screen.getClass().getSimpleName() + " shows:");
        print(screen.getWindow().getDecorView());
    }
}
