package com.lanviro.britneyspearsbestmusicoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts the screen named by -Dscreen under Robolectric, lets its
 * playlist service load or expand its playlist, prints the texts it shows and draws it to
 * target/SCREEN.png. Left out of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String name = System.getProperty("screen", "Audio471013");
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + name);
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        TestSupport.runStartedServices();
        View root = activity.getWindow().getDecorView();
        // Twice: the artwork's cap reads its ancestor's size from the pass before.
        for (int pass = 0; pass < 2; pass++) {
            root.findViewById(R.id.artwork).requestLayout();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        System.out.println("Screen " + name + ": " + activity.getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to target/" + name + ".png");
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
