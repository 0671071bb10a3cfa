/*
 * The host's part of a start: Robolectric stands in for the Android device. It starts the voucher
 * stand-in, launches the activity that the manifest's launcher intent names, as Android would,
 * and prints what its screen shows.
 */
package apphost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import voucherservice.VoucherService;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        VoucherService service = new VoucherService("merchant", "secret");
        System.setProperty("voucherhub.url", service.url());
        System.setProperty("voucherservice.url", service.url());
        System.out.println("Voucher stand-in at " + service.url() + ", user merchant, password secret");

        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(activity, launcher).setup().get();
        System.out.println("Screen of " + activity.getSimpleName() + ", titled \"" + shown.getTitle() + "\":");
        print(shown.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        service.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            try {
                line += " " + view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                line += " #" + view.getId();
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line += text.length() > 0 ? " \"" + text.getText() + "\"" : text.getHint() != null ? " (hint: " + text.getHint() + ")" : "";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
