/*
 * Autofill service that fills one stored login into login forms. onFillRequest walks every window
 * of the latest fill context with visit, which carries the nearest web domain and scheme down the
 * view tree and collects text fields that AutofillPolicy allows and classifies. When at least one
 * field is found and no more than one of each kind, credentials from LoginVault fill a single
 * dataset labelled with the account id. Unsuitable forms, missing credentials or any exception get
 * a null response, and save requests are acknowledged without storing anything.
 */
package kr.quaderio.mobile;

import android.app.assist.AssistStructure;
import android.os.Build;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.util.Pair;
import android.view.View;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BandAutofillService extends AutofillService {
    /**
     * One fillable field with its role, 1 username or 2 password, and the web domain in effect
     * where it was found, which account uses to shape the id.
     */
    static final class Field {
        AutofillId id; int role; String host;

        Field(AutofillId id, int role, String host) {
            this.id = id;
            this.role = role;
            this.host = host;
        }
    }

    @Override
    public void onFillRequest(FillRequest request, CancellationSignal cancel, FillCallback callback) {
        try {
            // A request already canceled gets no callback at all.
            if (cancel.isCanceled()) return;
            List<FillContext> contexts = request.getFillContexts();
            if (contexts.isEmpty()) { callback.onSuccess(null); return; }
            // Only the last fill context, the newest snapshot of the screen, is inspected.
            AssistStructure structure = contexts.get(contexts.size() - 1).getStructure();
            String packageName = structure.getActivityComponent().getPackageName();
            List<Field> fields = new ArrayList<>();
            for (int i = 0; i < structure.getWindowNodeCount(); i++) {
                // Each window root starts with no domain, no scheme and no web ancestor.
                visit(structure.getWindowNodeAt(i).getRootViewNode(), packageName, "", false, "", fields);
            }
            // Offer a fill only when at most one username and one password field were found.
            int usernames = 0, passwords = 0;
            for (Field f : fields) {
                if (f.role == 1) usernames++;
                if (f.role == 2) passwords++;
            }
            if (fields.isEmpty() || usernames > 1 || passwords > 1) {
                callback.onSuccess(null); return;
            }

            LoginVault vault = new LoginVault(this);
            // installPersonal runs before every read; a null read means no stored login, so
            // nothing is offered.
            vault.installPersonal();
            LoginVault.Credentials credentials = vault.read();
            if (credentials == null) { callback.onSuccess(null); return; }
            RemoteViews presentation = new RemoteViews(getPackageName(), android.R.layout.simple_list_item_1);
            presentation.setTextViewText(android.R.id.text1, "BAND DESK · " + credentials.id);
            Dataset.Builder dataset = new Dataset.Builder(presentation);
            for (Field field : fields) {
                String value = field.role == 2 ? credentials.password
                        : AutofillPolicy.account(credentials.id, field.host);
                dataset.setValue(field.id, AutofillValue.forText(value));
            }
            // Checked again after the vault work, so a request canceled meanwhile gets no
            // response.
            if (!cancel.isCanceled()) {
                callback.onSuccess(new FillResponse.Builder().addDataset(dataset.build()).build());
            }
        } catch (Exception e) {
            if (!cancel.isCanceled()) callback.onSuccess(null);
        }
    }

    void visit(AssistStructure.ViewNode node, String packageName, String domain,
            boolean webSeen, String scheme, List<Field> output) {
        String className = node.getClassName();
        // Once any ancestor counted as web content, every descendant does too.
        boolean webView = webSeen || node.getHtmlInfo() != null
                || (className != null && className.contains("WebView"));
        String nextDomain = domain;
        String nextScheme = scheme;
        if (node.getWebDomain() != null) {
            nextDomain = node.getWebDomain();
            // Before API 28 the scheme is null, which allowed rejects as not https, so web fields
            // are filled only on API 28 and later.
            nextScheme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? node.getWebScheme() : null;
            webView = true;
        }
        if (node.getAutofillId() != null
                && node.getAutofillType() == View.AUTOFILL_TYPE_TEXT
                && AutofillPolicy.allowed(packageName, nextDomain, webView, nextScheme)) {
            // Joins autofill hints, hint, resource id entry and five HTML attributes into one
            // space-separated text for role to match.
            StringBuilder signal = new StringBuilder();
            if (node.getAutofillHints() != null) {
                for (String hint : node.getAutofillHints()) signal.append(' ').append(hint);
            }
            if (node.getHint() != null) signal.append(' ').append(node.getHint());
            if (node.getIdEntry() != null) signal.append(' ').append(node.getIdEntry());
            if (node.getHtmlInfo() != null && node.getHtmlInfo().getAttributes() != null) {
                for (Pair<String, String> attr : node.getHtmlInfo().getAttributes()) {
                    if (Arrays.asList("name", "id", "type", "autocomplete", "placeholder")
                            .contains(attr.first)) {
                        signal.append(' ').append(attr.second);
                    }
                }
            }
            int role = AutofillPolicy.role(signal.toString(), node.getInputType());
            // Nodes with role 0 are dropped, but their children are still visited below.
            if (role != 0) output.add(new Field(node.getAutofillId(), role, nextDomain));
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            visit(node.getChildAt(i), packageName, nextDomain, webView, nextScheme, output);
        }
    }

    @Override
    public void onSaveRequest(SaveRequest request, SaveCallback callback) {
        // Credentials are never saved from autofill save requests.
        callback.onSuccess();
    }
}
