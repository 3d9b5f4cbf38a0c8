/*
 * Stand-in for the static part of the system's WebView provider (Chromium), which Robolectric does
 * not have: there WebViewFactory.getProvider() throws. install() puts in a provider whose statics
 * answer parseFileChooserResult as Chromium does (the picked data URI on RESULT_OK, otherwise null),
 * the one member the app reaches (WebChromeClient.FileChooserParams.parseResult). The web views
 * themselves stay Robolectric's.
 */
package kr.quaderio.mobile.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;

import org.robolectric.util.ReflectionHelpers;

public final class WebViewStub {
    public static void install() {
        Object statics = Proxy.newProxyInstance(WebViewStub.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class}, (proxy, method, args) -> {
            if (!method.getName().equals("parseFileChooserResult")) throw new UnsupportedOperationException(method.getName());
            Intent data = (Intent) args[1];
            return (int) args[0] == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
        });
        Object provider = Proxy.newProxyInstance(WebViewStub.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class}, (proxy, method, args) -> {
            if (!method.getName().equals("getStatics")) throw new UnsupportedOperationException(method.getName());
            return statics;
        });
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }
}
