/*
 * Checks the saved login from two sides. The home screen's "정보 수정" dialog writes, keeps and
 * deletes it through LoginVault, and BandAutofillService offers it to a login page in Chrome. The
 * dialog helpers find the EditTexts in view order, id first and password second, and settle()
 * waits for the home activity's io executor before results are read. fill() builds an
 * AssistStructure from a real activity and passes it straight to onFillRequest.
 */
package kr.quaderio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.CancellationSignal;
import android.os.Looper;
import android.service.autofill.*;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStructure;
import android.view.autofill.AutofillValue;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kr.quaderio.mobile.stubs.AndroidKeyStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginVaultTest {
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * LoginVault needs the keystore stub in every test.
     */
    @Before public void keystore() { AndroidKeyStoreStub.install(); }

    @Test public void loginInfoDialogSavesKeepsAndDeletesThePassword() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, NativeHomeActivity.class.getName());
        NativeHomeActivity home = Robolectric.buildActivity(NativeHomeActivity.class, launcher).setup().get();
        settle(home);
        edit(home, "kim@naver.com", "pw-1", AlertDialog.BUTTON_POSITIVE);
        // Opening the dialog without typing or pressing anything shows the saved id in the first
        // field.
        assertEquals("kim@naver.com", edits(edit(home, null, null, 0)).get(0).getText().toString());
        LoginVault vault = new LoginVault(app);
        assertEquals("pw-1", vault.read().password);
        // The password text appears nowhere in the preferences file.
        assertFalse(app.getSharedPreferences(LoginVault.PREFS, 0).getAll().toString().contains("pw-1"));

        // A blank password changes the id and keeps the saved password.
        edit(home, "lee@naver.com", "", AlertDialog.BUTTON_POSITIVE);
        assertEquals("lee@naver.com", vault.read().id);
        assertEquals("pw-1", vault.read().password);

        // The neutral button deletes the login: read() gives null while id() still returns the
        // last id.
        edit(home, null, null, AlertDialog.BUTTON_NEUTRAL);
        assertNull(vault.read());
        assertEquals("lee@naver.com", vault.id());

        // An id of a single space is refused, so the dialog stays open with an error on the id
        // field and nothing is saved.
        AlertDialog refused = edit(home, " ", "pw-2", AlertDialog.BUTTON_POSITIVE);
        assertTrue(refused.isShowing());
        assertEquals("아이디를 입력해주세요.", edits(refused).get(0).getError().toString());
        assertNull(vault.read());
    }

    @Test public void autofillFillsOneNaverLoginInChromeWithTheSavedAccount() throws Exception {
        BandAutofillService service = Robolectric.setupService(BandAutofillService.class);
        // With nothing saved, the service gives no response.
        assertNull(fill(service, 1));
        new LoginVault(app).save("kim@naver.com", "pw-1", "naver");
        Dataset dataset = fill(service, 1).getDatasets().get(0);
        // The dataset fills the id field with the part of the id before @ and the password field
        // with the password.
        assertEquals(List.of(AutofillValue.forText("kim"), AutofillValue.forText("pw-1")), dataset.getFieldValues());
        // A page with two password fields gets no response.
        assertNull(fill(service, 2));
    }

    /** A Chrome page on https nid.naver.com with an id field and `passwords` password fields. */
    FillResponse fill(BandAutofillService service, int passwords) {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // The web domain is set on this layout's node so the request reads as a page on
        // nid.naver.com.
        LinearLayout web = new LinearLayout(page) {
            @Override public void onProvideAutofillStructure(ViewStructure structure, int flags) {
                super.onProvideAutofillStructure(structure, flags); structure.setWebDomain("https://nid.naver.com");
            }
        };
        web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        // The id field is marked by its username hint, and each password field by its password
        // input type.
        EditText id = new EditText(page); id.setAutofillHints(View.AUTOFILL_HINT_USERNAME); web.addView(id);
        for (int i = 0; i < passwords; i++) {
            EditText password = new EditText(page); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); web.addView(password);
        }
        page.setContentView(web);
        // The views are laid out before the structure is taken.
        shadowOf(Looper.getMainLooper()).idle();
        AssistStructure structure = new AssistStructure(page, true, 0);
        // The component names Chrome as the app the request comes from.
        structure.setActivityComponent(new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main"));
        FillResponse[] answer = {null};
        // The request has one fill context holding the structure, focused on the id field, and the
        // callback keeps whatever response arrives.
        service.onFillRequest(new FillRequest(1, new ArrayList<>(List.of(new FillContext(1, structure, id.getAutofillId()))), List.of(), null, 0, null, null),
                new CancellationSignal(), new FillCallback(new IFillCallback.Default() {
                    @Override public void onSuccess(FillResponse response) { answer[0] = response; }
                }, 1));
        // The result is null when the service answered with no response or never answered.
        return answer[0];
    }

    /** Opens "정보 수정", types what is given and presses `button` (0: none). */
    static AlertDialog edit(NativeHomeActivity home, String id, String password, int button) throws Exception {
        click(home.getWindow().getDecorView(), "정보 수정");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (id != null) edits(dialog).get(0).setText(id);
        if (password != null) edits(dialog).get(1).setText(password);
        // Pressing a button saves on home.io, so the test settles before returning.
        if (button != 0) { dialog.getButton(button).performClick(); settle(home); }
        return dialog;
    }

    static void settle(NativeHomeActivity home) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for an empty task on home.io, then idles again so anything the io work posted to
        // the main thread has run.
        home.io.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean click(View view, String label) {
        // The search is depth-first: the first Button whose text equals label is clicked, and its
        // performClick result is returned.
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) return view.performClick();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), label)) return true;
        return false;
    }

    static List<EditText> edits(AlertDialog dialog) {
        List<EditText> found = new ArrayList<>(); collect(dialog.getWindow().getDecorView(), found); return found;
    }

    static void collect(View view, List<EditText> found) {
        // The walk is depth-first, so the EditTexts come in layout order.
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
    }
}
