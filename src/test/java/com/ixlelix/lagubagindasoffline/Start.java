/*
 * Drives the app under Robolectric the way a device would, and its static helpers are shared with
 * the other tests. hostBoundServices creates the two bound services, keeps them in the static
 * fields player and cache, and registers their binders; it must run before an activity is built so
 * that the activity's binds find them. runStartedServices then drains the started-service queue:
 * intents for those two go to the kept instances, and any other service is created fresh.
 * openTheApp wraps both around the launcher activity, prints the shown texts through printTexts
 * and renders the window.
 */
package com.ixlelix.lagubagindasoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): opens the app's launcher activity as a person opening the app
 * would, prints the screen's visible texts and writes target/screen.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    @Test
    public void openTheApp() throws Exception
    {
        Application context = RuntimeEnvironment.getApplication();
        hostBoundServices(context);
        // The launch intent is the one the package manager resolves for the launcher entry. Its
        // component names the activity class, which is loaded by name, so no screen class is
        // written here.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, launch).setup().visible().get();
        runStartedServices(context);

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getSimpleName());
        printTexts(root);

        // The decor view's current size sets the picture's size; a width or height of 0 makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The canvas gets real pixels only because the class runs in native graphics mode.
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; if target does not exist, FileOutputStream throws
        // FileNotFoundException.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
    }

    /**
     * Set by hostBoundServices and read by runStartedServices and by TrackInfoTest's teardown.
     * They must be set before runStartedServices meets an intent for either service.
     */
    static AudioService player;
    static AudioCacheService cache;
    /**
     * Incremented for each start command this class delivers and never reset here, so each
     * delivered command gets a new id.
     */
    private static int startId;

    /**
     * Robolectric binds no service by itself: the app's bound services are created and handed to
     * the screen's bindService, as the phone would.
     */
    static void hostBoundServices(Application app)
    {
        // create() runs onCreate only; the services are not started here.
        player = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Actions pair with services by index. The registration is keyed by this intent, so the
        // app's bind gets the binder only when its intent matches.
        String[] bindActions = {"com.ixlelix.lagubagindasoffline.audio.action.START", AudioCacheService.ACTION_START_SERVICE};
        Service[] services = {player, cache};
        for (int i = 0; i < services.length; i++)
        {
            Intent bind = new Intent(bindActions[i], null, app, services[i].getClass());
            // onBind runs once here, and the same binder answers every later bind.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), services[i].onBind(bind));
        }
    }

    /**
     * Runs the services the app started, as the phone would, until none is left: the bound ones
     * get their intents, each other service is created for its intent. Returns those others.
     */
    static List<Service> runStartedServices(Application app)
    {
        List<Service> ran = new ArrayList<>();
        // Idles first, so that work the screen posted to the main thread, which may start
        // services, has run before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Idling after each intent lets services started by a handled one join the queue, so the
        // loop ends only when no start is pending.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            Class<?> type;
            try
            {
                type = Class.forName(intent.getComponent().getClassName());
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            // Intents for the hosted services go to the instances that were already bound; no
            // second instance is made. Flags are always 0.
            if (type == AudioService.class)
                player.onStartCommand(intent, 0, ++startId);
            else if (type == AudioCacheService.class)
                cache.onStartCommand(intent, 0, ++startId);
            else if (IntentService.class.isAssignableFrom(type))
                ran.add(Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy().get());
            else
                ran.add(Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, ++startId).get());
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ran;
    }

    private static void printTexts(View view)
    {
        // isShown also checks the ancestors, so a hidden group skips its whole subtree.
        if (!view.isShown())
            return;

        // A TextView with empty text falls through to the description branch. A group's own
        // description is never printed, though its children are still visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        else if (view.getContentDescription() != null && !(view instanceof ViewGroup))
            System.out.println("  [" + view.getContentDescription() + "]");

        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
