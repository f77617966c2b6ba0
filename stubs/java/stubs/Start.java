/*
 * The start command (see README): runs the app as a phone would, under Robolectric, against the
 * stand-ins. It starts the VK API stand-in, launches MainActivity, signs in as the seed user
 * -Dstub.user through the sign-in stand-in, creates LongPollService when the app starts it, taps
 * the first-run guide away as a person would, waits for the dialog list, prints its rows and
 * saves a screenshot to target/screen.png.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.text.Spanned;
import android.widget.TextView;

import com.zalnelor.chat_invisible.LongPollService;
import com.zalnelor.chat_invisible.MainActivity;
import com.zalnelor.chat_invisible.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        VkApiStub api = VkApiStub.start();
        final MainActivity main = Host.launch(api, Long.getLong("stub.user", 100L)).get();
        Host.startedService(LongPollService.class);
        View guide = main.findViewById(R.id.main_guide);
        if (guide.getVisibility() == View.VISIBLE)
            guide.performClick();

        if (!Host.idleUntil(() -> main.content.findViewById(R.id.item_dialog_name) != null))
            throw new AssertionError("the dialog list did not show");
        Host.idle(1000);
        System.out.println("\n== Dialogs ==");
        for (int i = 0; i < main.content.getChildCount(); i++) {
            View row = main.content.getChildAt(i);
            TextView name = (TextView) row.findViewById(R.id.item_dialog_name);
            TextView body = (TextView) row.findViewById(R.id.item_dialog_body);
            if (name == null)
                continue;
            System.out.println(String.format("%-6s %s%s%s%s", name.getText(),
                    row.findViewById(R.id.item_dialog_photo2).getVisibility() == View.VISIBLE ? "You: " : "",
                    body.getText().toString().replace('\u00a0', ' ').trim(), body.getText() instanceof Spanned ? "   [unread]" : "",
                    row.findViewById(R.id.item_dialog_online).getVisibility() == View.VISIBLE ? "   [online]" : ""));
        }

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png\n");
    }
}
