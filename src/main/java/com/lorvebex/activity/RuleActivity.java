/*
 * Shows a fixed rules screen: it loads a cropped background image, fills one text view with a
 * hard-coded multi-line rules text, and closes when the back image is tapped.
 */
package com.lorvebex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.image.loader.ImageLoader;
import com.lorvebex.library.R;

public class RuleActivity extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before the findViewById lookups below, or they would find
        // no views.
        setContentView(R.layout.activity_rule_layout);
        // centerCrop scales the background to fill the whole view and trims any overflow, so the
        // image is not stretched.
        ImageLoader.with(this).load(R.drawable.rule_bg).centerCrop().into((ImageView) findViewById(R.id.img_bg));
        ((TextView)findViewById(R.id.tv_rule)).setText("游戏规则：\n" +
                "1、单局游戏时间：30秒；\n" +
                "2、每天只可免费玩5次，之后消耗积分可以获得更多机会；\n" +
                "3、操作：点击中心按钮，豆豆弹出，按钮不点击，豆豆抛入水中；\n" +
                "   正能量豆：可点击，点击后美女加分；\n" +
                "   负能量豆：不可点击，1秒自动抛入水中；若点击减分；\n" +
                "4、正能量豆就加分、负能量豆就减分。\n" +
                "5、游戏结束后会获得的星禾积分，星禾积分会按照单局游戏得分按一定比例计算。\n" +
                "\n" +
                "各能量豆对应的得分：\n" +
                "正能量豆豆：\n" +
                "“补水豆”：+5\n" +
                "“紧致豆”：+10\n" +
                "“美白豆”：+20\n" +
                "“祛斑豆”：+30\n" +
                "“祛痘豆”：+50\n" +
                "负能量豆豆：\n" +
                "“暗黄豆”：-5\n" +
                "“干燥豆”：-10\n" +
                "“眼袋豆”：-20\n" +
                "“长斑豆”：-30\n" +
                "“皱纹豆”：-50\n" +
                "\n" +
                "最终解释权归星禾所有！\n" +
                "\n" +
                "\n" +
                "\n" +
                "\n");
        // finish() only closes this screen, so the user goes back to whatever activity opened the
        // rules, usually the start screen.
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
