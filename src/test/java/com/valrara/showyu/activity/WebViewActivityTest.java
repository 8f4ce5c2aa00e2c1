/*
 * Builds the web view screen from an intent with a url and a title, then checks that the WebView
 * was handed that url and the toolbar shows that title.
 */
package com.valrara.showyu.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrara.showyu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void opensTheUrlAndTitleItIsGiven() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("url", "http://api.example/showyu/pages/article_2.html").putExtra("title", "积分商城");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        // Robolectric's WebView shadow does not fetch pages; getLastLoadedUrl records only the
        // last url passed in, so this checks the request, not the page.
        assertEquals("http://api.example/showyu/pages/article_2.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("积分商城", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
