/*
 * Shows a three-page swipeable image guide and a start button that opens the main screen and
 * closes the guide. SPImagePageAdapter fills the ViewPager from a list of image resource IDs. A
 * page-change listener shows the start button only when the last page is selected, so the user
 * leaves after paging to the end.
 */
package com.rallarel.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.rallarel.android.R;
import com.rallarel.android.ui.adapters.SPImagePageAdapter;
import com.rallarel.android.ui.base.SPBaseActivity;

import java.util.ArrayList;

public class SPGuideActivity extends SPBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sp_activity_guide);

        final ViewPager pager = (ViewPager) this.findViewById(R.id.view_pager);

        // Page order follows insertion order, so guide_1 is position 0 and guide_3 is position 2,
        // the value checked in onPageSelected.
        ArrayList<Object> data = new ArrayList<>();
        data.add(R.mipmap.guide_1);
        data.add(R.mipmap.guide_2);
        data.add(R.mipmap.guide_3);

        SPImagePageAdapter adapter = new SPImagePageAdapter(this, data);
        pager.setAdapter(adapter);
        final Button startButton = (Button) this.findViewById(R.id.start_btn);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SPGuideActivity.this, SPMainActivity.class);
                SPGuideActivity.this.startActivity(intent);
                // Finishing the guide takes it off the back stack, so Back from the main screen
                // does not return here.
                SPGuideActivity.this.finish();
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // the start button is only shown on the last guide page
                if (position == 2) {
                    startButton.setVisibility(View.VISIBLE);
                } else {
                    startButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });
    }
}
