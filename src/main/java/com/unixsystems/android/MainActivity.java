/*
 * Builds the launcher screen. The main layout is inflated first so the pager can be found, then
 * the pager gets an adapter over four fixed fragments.
 */
package com.unixsystems.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.brameza.subpages.Distros;
import com.brameza.subpages.HotTopics;
import com.brameza.subpages.OtherNews;
import com.brameza.subpages.Security;
import com.unixsystems.R;

// The launcher: a pager of the four news pages under the action bar.
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // getItem hands out these instances. FragmentPagerAdapter calls it only when the manager
        // holds no fragment tagged for that position, and that tag is the one Start.page looks up.
        final Fragment[] pages = { new HotTopics(), new Distros(), new Security(), new OtherNews() };
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
    }
}
