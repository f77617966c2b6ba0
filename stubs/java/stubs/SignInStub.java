/*
 * Stand-in for the VK sign-in page (https://oauth.vk.com/authorize), which can't be reached here.
 * VKSdk.login starts com.vk.sdk.VKServiceActivity, whose dialog shows that page in a WebView. This
 * plays the page: it gets a token for the chosen seed user from the API stand-in and answers with
 * the page's redirect to the dialog's WebViewClient, or with the redirect of a cancelled sign-in.
 * VKServiceActivity's result then goes back to the activity that asked, as Android would hand it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.vk.sdk.VKServiceActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class SignInStub {
    private static final String REDIRECT = "https://oauth.vk.com/blank.html#";

    /** Signs in as userId, or cancels the sign-in when userId is null. */
    public static void answer(Activity activity, VkApiStub api, Long userId) {
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        VKServiceActivity service = Robolectric.buildActivity(VKServiceActivity.class, login.intent).setup().get();
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String url = userId == null ? REDIRECT + "error=access_denied&error_reason=user_denied&cancel=1"
                : REDIRECT + "access_token=" + api.token(userId) + "&expires_in=0&user_id=" + userId;
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        Host.idle(200);
        ShadowActivity result = shadowOf(service);
        shadowOf(activity).receiveResult(login.intent, result.getResultCode(), result.getResultIntent());
    }

    private static WebView find(View view) {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
